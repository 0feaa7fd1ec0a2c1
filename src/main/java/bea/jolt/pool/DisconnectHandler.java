package bea.jolt.pool;

/**
 * Told when the server ends a session.
 */
public interface DisconnectHandler
{
    void onDisconnect();
}
