/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * A message that the server sends to a session unasked; the stand-in server sends none.
 */
public class JoltReply
{
    private Message r_msg;

    JoltReply(Message msg)
    { r_msg = msg; }

    public Message getMessage()
    { return r_msg; }
}
