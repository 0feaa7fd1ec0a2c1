package bea.jolt.pool.servlet;

import bea.jolt.pool.Result;

/**
 * The Result of a ServletSessionPool's call.
 */
public class ServletResult extends Result
{
    public ServletResult(int size)
    { super(size); }
}
