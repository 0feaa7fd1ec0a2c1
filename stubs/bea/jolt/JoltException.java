/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * The base of the core client's errors: unchecked, with an error number
 * (1 aborted, 6 no such service, 9 protocol, 11 service failed, 12 system error).
 */
public class JoltException extends RuntimeException
{
    private int e_errno;

    public JoltException(int errno, String msg)
    {
        super(msg);
        e_errno = errno;
    }

    public int getErrno()
    { return e_errno; }
}
