/*
 * Keeps SessionPool objects in the inherited Hashtable under their names, and a null name always
 * maps to one shared default key. Creating a pool builds it through the overridable
 * newSessionPool, terminates the connections of any pool already stored under that name, then
 * stores the new one. Stopping terminates a pool's connections but keeps its entry, while removing
 * takes the entry out first. createSession builds a one-connection pool without keep-alive that
 * drops itself from the table when its session disconnects.
 */
package bea.jolt.pool;

import bea.jolt.SecurityContext;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* Keeps session pools by name so that programmers can create, suspend,
* stop or remove session pools without explicitly keeping SessionPool
* references.
*
* @see bea.jolt.pool.SessionPool
* @see bea.jolt.JoltException
* @see bea.jolt.pool.SessionPoolException
*/

public class SessionPoolManager extends Hashtable
{
    public String poolName=null;
    public static SessionPoolManager poolmgr;
	public static final String VERSION="@(#) Jolt 1.2";

    // name used when no pool name is given
    private static final String SHARED_SESSION = ".NONAME";

 
    public SessionPoolManager()
    {
	super(10);
    }

    public final void done()
    {
	// Every pool is stopped but stays in the table, so getSessionPool still finds it afterwards.
	Enumeration e = keys();
	while (e.hasMoreElements())
	    stopSessionPool((String)e.nextElement());
    }
	
    public final int createSessionPool(String addrs[], String foaddrs[],
                                 int minconn, int maxconn, UserInfo usr,
                                 String poolName)
    {
	return createSessionPool(addrs, foaddrs, minconn, maxconn, usr,
                             poolName, false, null);
    }

    public  final int createSessionPool(String addrs[], String foaddrs[],
										int minconn, int maxconn, UserInfo usr,
										String poolName, boolean propSecCtxt,
										SecurityContext SecCtxtClass)
    {
    if (addrs == null)
	    return 0;
	if (poolName == null)
	    poolName = SessionPoolManager.SHARED_SESSION;

	this.poolName = poolName;
	// Pools made here always have keep-alive on, unlike those made by createSession.
	SessionPool spool =
	    newSessionPool(poolName, addrs, foaddrs, minconn, maxconn,
			   usr, true, propSecCtxt, SecCtxtClass);
		
	// A pool already stored under this name is stopped, and Hashtable.put replaces it.
	stopSessionPool(poolName);
	put(poolName, spool);
	// Returns the live connection count, not minconn; with minconn 3 and no reachable server, the
	// pool lowers its minimum on each failure and this returns 0.
	return spool.numConnections();
    }

    public final int createSession(String addrs[], UserInfo usr, String clientId)
    {
	if (addrs == null || clientId == null)
	    return 0;

	SessionPool spool =
	    newSessionPool(clientId, addrs, null, 1, 1, usr, false,
						   false, null);
	stopSessionPool(clientId);
	put(clientId, spool);
	// drop the pool from this manager once its session disconnects
	spool.setDisconnectHandler(new DisconnectHandler()
	    {
		String d_id = clientId;
		Hashtable d_mgr = SessionPoolManager.this;
		public void onDisconnect()
		{
		    // The two-argument remove deletes the entry only while it still maps to this pool, so
		    // a newer pool later stored under the same clientId is left in place.
		    d_mgr.remove(d_id, spool);
		}
	    });

	return spool.numConnections();
    }

    public final void
	suspendSessionPool(String poolName, boolean suspend)
	{
	if (poolName == null)
	    poolName = SessionPoolManager.SHARED_SESSION;
	SessionPool spool = (SessionPool)get(poolName);
	if (spool != null)
	   spool.suspend(suspend);
    }
    
    public final void stopSessionPool(String poolName)
    {
	if (poolName == null)
	    poolName = SessionPoolManager.SHARED_SESSION;
	SessionPool spool = (SessionPool)get(poolName);
	if (spool != null)
	{
	    int k = spool.getMaxConnections();
	    // Walks slots from getMaxConnections()-1 down to 0, terminating each non-null connection.
	    while (--k >= 0)
	    {
			Connection c;
			if ((c = spool.getConnection(k)) != null)
				c.terminate();
	    }
	}
    }
    public final void removeSessionPool(String poolName)
    {
	if (poolName == null)
		poolName = SessionPoolManager.SHARED_SESSION;
	// The pool is unmapped before its connections are terminated, so lookups by name no longer
	// return it.
	SessionPool spool = (SessionPool)remove(poolName);
	if (spool != null)
	{
		int k = spool.getMaxConnections();
		while (--k >= 0)
		{
			Connection c;
			if ((c = spool.getConnection(k)) != null)
			c.terminate();
		}
	}
    }
    
    public final SessionPool getSessionPool(String poolName)
    {
		if (poolName == null) {
			poolName = SessionPoolManager.SHARED_SESSION;
		}

		return (SessionPool) get(poolName);
    }

    protected SessionPool newSessionPool(String poolName, String addrs[],
                  String foaddrs[], int minconn, int maxconn, UserInfo usr,
                  boolean keepAlive, boolean propSecCtxt, SecurityContext SecCtxtClass)
    {
        return new SessionPool(poolName, addrs, foaddrs, minconn, maxconn,
							   usr, keepAlive, propSecCtxt, SecCtxtClass);
    }

    protected void log(String msg) {
        System.err.println(msg);
    }

}
