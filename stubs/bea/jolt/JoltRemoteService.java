/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * A call of one service on a session: the caller adds the input fields, call() runs the
 * service on the session's server, and then the message holds the reply's fields.
 */
public class JoltRemoteService extends JoltMessage
{
    private JoltSession r_session;
    private int r_appcode;

    public JoltRemoteService(String name, JoltSession session)
    {
        super(find(name, session));
        r_session = session;
    }

    private static JoltDefinition find(String name, JoltSession session)
    {
        if (!session.isAlive())
            throw new ServiceException(12, "The session has ended", name);
        JoltDefinition def = session.getRepository().getDefinition("SVC", name);
        if (def == null)
            throw new ServiceException(6, "No such service: " + name, name);
        return def;
    }

    /**
     * Only the definition's input fields may be added.
     */
    void add(String name, Object value)
    {
        // getParam throws NoSuchFieldError for a field that the service lacks
        if ((getDefinition().getParam(name).accessType() & 2) == 0)
            throw new IllegalAccessError(name + " is not an input field");
        super.add(name, value);
    }

    /**
     * A service that fails throws ApplicationException, and its reply's fields are kept.
     */
    public void call(JoltTransaction tran, String user, String realm)
    {
        if (tran != null)
            tran.check(true);
        JoltMessage reply = new JoltMessage(getDefinition());
        r_appcode = 0;
        try
        {
            r_session.j_server.serve(r_session, getDefinition().getName(), this, reply, user, realm);
        }
        catch (ApplicationException e)
        {
            r_appcode = e.e_appcode;
            throw e;
        }
        finally
        {
            m_fields = reply.m_fields;
        }
    }

    public int getApplicationCode()
    { return r_appcode; }

    public void done()
    { m_fields.clear(); }
}
