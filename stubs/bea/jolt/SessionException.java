/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * A session could not connect: nothing answers at its address.
 */
public class SessionException extends JoltException
{
    public SessionException(int errno, String msg)
    { super(errno, msg); }
}
