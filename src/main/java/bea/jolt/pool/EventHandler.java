package bea.jolt.pool;

/**
 * Receives the messages that the server sends to a session unasked.
 */
public interface EventHandler
{
    void actionPerformed(Object source, Result result);
}
