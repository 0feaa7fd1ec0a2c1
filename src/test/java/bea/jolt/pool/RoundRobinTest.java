/*
 * Checks that with tuxedo.jolt.roundrobinfix set to Y, three calls on a pool of three idle
 * sessions go one to each session.
 */
package bea.jolt.pool;

import static org.junit.Assert.assertEquals;

import bea.jolt.Server;

import org.junit.Test;

/**
 * Runs in a JVM of its own (surefire reuseForks=false): SessionPool reads the property once.
 */
public class RoundRobinTest
{
    /**
     * Set in a static block so the property is in place before the first SessionPool in this JVM
     * reads it.
     */
    static
    { System.setProperty("tuxedo.jolt.roundrobinfix", "Y"); }

    @Test
    public void idleConnectionsTakeCallsInTurn()
    {
        Server server = CalcServer.open(CalcServer.ADDR);
        SessionPoolManager mgr = new SessionPoolManager();
        mgr.createSessionPool(new String[] { CalcServer.ADDR }, null, 3, 3, new UserInfo(), "rr");
        SessionPool pool = mgr.getSessionPool("rr");
        for (int i = 0; i < 3; i++)
            assertEquals(0, pool.call("CALC", CalcServer.input("I", 1), null).errtype);
        for (int i = 0; i < 3; i++)
            assertEquals(1, pool.getConnection(i).getRequestCount());
        server.stop();
    }
}
