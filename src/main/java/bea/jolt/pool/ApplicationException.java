package bea.jolt.pool;

/**
 * A service failed; its Result carries the whole reply.
 */
public class ApplicationException extends RuntimeException
{
    private Result a_result;

    public ApplicationException(Result result)
    { a_result = result; }

    public Result getResult()
    { return a_result; }
}
