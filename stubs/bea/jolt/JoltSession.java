/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * A client session to the server at the attributes' APPADDRESS. The stand-in server
 * checks no password.
 */
public class JoltSession
{
    Server j_server;
    private JoltRepository j_rep;

    /**
     * @throws SessionException where no server answers at the address
     */
    public JoltSession(JoltSessionAttributes attrs, String user, String role,
        String password, String appPW)
    {
        j_server = Server.connect((String)attrs.get("APPADDRESS"), this);
        j_rep = new JoltRepository(this);
    }

    public JoltSession(JoltSessionAttributes attrs, String user, String role,
        byte[] password, int length, String appPW)
    { this(attrs, user, role, new String(password, 0, length), appPW); }

    public boolean isAlive()
    { return j_server.isConnected(this); }

    /** Ends the session from the client's side: onDisconnect is not called. */
    public void endSession()
    { j_server.disconnect(this); }

    public JoltRepository getRepository()
    { return j_rep; }

    /** Called for a message that the server sends unasked. */
    public void onReply(JoltReply reply)
    { }

    /** Called when the server ends the session. */
    public void onDisconnect()
    { }
}
