package bea.jolt.pool;

/**
 * A pool is suspended or has no session available.
 */
public class SessionPoolException extends RuntimeException
{
    public SessionPoolException(String msg, Throwable cause)
    { super(msg, cause); }
}
