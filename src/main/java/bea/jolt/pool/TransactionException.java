package bea.jolt.pool;

/**
 * A transaction could not start, commit or roll back.
 */
public class TransactionException extends RuntimeException
{
    private int t_errno;

    public TransactionException(String msg, Throwable cause)
    { super(msg, cause); }

    public TransactionException(int errno, String msg, Throwable cause)
    {
        super(msg, cause);
        t_errno = errno;
    }

    public int getErrno()
    { return t_errno; }
}
