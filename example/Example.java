/*
 * Starts a local server advertising TOUPPER, builds a pool named example that can reach that
 * server only through its fail-over address, and prints the reply to one call per argument. It
 * then makes one more call inside a transaction and commits it. Every reply passes through print.
 */
import bea.jolt.JoltDefinition;
import bea.jolt.JoltParam;
import bea.jolt.Server;
import bea.jolt.pool.DataSet;
import bea.jolt.pool.Result;
import bea.jolt.pool.SessionPool;
import bea.jolt.pool.SessionPoolManager;
import bea.jolt.pool.Transaction;
import bea.jolt.pool.UserInfo;

/**
 * Calls a service that upper-cases its text once for each argument, through a pool whose
 * primary address has no server and whose fail-over address has the stand-in server; then
 * calls it once more inside a transaction.
 */
public class Example
{
    public static void main(String[] args)
    {
        // args[0] is read again for the transaction call below, so with no arguments main prints
        // usage and stops.
        if (args.length == 0)
        {
            System.out.println("usage: java -cp target/classes:target/test-classes Example TEXT...");
            return;
        }
        Server server = new Server("//localhost:8002");
        server.open();
        // TEXT is a string that is sent and returned, and LENGTH an int that is only returned,
        // each at most once; a missing TEXT is read as the empty string.
        server.advertise(new JoltDefinition("TOUPPER",
            new JoltParam("TEXT", 5, 3, 1), new JoltParam("LENGTH", 1, 1, 1)),
            (request, reply, user, realm) -> {
                String text = request.getStringItemDef("TEXT", 0, "");
                reply.addString("TEXT", text.toUpperCase());
                reply.addInt("LENGTH", text.length());
            });

        SessionPoolManager manager = new SessionPoolManager();
        // Between 1 and 2 sessions; the UserInfo fields stay null, so their defaults apply.
        int made = manager.createSessionPool(new String[] { "//localhost:8001" },
            new String[] { "//localhost:8002" }, 1, 2, new UserInfo(), "example");
        System.out.println("sessions made: " + made);
        SessionPool pool = manager.getSessionPool("example");

        for (int i = 0; i < args.length; i++)
            print(pool.call("TOUPPER", input(args[i]), null));

        // The transaction is passed to call so the call runs on the connection the transaction
        // holds.
        Transaction tran = pool.startTransaction(10);
        print(pool.call("TOUPPER", input(args[0]), tran));
        System.out.println("commit returned " + tran.commit());
        manager.done();
    }

    private static DataSet input(String text)
    {
        // Not expanded, so only keys that are input parameters of the service are sent.
        DataSet data = new DataSet(1, false);
        data.setValue("TEXT", text);
        return data;
    }

    private static void print(Result result)
    {
        if (result == null)
            System.out.println("no session is available");
        else if (result.errtype != 0)
            System.out.println("error " + result.errno + ": " + result.errmsg);
        else
            System.out.println(result.getValue("TEXT", null) + " ("
                + result.getValue("LENGTH", null) + " characters)");
    }
}
