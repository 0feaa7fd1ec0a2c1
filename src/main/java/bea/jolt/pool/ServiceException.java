package bea.jolt.pool;

/**
 * A service could not be called.
 */
public class ServiceException extends RuntimeException
{
    private int s_errno;

    public ServiceException(String msg, Throwable cause)
    { super(msg, cause); }

    /**
     * The object and the detail error are those of the core client's error, which a Result
     * keeps where exceptions are not used.
     */
    public ServiceException(int errno, Object object, String msg, int detail, String detailMsg)
    {
        super(msg);
        s_errno = errno;
    }

    public int getErrno()
    { return s_errno; }
}
