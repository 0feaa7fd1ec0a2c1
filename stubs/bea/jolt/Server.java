/* Stand-in for the transaction-processing server behind bea.jolt, in this process (see README). */
package bea.jolt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A server that answers at an address string such as "//localhost:8001": sessions to that
 * address connect to it while it is open, and call the services advertised on it.
 */
public class Server
{
    /**
     * A service's work: it reads the request's fields and the caller's user and realm (null
     * where none is sent), writes the reply's fields, and fails by throwing
     * ApplicationException with its application code.
     */
    public interface Handler
    {
        void serve(Message request, Message reply, String user, String realm);
    }

    /** the open servers by address; also the lock of every server's sessions */
    private static Hashtable s_open = new Hashtable();
    private String s_addr;
    private Hashtable s_defs = new Hashtable(), s_handlers = new Hashtable();
    private Vector s_sessions = new Vector();

    public Server(String addr)
    { s_addr = addr; }

    /** Starts answering at the address; a stopped server can be opened again. */
    public void open()
    { s_open.put(s_addr, this); }

    public void advertise(JoltDefinition def, Handler handler)
    {
        s_defs.put(def.getName(), def);
        s_handlers.put(def.getName(), handler);
    }

    /**
     * Stops answering at the address and ends every session on it, each told by onDisconnect.
     */
    public void stop()
    {
        Vector gone;
        synchronized (s_open)
        {
            s_open.remove(s_addr, this);
            gone = (Vector)s_sessions.clone();
            s_sessions.removeAllElements();
        }
        for (Enumeration e = gone.elements(); e.hasMoreElements();)
            ((JoltSession)e.nextElement()).onDisconnect();
    }

    static Server connect(String addr, JoltSession session)
    {
        synchronized (s_open)
        {
            Server server = (Server)s_open.get(addr);
            if (server == null)
                throw new SessionException(12, "Nothing answers at " + addr);
            server.s_sessions.addElement(session);
            return server;
        }
    }

    boolean isConnected(JoltSession session)
    { return s_sessions.contains(session); }

    void disconnect(JoltSession session)
    { s_sessions.removeElement(session); }

    JoltDefinition getDefinition(String name)
    { return (JoltDefinition)s_defs.get(name); }

    void serve(JoltSession session, String name, Message request, Message reply,
        String user, String realm)
    {
        if (!isConnected(session))
            throw new ServiceException(12, "The session has ended", name);
        Handler handler = (Handler)s_handlers.get(name);
        if (handler == null)
            throw new ServiceException(6, "No such service: " + name, name);
        handler.serve(request, reply, user, realm);
    }
}
