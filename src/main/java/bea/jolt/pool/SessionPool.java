package bea.jolt.pool;

import bea.jolt.JoltDefinition;
import bea.jolt.JoltException;
import bea.jolt.JoltRepository;
import bea.jolt.JoltSession;
import bea.jolt.LockMonitor;
import bea.jolt.SecurityContext;

import java.security.AccessControlException;

/**
* Jolt session pool class. A SessionPool handles a pool of connections
* that all share the same addresses and user information.
* Up to the minimum number of connections are established when the pool
* is created. If keep-alive is enabled, a dead connection is
* re-established when it is selected; the primary addresses are tried
* first, then the fail-over addresses if any were given.
* Calls and transactions are routed to the least busy live connection,
* or in round-robin order when the tuxedo.jolt.roundrobinfix system
* property starts with 'Y' or 'y'.
* 
* @see bea.jolt.pool.SessionPoolManager
* @see bea.jolt.JoltException
* @see bea.jolt.pool.SessionPoolException
*/

public class SessionPool extends Factory
{
	/**
	 * Selection modes for selConnection. LEAST_USE counts the call against the chosen connection's
	 * busy count. NONTRAN_LEASTUSE skips connections already in a transaction and leaves the busy
	 * count alone. FIRST_ALIVE returns the first live connection whatever its load.
	 */
	private static int LEAST_USE      = 1;
	private static int NONTRAN_LEASTUSE  = 0;
	private static int FIRST_ALIVE    = -1;

    public static int NATIVE_SESSION_POOL = 0;
    public static int SERVLET_SESSION_POOL = 1;
    public static int OTHER_SESSION_POOL = 2;

    private int s_sessionpool_type =  NATIVE_SESSION_POOL;
    public int getSessionPoolType() { return s_sessionpool_type; }
    public void setSessionPoolType( int sessionpool_type) { s_sessionpool_type = sessionpool_type;}
    

    private int            s_minCons;  // minimum size of connections.
	private int            s_maxCons;  // maximum size of pool 
	private UserInfo 	   s_usr;			// user information
    /**
     * Every slot holds a Connection object, live or dead, and never null. The constructor and
     * setMaxConnections fill all slots, so the scans call isAlive without a null check.
     */
    private Connection     s_cons[];
	private boolean 	   s_propSecCtxt;	// propagate security context
	private boolean		   s_keepAlive;		// automatically re-establish dead connection
	private boolean 	   s_suspended = false;
	private String 	  		s_addrs[], s_foaddrs[];  // Addresses of primary server & fail-over server
    private SecurityContext s_SecCtxtClass;
    private DisconnectHandler s_dischdlr;
    /**
     * s_index is the next primary address to try. All connections share it, and it is guarded by
     * synchronized(s_addrs).
     */
    private int				s_index, s_curr;
    private LockMonitor		s_lock; 
	private JoltRepository 	s_rep = null;
    private String     s_poolname; // name of the SessionPool
	
	protected SessionPool(String addrs[], String foaddrs[],
								int minconn, int maxconn, UserInfo usr, boolean keepAlive)
	{
		sessionPoolCreate(null, addrs, foaddrs, minconn, maxconn, usr,
               keepAlive, false, null);
	}

	protected SessionPool(String poolname, String addrs[], String foaddrs[],
               int minconn, int maxconn, UserInfo usr, boolean keepAlive, 
               boolean propSecCtxt, SecurityContext SecCtxtClass)
	{
		sessionPoolCreate(poolname,
                          addrs, foaddrs, minconn, maxconn, usr,
                          keepAlive, propSecCtxt, SecCtxtClass);
	}
	private void sessionPoolCreate(String poolname,
								   String addrs[], String foaddrs[],
								   int minconn, int maxconn, UserInfo usr,
                                   boolean keepAlive, boolean propSecCtxt, 
                                   SecurityContext SecCtxtClass)
	{
        s_poolname = poolname;
		s_usr = usr;
		s_addrs = addrs;
		s_foaddrs = foaddrs;
		s_keepAlive = keepAlive;
        s_minCons = minconn;
        s_maxCons = maxconn;
		s_propSecCtxt = propSecCtxt;
		s_SecCtxtClass = SecCtxtClass;
        s_lock = new LockMonitor();		
        s_cons = new Connection[maxconn];

		// start from a random server among the pool for server load
		// balancing
		s_index = Math.round((float)(Math.random()*(addrs.length-1)));
		s_curr = 0;
		
        Connection Con = new Connection();
		Con.setResultFactory(this);

		// A failed slot lowers minconn by one and retries the same slot with the same Connection,
		// so the loop ends after at most minconn failures. Example: minconn 3 with slot 0 failing
		// once gives minconn 2; slot 0 is then tried again and only slots 0 and 1 must be live.
		int i = 0;
		while (i < maxconn) {
			s_cons[i] = Con;
			if (i < minconn && estConnect(Con).isAlive() == false) {
				// lower the minimum and retry this slot
				--minconn;
				continue;
			}
			i++;
			Con = new Connection();
			Con.setResultFactory(this);
 		}
		// This is read only after the initial connects, so it affects later reconnects but not
		// pool creation.
		String prop = System.getProperty("jolt.sessionPoolKeepAlive");
		if(prop != null && prop.compareTo("false") == 0)
			s_keepAlive = false;
	}
	
	/**
	 * startTransaction() starts a Jolt transaction on a live connection
	 * that is not already in a transaction.
	 */
	public Transaction startTransaction(int timeoutSeconds)  throws
		SessionPoolException, TransactionException {
		String usrname = null;
		String realmname = null;
        if (s_suspended == true) {
            if (useException())
                throw new SessionPoolException("Session pool has been suspended",
                                               null);
			else {
				return null;
            }
		}
		if(s_propSecCtxt == true && s_SecCtxtClass != null) {
			usrname = s_SecCtxtClass.getUsrName();
			realmname = s_SecCtxtClass.getRealmName();
		}
	
		synchronized(s_cons) {
			Connection conn;
			
			// NONTRAN_LEASTUSE does not raise the busy count, so this path has no matching
			// decrement.
			if(roundrobinfix == false)
				conn = selConnection(NONTRAN_LEASTUSE);
			else
				conn = selConnectionByRoundRobin(NONTRAN_LEASTUSE);

			if (conn != null) {
				try {
					return conn.startTransaction(timeoutSeconds,
												 usrname, realmname);
				}
				catch (JoltException e) {
					if (useException())
						throw new TransactionException(e.getErrno(),e.getMessage(), e);
					else 
						log(e.toString());
				}
			}
		}

		// Reached when no connection was free or the JoltException was only logged.
		if(useException())
			throw new TransactionException("No sessions are available", null);
		log("Ca not start transaction; no sessions are available");
		return null;
	}  
	
	/**
	 * setMaxConnections() grows the pool to the given number of
	 * connections. Returns the new maximum, or -1 if it is smaller
	 * than the current maximum.
	 */
	public int setMaxConnections(int maxConnections) {
		// No change so nothing to do.
		if (s_cons.length == maxConnections )
			return maxConnections;
		// Can only increase
		if (maxConnections < s_cons.length)
			return -1;
		
		// Add the new connections
		synchronized(s_cons) {
			// The pool only grows. Existing Connection objects carry over, and new slots start
			// dead until a selection reconnects them with keep-alive on.
			Connection[] newList = new Connection[maxConnections];
			System.arraycopy(s_cons, 0, newList, 0, s_cons.length);
			for(int i=s_cons.length; i<maxConnections; i++) {
				Connection Con = new Connection();
				Con.setResultFactory(this);
				newList[i] = Con;
			}
			s_cons = newList;
		}
		return maxConnections;
	} // setMaxConnections()

	/** Returns the maximum number of connections allowed to this
	 * session pool.
	 */
	public int getMaxConnections() {
		return s_cons.length;
    }

	public boolean isSuspended()
	{
		return s_suspended;
	}

    public Connection getConnection(int index)
     {
        // A negative index throws ArrayIndexOutOfBoundsException; an index past the end returns
        // null.
        if (index >= s_cons.length)
            return null;
        return s_cons[index];
    }

    public String getPoolName()
     {
        return s_poolname;
    }

    public String[] getAppAddr()
     {
        return s_addrs;
    }

     public String[] getFailOverAddr()
     {
        return s_foaddrs;
    }

    public int getMinConn() 
 {
        return s_minCons;
    }

     public UserInfo getUser()
     {
        return s_usr;
    }

    public boolean propagateSecurityContext()
     {
        return s_propSecCtxt;
    }

    public SecurityContext getSecurityContextClass()
     {
        return s_SecCtxtClass;
    }

	protected Result call(String name, String args[], Transaction tran)
	throws SessionPoolException, ApplicationException,
			ServiceException, TransactionException
	{
		return call(name, (Object)args, tran);
	}  
	
	public Result call(String name, DataSet args, Transaction tran)
	throws SessionPoolException, ApplicationException,
	   		ServiceException, TransactionException
	{
		return call(name, (Object)args, tran);
	}  

	/**
	 * This method declares no checked exceptions, so everything thrown here is unchecked.
	 */
	private Result call(String name, Object args, Transaction tran) {
		String usrname = null;
		String realmname = null;
        if (s_suspended == true) {
            if (useException())
                throw new SessionPoolException("Session pool has been suspened", 
										   null);
			else
				return null;
		}
		Connection conn;
		// A transactional call must go to the connection that holds the transaction's session.
		if (tran != null) {
			conn = selConnection(tran.getSession());
		}
		else {
			if(roundrobinfix == false)
				conn = selConnection(LEAST_USE);
			else
				conn = selConnectionByRoundRobin(LEAST_USE);
		}

		if (conn == null) {
			if (useException())
				throw new SessionPoolException("No sessions are available", 
										   null);
			else
				return null;
		}
		
		if(s_propSecCtxt == true && s_SecCtxtClass != null) {
			usrname = s_SecCtxtClass.getUsrName();
			realmname = s_SecCtxtClass.getRealmName();
        }

		// Every selection path above raised the busy count by one. It is lowered here on both a
		// normal return and a runtime exception, so the counts stay balanced.
		try {
			conn.setSessionPoolType( s_sessionpool_type);
			Result result = conn.call(name, args, tran, usrname, realmname);
			conn.addBusyCount(-1);
			return result;
		} catch (RuntimeException e) {
			conn.addBusyCount(-1);
			throw e;
		}
	}
	
     
	protected JoltDefinition getDefinition(String name) {
		Connection Con;
		
		// FIRST_ALIVE leaves busy counts untouched. The result is null when no connection is live
		// and a reconnect fails.
		if(roundrobinfix == false)	
			Con = selConnection(FIRST_ALIVE);
		else
			Con = selConnectionByRoundRobin(FIRST_ALIVE);

		if (Con == null) {
			return null;
        }
        JoltSession s = Con.getSession();
		return s.getRepository().getDefinition("SVC", name);
    }
	
	/**
	 * newDataSet() is an internal factory method responsible for creating a
	 * DataSet object.
	 */
	protected DataSet newDataSet(int size, boolean expanded) 
		{
			return new DataSet(size, expanded);
	 	}
	
	/**
	 * newResult() is an internal factory method responsible for creating a
	 * Result object.
	 */
	@Override
	protected Result newResult(int size) {
		return new Result(size);
	}
	
	
	/**
	 * log() sends a message to the internal logging facility.
	 *
	 * The default implementation writes the message to standard error.
	 *
	 * @see #useException
	 */
	
	protected void log(String msg) {
		System.err.println(msg);
	}
	
	public boolean isKeepAlive()
	{
		return s_keepAlive;
	}
	/**
	 * Only live connections are counted; dead slots up to the maximum are not.
	 */
	int numConnections()
	{
		int k = 0;
		for (int i = 0; i < s_cons.length; i++)
		{
			if (s_cons[i].isAlive())
				k++;
		}
		return k;
	}

	void suspend(boolean mode)
	{
		s_suspended = mode;
	}

	/**
	 * Being synchronized makes the isConnectingBG check and set atomic, so each connection has at
	 * most one background reconnect thread.
	 */
	synchronized void estConnectBG(Connection con)
	{
		if (con.isConnectingBG())
			return;
		con.setConnectingBG(true);
		new Thread(new Runnable()
		{
			public void run()
			{
				estConnect(con);
				con.setConnectingBG(false);
			}
		}).start();
	}
	/**
	 * This does nothing unless con is dead; pool creation connects whatever keep-alive says, and
	 * the later callers reconnect only when it is on. It holds con's exclusive lock for
	 * the whole attempt, and the lock is released in finally even if init throws.
	 */
	Connection estConnect(Connection con)
	{
		try {
		 con.getExclLock();
		 if (!con.isAlive())
		 {
			 String addr;
			 // Each primary is tried once, starting at the shared rotating index. Example: with 3
			 // addresses and s_index 2, the order is 2, 0, 1, and s_index ends at 2 again if all
			 // fail and no other thread moved it.
			 for (int i = 0; i < s_addrs.length; i++)
			 {
				 synchronized(s_addrs) {
					 addr = s_addrs[s_index];
					 if (++s_index >= s_addrs.length)
					 	s_index = 0;
				 }

				 try
				 {
					 // 0 means the connection was established
					 if (con.init(addr, s_usr) == 0)
					 {
						 con.setDisconnectHandler(s_dischdlr);
						 shareRepository(con);
						 return con;
					 }
				 }
				 catch (Exception e)
				 {
					 log("Unable to connect to primary server at " + addr);
				 }
			 }
   		     // With no fail-over list the still-dead connection is returned.
   		     if (s_foaddrs == null)
			   	return con;
   		     for (int i = 0; i < s_foaddrs.length; i++)
			 {
				 try
				 {
					 if (con.init(s_foaddrs[i], s_usr) == 0)
					 {
						 con.setDisconnectHandler(s_dischdlr);
						 shareRepository(con);
						 return con;
					 }
				 }
				 catch (Exception e)
				 {
					 log("Unable to connect to fail-over server at " + s_foaddrs[i]);
				 }
			 }
   		}
   		// con is returned alive or dead; callers must check isAlive.
   		return con;
   	   } finally {
			con.releaseLock();
		}
	}

	void setDisconnectHandler(DisconnectHandler disconnectHandler)
	{
		s_dischdlr = disconnectHandler;
		// the live connections get it now, and estConnect gives it to those that connect later
		for (int i = 0; i < s_cons.length; i++)
			if (s_cons[i].isAlive())
				s_cons[i].setDisconnectHandler(disconnectHandler);
	}

	private synchronized void shareRepository(Connection con)
	{
		// The first connected session's repository becomes the pool-wide one, and later sessions
		// share its cache.
		if (s_rep == null)
		{
			s_rep = con.getSession().getRepository();
		}
		else
			con.getSession().getRepository().shareCache(s_rep);
	}

	private Connection selConnection(int what)
	{
		int min = Integer.MAX_VALUE;
		Connection result = null, local = null;
		int nbusy, i;
   	
		// locked records whether s_lock is still held, so finally releases it exactly once after
		// the early release below.
		boolean  locked = true;
		try {
		 s_lock.getExclLock();

		 for (i = 0; i < s_cons.length; i++)
		 {
			 Connection con = s_cons[i];
			 if (!con.isAlive())
			 {
			 	if (local == null)
			 		local = con; // dead connection
			 	continue;
			 }
			 if(what == NONTRAN_LEASTUSE && con.inTransaction() == true)
				 continue; // already in transaction
			 if (what == FIRST_ALIVE)
				return con;
			 nbusy = con.getBusyCount();
			 // An idle connection is taken at once without finishing the scan.
			 if (nbusy == 0)
		 	 {
           if (what == LEAST_USE)
           	con.addBusyCount(1);
           return con;
			 }
       	 if (nbusy < min)
           {
              min = nbusy;
              result = con;
           }
		 }
		 if (result != null)
		 {
       	 if (what == LEAST_USE)
				 result.addBusyCount(1);
			 // The lock is dropped before starting the background reconnect, so other selections
			 // can proceed meanwhile.
			 s_lock.releaseLock();
		   	 locked = false;
			 if (s_keepAlive && local != null)
				 estConnectBG(local);
				 return result;
		 }
		 // No live candidate was found. The first dead slot is reconnected on this thread while
		 // s_lock is held, so concurrent selections wait for it.
		 if (!s_keepAlive || local == null)
			return null;	
		 if (estConnect(local).isAlive())
		 {
			if (what == LEAST_USE)
		    	local.addBusyCount(1);
			return local;
   	 	 }
		 else
			return null;
		} finally {
			if (locked)
				s_lock.releaseLock();
		}
	}

	// roundrobinfix is set by the tuxedo.jolt.roundrobinfix system property.
	// lastConnectionIndex is the index in s_cons where the next round-robin
	// scan starts from.
	private static boolean roundrobinfix = false;
	static {
		// This runs once per class load. If a security manager denies the property read,
		// round-robin stays off.
		try {
		String rr = System.getProperty("tuxedo.jolt.roundrobinfix");
		if (rr != null && rr.length() > 0 && (rr.charAt(0) == 'Y' || rr.charAt(0) == 'y'))
			roundrobinfix = true;
		} catch (AccessControlException e) {
			System.out.println("No permission to read enviornment variable tuxedo.jolt.roundrobinfix.");
		}
	}
	/**
	 * The value -1 makes the first round-robin scan start at slot 0.
	 */
	private int lastConnectionIndex = -1;		

	private Connection selConnectionByRoundRobin(int what)
	{
		int min = Integer.MAX_VALUE;
		int i, nbusy, startingindex, local_t;
		Connection result = null, local = null;
   	
		local_t = -1;
		boolean  locked = true;
		try {
		 s_lock.getExclLock();
		 startingindex = lastConnectionIndex;
		 for (i = 0; i < s_cons.length; i++)
		 {
			startingindex++;
			if(startingindex == s_cons.length )
				startingindex = 0;
			
			Connection con = s_cons[startingindex];
			if (!con.isAlive())
			{
			 	if (local == null) {
					local = con; // dead connection
					// local_t is the slot before the dead one, so the next scan starts at it.
					// Example: dead slot 0 with 4 slots gives local_t 3.
					local_t = (startingindex == 0 ? (s_cons.length - 1) : (startingindex - 1) );
			 	}
			 	continue;
			}
			 if(what == NONTRAN_LEASTUSE && con.inTransaction() == true)
				 continue; // already in transaction
			 if (what == FIRST_ALIVE)
				return con;
			 nbusy = con.getBusyCount();
			 if (nbusy == 0)
		 	 {
				if (what == LEAST_USE)
				 	con.addBusyCount(1);
				// set the index of last connection that service request
				// in the array s_cons
				lastConnectionIndex = startingindex;
				return con;
			 }
       	 	 if (nbusy < min)
			 {
       	   	 	min = nbusy;
       	   	 	result = con;
			 }
		 }
		 if (result != null)
		 {
       	 	if (what == LEAST_USE)
       	 		result.addBusyCount(1);
				// the next scan starts where this one ended
				lastConnectionIndex = startingindex;

			s_lock.releaseLock();
		   	 locked = false;
			 // Unlike selConnection, this reconnect runs on the calling thread, after the lock is
			 // released and before the result is returned.
			 if (s_keepAlive && local != null)
				estConnect(local);
				 return result;
		 }
		 if (!s_keepAlive || local == null)
			return null;	
		 if (estConnect(local).isAlive())
		 {
			if (what == LEAST_USE)
		    	local.addBusyCount(1);
		 	 	// the next scan starts at the re-established connection
				lastConnectionIndex = local_t;
				return local;
   	 	 }
		 else
			return null;
		} finally {
			if (locked)
				s_lock.releaseLock();
		}
	}

	/**
	 * The match is by session identity and takes no lock. A dead owning connection returns null,
	 * because the transaction cannot move to another connection.
	 */
	private Connection selConnection(JoltSession session)
	{
		Connection conn;
		for (int i = 0; i < s_cons.length; i++)
		{
			conn = s_cons[i];

			if (conn.getSession() == session) {
                if (!conn.isAlive())
					return null; // dead connection
 				conn.addBusyCount(1);
				return conn;
	 		}
       	 }
         return null;
	}

	
	public void setKeepAlive(boolean keepAlive)
	{
		s_keepAlive = keepAlive;
	}
}
