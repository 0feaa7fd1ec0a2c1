/*
 * Tests SessionPoolManager and SessionPool against a CalcServer opened on ADDR before each test
 * and stopped after it. The cases cover creation and fail-over, calls that record or throw errors,
 * transactions holding connections, the pool's life cycle, keep-alive, dispatch and the security
 * context.
 */
package bea.jolt.pool;

import static bea.jolt.pool.CalcServer.ADDR;
import static bea.jolt.pool.CalcServer.ADDR2;
import static bea.jolt.pool.CalcServer.DEAD;
import static bea.jolt.pool.CalcServer.input;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bea.jolt.SecurityContext;
import bea.jolt.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SessionPoolTest
{
    private Server server;
    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own manager.
     */
    private SessionPoolManager mgr = new SessionPoolManager();

    @Before
    public void open()
    { server = CalcServer.open(ADDR); }

    @After
    public void stop()
    {
        // done ends the sessions of every pool this manager made, as suspendStopRemoveAndDone
        // asserts, so no session outlives the test.
        mgr.done();
        server.stop();
    }

    /**
     * A pool on ADDR with no fail-over and a default UserInfo; it gives null if nothing was
     * created, since an absent name looks up to null.
     */
    private SessionPool pool(String name, int min, int max)
    {
        mgr.createSessionPool(new String[] { ADDR }, null, min, max, new UserInfo(), name);
        return mgr.getSessionPool(name);
    }

    @Test
    public void namedPoolFailsOverAndNullAddressesCreateNothing()
    {
        // DEAD has no server, so both minimum sessions open on the fail-over ADDR and 2 is
        // returned; the third slot allowed by the maximum of 3 exists but is not alive.
        assertEquals(2, mgr.createSessionPool(new String[] { DEAD }, new String[] { ADDR }, 2, 3,
            new UserInfo(), "fo"));
        SessionPool pool = mgr.getSessionPool("fo");
        assertEquals(ADDR, pool.getConnection(0).getAddr());
        assertEquals(ADDR, pool.getConnection(1).getAddr());
        assertTrue(pool.getConnection(1).isAlive());
        assertFalse(pool.getConnection(2).isAlive());

        // With no addresses no session opens, 0 is returned and no pool is registered under the
        // name.
        assertEquals(0, mgr.createSessionPool(null, null, 1, 1, new UserInfo(), "none"));
        assertNull(mgr.getSessionPool("none"));

        // null works as a pool name; creating again under the same name ends the old pool's
        // sessions and replaces it.
        assertNull(mgr.getSessionPool(null));
        assertEquals(1, mgr.createSessionPool(new String[] { ADDR }, null, 1, 1, new UserInfo(), null));
        SessionPool first = mgr.getSessionPool(null);
        mgr.createSessionPool(new String[] { ADDR }, null, 1, 1, new UserInfo(), null);
        assertFalse(first.getConnection(0).isAlive());
        assertTrue(mgr.getSessionPool(null).getConnection(0).isAlive());
    }

    @Test
    public void userInfoMayBeNullOrLeaveTheTrustStoreAndPassphrasesOut()
    {
        assertEquals(1, mgr.createSessionPool(new String[] { ADDR }, null, 1, 1, null, "nouser"));
        UserInfo usr = new UserInfo();
        usr.keystore = "ks";
        assertEquals(1, mgr.createSessionPool(new String[] { ADDR }, null, 1, 1, usr, "keystore"));
    }

    @Test
    public void callSendsTypedFieldsAndRecordsErrors()
    {
        SessionPool pool = pool("call", 1, 1);
        // S is given as the string 3 and is still summed as a short, so values are converted to
        // each parameter's type: SUM = 3 + 4 = 7, and F = 1.5 * 2 = 3.
        DataSet in = input("S", "3");
        in.setValue("I", Integer.valueOf(4));
        in.setValue("F", Float.valueOf(1.5f));
        in.setValue("TEXT", "ab");
        in.setValue("TEXT", "cd");
        // The hex string 0aff is sent as the bytes 10 and -1, as asserted below.
        in.setValue("BIN", "0aff");
        Result r = pool.call("CALC", in, null);
        assertEquals(0, r.errtype);
        assertEquals(Integer.valueOf(7), r.getValue("SUM", null));
        assertEquals(Float.valueOf(3f), r.getValue("F", null));
        assertEquals("AB", r.getValue("TEXT", null));
        assertEquals("CD", r.getValue("TEXT", 1, null));
        assertArrayEquals(new byte[] { 10, -1 }, (byte[])r.getValue("BIN", null));
        assertFalse(r.containsKey("I"));

        // An unknown service is recorded as a system error (errtype 2) and is not thrown, because
        // useException is false by default.
        assertEquals(2, pool.call("NONE", in, null).errtype);

        // An application failure records errtype 1, errno 11 and the code 42, and the Result keeps
        // the reply fields the service set before failing.
        r = pool.call("CALC", input("TEXT", "fail"), null);
        assertEquals(1, r.errtype);
        assertEquals(11, r.errno);
        assertEquals(42, r.applicationCode);
        assertEquals("FAIL", r.getValue("TEXT", null));

        // A value that does not parse as an int is recorded here as system error 100, whereas
        // ServletSessionPool throws NumberFormatException.
        r = pool.call("CALC", input("I", "x"), null);
        assertEquals(2, r.errtype);
        assertEquals(100, r.errno);
    }

    /**
     * Makes useException switchable, so one pool can first record errors and then throw them.
     */
    static class Pool extends SessionPool
    {
        boolean p_exceptions;

        Pool(String poolname, String addrs[], String foaddrs[], int minconn, int maxconn,
            UserInfo usr, boolean keepAlive, boolean property, SecurityContext instance)
        { super(poolname, addrs, foaddrs, minconn, maxconn, usr, keepAlive, property, instance); }

        protected boolean useException()
        { return p_exceptions; }
    }

    @Test
    public void subclassCallsWithStringsAndThrowsWhenItUsesExceptions()
    {
        // Overriding newSessionPool makes createSessionPool build a Pool.
        SessionPoolManager sub = new SessionPoolManager()
        {
            protected SessionPool newSessionPool(String poolName, String addrs[],
                String foaddrs[], int minconn, int maxconn, UserInfo usr,
                boolean keepAlive, boolean propSecCtxt, SecurityContext SecCtxtClass)
            {
                return new Pool(poolName, addrs, foaddrs, minconn, maxconn, usr, keepAlive,
                    propSecCtxt, SecCtxtClass);
            }
        };
        sub.createSessionPool(new String[] { ADDR }, null, 1, 1, new UserInfo(), "sub");
        Pool pool = (Pool)sub.getSessionPool("sub");
        Result r = pool.call("CALC", new String[] { "TEXT=a=b", "S", "NOPE=1", "I=2" }, null);
        assertEquals(0, r.errtype);
        assertEquals("A=B", r.getValue("TEXT", null));
        assertEquals(Integer.valueOf(2), r.getValue("SUM", null));
        assertNotNull(pool.getDefinition("CALC").getParam("SUM"));
        // getDefinition gives null for a service the server does not advertise.
        assertNull(pool.getDefinition("NONE"));

        // With exceptions on, a failing service throws ApplicationException carrying the reply's
        // Result, and an unknown service throws ServiceException.
        pool.p_exceptions = true;
        ApplicationException e = assertThrows(ApplicationException.class,
            () -> pool.call("CALC", new String[] { "TEXT=fail" }, null));
        assertEquals("FAIL", e.getResult().getValue("TEXT", null));
        assertThrows(ServiceException.class, () -> pool.call("NONE", (String[])null, null));
        sub.done();
    }

    @Test
    public void transactionsHoldTheirConnection()
    {
        // Each open transaction holds its own connection of the two, and t2's call counts only on
        // connection 1.
        SessionPool pool = pool("tran", 2, 2);
        Transaction t1 = pool.startTransaction(10);
        Transaction t2 = pool.startTransaction(10);
        assertEquals(0, pool.call("CALC", input("I", 1), t2).errtype);
        assertEquals(0, pool.getConnection(0).getRequestCount());
        assertEquals(1, pool.getConnection(1).getRequestCount());
        assertEquals(0, t2.commit());
        // A second commit of the same transaction returns 9 instead of 0.
        assertEquals(9, t2.commit());
        assertEquals(0, t1.rollback());

        // With one session, a second startTransaction returns null while the first is open; after
        // the commit the session is free again.
        SessionPool one = pool("one", 1, 1);
        Transaction t = one.startTransaction(10);
        assertNull(one.startTransaction(10));
        assertEquals(0, t.commit());
        assertNotNull(one.startTransaction(10));
    }

    @Test
    public void suspendStopRemoveAndDone()
    {
        SessionPool pool = pool("s", 1, 1);
        // While the pool is suspended, call returns null, as when no session is available.
        mgr.suspendSessionPool("s", true);
        assertNull(pool.call("CALC", input("I", 1), null));
        mgr.suspendSessionPool("s", false);
        assertEquals(0, pool.call("CALC", input("I", 1), null).errtype);

        // stopSessionPool ends the sessions but keeps the pool registered, and the next call
        // reconnects it.
        mgr.stopSessionPool("s");
        assertFalse(pool.getConnection(0).isAlive());
        assertSame(pool, mgr.getSessionPool("s"));
        assertEquals(0, pool.call("CALC", input("I", 1), null).errtype);
        assertTrue(pool.getConnection(0).isAlive());

        // removeSessionPool both ends the sessions and unregisters the pool.
        mgr.removeSessionPool("s");
        assertNull(mgr.getSessionPool("s"));
        assertFalse(pool.getConnection(0).isAlive());

        SessionPool other = pool("other", 1, 1);
        mgr.done();
        assertFalse(other.getConnection(0).isAlive());
    }

    @Test
    public void keepAliveReconnectsAndFailsOver()
    {
        // Pool k keeps its sessions alive by default and fails over to ADDR2. Pool off is made
        // with jolt.sessionPoolKeepAlive set to false, and the property is cleared at once so it
        // affects only that creation.
        mgr.createSessionPool(new String[] { ADDR }, new String[] { ADDR2 }, 1, 1, new UserInfo(), "k");
        SessionPool pool = mgr.getSessionPool("k");
        System.setProperty("jolt.sessionPoolKeepAlive", "false");
        SessionPool off;
        try
        { off = pool("off", 1, 1); }
        finally
        { System.clearProperty("jolt.sessionPoolKeepAlive"); }

        // The restart drops both sessions: k reconnects on its next call, while off does not, so
        // its call returns null.
        server.stop();
        server.open();
        assertEquals(0, pool.call("CALC", input("I", 1), null).errtype);
        assertNull(off.call("CALC", input("I", 1), null));

        // With ADDR down, k's reconnection moves to the fail-over ADDR2.
        server.stop();
        Server failover = CalcServer.open(ADDR2);
        assertEquals(0, pool.call("CALC", input("I", 1), null).errtype);
        assertEquals(ADDR2, pool.getConnection(0).getAddr());
        failover.stop();
    }

    @Test
    public void leastBusyGivesIdleCallsToTheFirstConnection()
    {
        // Without the round-robin property, idle connections tie and the first one wins, so
        // connection 0 takes all three calls.
        SessionPool pool = pool("lb", 3, 3);
        for (int i = 0; i < 3; i++)
            pool.call("CALC", input("I", 1), null);
        assertEquals(3, pool.getConnection(0).getRequestCount());
        assertEquals(0, pool.getConnection(1).getRequestCount());
    }

    @Test
    public void setMaxConnectionsGrowsOnly()
    {
        SessionPool pool = pool("max", 1, 1);
        // A maximum below the current one is refused with -1; raising it returns the new maximum,
        // and the added connection opens only when a second transaction needs it.
        assertEquals(-1, pool.setMaxConnections(0));
        assertEquals(2, pool.setMaxConnections(2));
        assertFalse(pool.getConnection(1).isAlive());
        assertNotNull(pool.startTransaction(10));
        assertNotNull(pool.startTransaction(10));
        assertTrue(pool.getConnection(1).isAlive());
    }

    @Test
    public void securityContextReachesTheService()
    {
        // With propSecCtxt true, the context's user and realm reach the service, both with and
        // without a transaction.
        mgr.createSessionPool(new String[] { ADDR }, null, 1, 1, new UserInfo(), "sec", true,
            new SecurityContext()
            {
                public String getUsrName()
                { return "alice"; }

                public String getRealmName()
                { return "north"; }
            });
        SessionPool pool = mgr.getSessionPool("sec");
        Result r = pool.call("CALC", input("I", 1), null);
        assertEquals("alice", r.getValue("USER", null));
        assertEquals("north", r.getValue("REALM", null));
        r = pool.call("CALC", input("I", 1), pool.startTransaction(10));
        assertEquals("alice", r.getValue("USER", null));
        assertEquals("north", r.getValue("REALM", null));
    }

    @Test
    public void createSessionConnectsWithoutKeepAlive()
    {
        // createSession makes a one-session pool that does not reconnect once stopped, so the
        // later call returns null.
        assertEquals(1, mgr.createSession(new String[] { ADDR }, new UserInfo(), "client"));
        SessionPool pool = mgr.getSessionPool("client");
        assertEquals(Integer.valueOf(5), pool.call("CALC", input("I", 5), null).getValue("SUM", null));
        mgr.stopSessionPool("client");
        assertNull(pool.call("CALC", input("I", 5), null));
    }

    @Test
    public void createSessionPoolIsDroppedWhenTheServerEndsItsSession()
    {
        // A createSession pool is dropped from the manager when the server ends its session,
        // unless it was stopped first; reusing a name ends the old pool.
        mgr.createSession(new String[] { ADDR }, new UserInfo(), "kept");
        mgr.stopSessionPool("kept");
        mgr.createSession(new String[] { ADDR }, new UserInfo(), "dropped");
        mgr.createSession(new String[] { ADDR }, new UserInfo(), "again");
        SessionPool old = mgr.getSessionPool("again");
        mgr.createSession(new String[] { ADDR }, new UserInfo(), "again");
        assertFalse(old.getConnection(0).isAlive());
        server.stop();
        assertNotNull(mgr.getSessionPool("kept"));
        assertNull(mgr.getSessionPool("dropped"));
    }
}
