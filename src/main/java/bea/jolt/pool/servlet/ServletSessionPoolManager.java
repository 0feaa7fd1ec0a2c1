/*
 * Makes every pool of this manager a ServletSessionPool by overriding the newSessionPool factory
 * method, which createSessionPool calls for each new pool; all arguments pass through unchanged.
 */
package bea.jolt.pool.servlet;

import bea.jolt.SecurityContext;
import bea.jolt.pool.SessionPool;
import bea.jolt.pool.SessionPoolManager;
import bea.jolt.pool.UserInfo;

/**
 * A SessionPoolManager whose pools are ServletSessionPools.
 *
 * @see ServletSessionPool
 */
public class ServletSessionPoolManager extends SessionPoolManager
{
    protected SessionPool newSessionPool(String poolName, String addrs[],
                  String foaddrs[], int minconn, int maxconn, UserInfo usr,
                  boolean keepAlive, boolean propSecCtxt, SecurityContext SecCtxtClass)
    {
        // Because of this, callers may cast getSessionPool's result to ServletSessionPool, as the
        // servlet test does.
        return new ServletSessionPool(poolName, addrs, foaddrs, minconn, maxconn,
                                      usr, keepAlive, propSecCtxt, SecCtxtClass);
    }
}
