/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * A transaction on one session, with a timeout in seconds (0 for none).
 */
public class JoltTransaction
{
    private JoltSession t_session;
    private long t_deadline;
    private boolean t_ended;

    public JoltTransaction(int timeoutSeconds, JoltSession session, String user, String realm)
    {
        t_session = session;
        t_deadline = timeoutSeconds > 0 ?
            System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        check(false);
    }

    public JoltSession getSession()
    { return t_session; }

    public void commit()
    { end(true); }

    /** A rollback succeeds after the timeout, which has rolled the transaction back already. */
    public void rollback()
    { end(false); }

    private synchronized void end(boolean timed)
    {
        try
        { check(timed); }
        finally
        { t_ended = true; }
    }

    /**
     * Throws where the transaction has ended (9), its session has died (12) or, when timed,
     * its timeout has passed (1: rolled back).
     */
    synchronized void check(boolean timed)
    {
        if (t_ended)
            throw new TransactionException(9, "The transaction has ended");
        if (!t_session.isAlive())
            throw new TransactionException(12, "The session has ended");
        if (timed && System.currentTimeMillis() > t_deadline)
            throw new TransactionException(1, "The transaction timed out and was rolled back");
    }
}
