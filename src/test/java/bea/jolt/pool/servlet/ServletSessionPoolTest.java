/*
 * Tests ServletSessionPool's call with servlet requests. Before each test a pool named web opens
 * one session on a CalcServer, and after it both are ended. Each request is a dynamic proxy over a
 * table that maps parameter names to their values.
 */
package bea.jolt.pool.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bea.jolt.Server;
import bea.jolt.pool.CalcServer;
import bea.jolt.pool.UserInfo;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServletSessionPoolTest
{
    private Server server;
    private ServletSessionPoolManager mgr = new ServletSessionPoolManager();
    private ServletSessionPool pool;

    @Before
    public void open()
    {
        server = CalcServer.open(CalcServer.ADDR);
        mgr.createSessionPool(new String[] { CalcServer.ADDR }, null, 1, 1, new UserInfo(), "web");
        pool = (ServletSessionPool)mgr.getSessionPool("web");
    }

    @After
    public void stop()
    {
        mgr.done();
        server.stop();
    }

    /** A request with these parameters, each a name then its values. */
    private static HttpServletRequest request(String[]... params)
    {
        Hashtable table = new Hashtable();
        for (String[] param : params)
            table.put(param[0], Arrays.copyOfRange(param, 1, param.length));
        // The proxy answers getParameterNames with the table's keys and any other method with the
        // entry for its first argument, so only getParameterNames and getParameterValues(name) are
        // usable.
        return (HttpServletRequest)Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, method, args) ->
                method.getName().equals("getParameterNames") ? table.keys() : table.get(args[0]));
    }

    @Test
    public void callSendsTheRequestsInputParameters()
    {
        // OTHER is not a CALC parameter and is skipped without error; S 2 plus I 5 gives SUM 7.
        ServletResult r = pool.call("CALC", request(new String[] { "TEXT", "ab", "cd" },
            new String[] { "I", "5" }, new String[] { "S", "2" }, new String[] { "OTHER", "x" }));
        assertEquals("AB", r.getValue("TEXT", null));
        assertEquals("CD", r.getValue("TEXT", 1, null));
        assertEquals(Integer.valueOf(7), r.getValue("SUM", null));
    }

    @Test
    public void aValueThatDoesNotParseIsThrown()
    {
        // Unlike SessionPool's recorded error 100 for the same value, the parse failure reaches
        // the caller as NumberFormatException.
        assertThrows(NumberFormatException.class,
            () -> pool.call("CALC", request(new String[] { "I", "x" })));
    }
}
