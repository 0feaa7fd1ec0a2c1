package bea.jolt.pool;

/**
 * The base of SessionPool: it picks how a Connection reports errors and makes its Results.
 */
public abstract class Factory
{
    /**
     * When false, errors are recorded in the Result; when true, they are thrown.
     */
    protected boolean useException()
    { return false; }

    protected abstract Result newResult(int size);
}
