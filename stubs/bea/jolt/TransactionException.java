/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * A transaction could not begin, or a commit, rollback or call in it failed.
 */
public class TransactionException extends JoltException
{
    public TransactionException(int errno, String msg)
    { super(errno, msg); }
}
