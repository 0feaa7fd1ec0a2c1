package bea.jolt.pool;

import bea.jolt.ApplicationException;
import bea.jolt.JoltDefinition;
import bea.jolt.JoltParam;
import bea.jolt.Server;

/**
 * Opens the stand-in server with the service CALC that the tests call: TEXT upper-cased,
 * SUM = S + I, F doubled, BIN echoed, USER and REALM the caller's; TEXT "fail" fails it
 * with application code 42.
 */
public class CalcServer
{
    public static final String ADDR = "//localhost:9001";
    public static final String ADDR2 = "//localhost:9002";
    public static final String DEAD = "//localhost:9009";

    public static Server open(String addr)
    {
        Server server = new Server(addr);
        server.open();
        server.advertise(new JoltDefinition("CALC", new JoltParam("S", 0, 2, 1),
            new JoltParam("I", 1, 2, 1), new JoltParam("F", 3, 3, 1), new JoltParam("TEXT", 5, 3, 0),
            new JoltParam("BIN", 6, 3, 1), new JoltParam("SUM", 1, 1, 1),
            new JoltParam("USER", 5, 1, 1), new JoltParam("REALM", 5, 1, 1)),
            (in, out, user, realm) -> {
                String text;
                for (int i = 0; (text = in.getStringItemDef("TEXT", i, null)) != null; i++)
                    out.addString("TEXT", text.toUpperCase());
                out.addInt("SUM", in.getShortItemDef("S", 0, (short)0) + in.getIntItemDef("I", 0, 0));
                // I is input only: the pool must leave it out of the Result
                out.addInt("I", in.getIntItemDef("I", 0, 0));
                out.addFloat("F", in.getFloatItemDef("F", 0, 0) * 2);
                byte[] bin = in.getBytesItemDef("BIN", 0, new byte[0]);
                out.addBytes("BIN", bin, bin.length);
                if (user != null)
                    out.addString("USER", user);
                if (realm != null)
                    out.addString("REALM", realm);
                if ("fail".equals(in.getStringItemDef("TEXT", 0, null)))
                    throw new ApplicationException(42);
            });
        return server;
    }

    public static DataSet input(String name, Object value)
    {
        DataSet data = new DataSet(10, false);
        data.setValue(name, value);
        return data;
    }
}
