/*
 * Wraps one Jolt client session so a pool can hand it out, run service calls on it and keep usage
 * figures for it. init builds the session attributes from a UserInfo and opens an EventSession.
 * call fills a remote service request from a DataSet or from "name=value" strings, converting each
 * value by its parameter type in addVal, and copies the output parameters back into a Result
 * through getVal. Failures are thrown or written into the Result, depending on the result
 * factory's useException flag. init must run before the handler setters, and setResultFactory
 * before call or startTransaction, because those methods read g_session and g_rfactory without
 * checks.
 */
package bea.jolt.pool;

import bea.jolt.JoltDefinition;
import bea.jolt.JoltException;
import bea.jolt.JoltMessage;
import bea.jolt.JoltParam;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltReply;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.LockMonitor;
import bea.jolt.Message;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 *	A Connection manages a Jolt client session
 */
public class Connection
{
    /**
     * Shared by every instance; incremented once per successful init and used to number default
     * user names.
     */
    private static int g_count = 0;
    /**
     * The current transaction; it counts as finished once its getSession() returns null, and is
     * then replaced or cleared.
     */
    private Transaction g_tran;
    /**
     * Milliseconds since the epoch; set by init and at the start of every call.
     */
    private long g_lastused;
    /**
     * Busy count changed only through addBusyCount and reset to zero by init.
     */
    private int g_usecount;
    /**
     * System error count; raised by Jolt failures in call and by field errors that are rethrown in
     * exception mode.
     */
    private int g_syserrs;
    private String g_addr;
    private EventSession g_session;
    private Factory g_rfactory;
    private int g_reqcount;
    private LockMonitor g_lock;
    /**
     * Only stored and read back through setConnectingBG and isConnectingBG; nothing else in this
     * class acts on it.
     */
    private boolean g_connectingbg;
    /**
     * Only SessionPool.SERVLET_SESSION_POOL changes behaviour here, by making addDataSet ignore
     * unknown fields.
     */
    private int g_sessionpool_type = 
	SessionPool.NATIVE_SESSION_POOL;

    /**
     * No session is opened here; init must be called before the connection is used.
     */
    Connection()
    {
	g_lock = new LockMonitor();
	g_connectingbg = false;
    }
    
    public int getSessionPoolType() {
	return g_sessionpool_type;
    }
    
    public void setSessionPoolType ( int type ) {
	g_sessionpool_type = type;    
    }

    /**
     * Returns -1 for a null address without changing any other field, and 0 once the session
     * object has been built.
     */
    int init(String addr, UserInfo u_info)
    {
        g_addr = addr;
        if (g_addr == null)
            return -1;

	JoltSessionAttributes attrs;
	String address_only = addr.substring(addr.indexOf(':') + 1);
	String username, userrole, appdata;
	// the password may be given as a String or as a byte array
	Object passwd;

	// A null UserInfo is replaced by a default one, so every field read below comes from a real
	// object.
	if (u_info == null)
	    u_info = new UserInfo();
	attrs = new JoltSessionAttributes();
	attrs.setString("APPADDRESS", addr);
	// The send timeout is fixed at 0, while the receive timeout comes from the user info.
	attrs.setInt("SENDTIMEOUT", 0);
	attrs.setInt("RECVTIMEOUT", u_info.recv_timeout);
	
	if (u_info.keystore != null)
	    attrs.setString("KEYSTORE", u_info.keystore);
	if (u_info.truststore != null)
	    attrs.setString("TRUSTSTORE", u_info.truststore);
	// Key and keystore passphrases are set only when a keystore is given, but the truststore
	// passphrase is set whenever it is present. Each passphrase must be a String or a byte[]; any
	// other type fails the cast with ClassCastException.
	if (u_info.keystore != null && u_info.key_passphrase != null) {
	    if (u_info.key_passphrase instanceof String)
		attrs.setString("KEYPASSPHRASE", 
				(String)u_info.key_passphrase);
	    else
		attrs.setBytes("KEYPASSPHRASE", 
			       (byte[])u_info.key_passphrase,
			       ((byte[])u_info.key_passphrase).length);
	}
	if (u_info.keystore != null && u_info.ks_passphrase != null) {
	    if (u_info.ks_passphrase instanceof String)
		attrs.setString("KSPASSPHRASE", 
				(String)u_info.ks_passphrase);
	    else
		attrs.setBytes("KSPASSPHRASE", 
			       (byte[])u_info.ks_passphrase,
			       ((byte[])u_info.ks_passphrase).length);
	}
	if (u_info.ts_passphrase != null) {
	    if (u_info.ts_passphrase instanceof String)
		attrs.setString("TSPASSPHRASE", 
				(String)u_info.ts_passphrase);
	    else
		attrs.setBytes("TSPASSPHRASE", 
			       (byte[])u_info.ts_passphrase,
			       ((byte[])u_info.ts_passphrase).length);
	}

	// CONNECTIONMODE is not set in this method, so this reads what the new attributes hold, with 4
	// as the default; only mode 1 gets an IDLETIMEOUT of 3600.
	if ( attrs.getIntDef("CONNECTIONMODE", 4) == 1 ) {
	    attrs.setInt("IDLETIMEOUT", 3600);
	}

	if (u_info==null || (username = u_info.u_username)==null)
	    username = "User."+g_count+"@"+address_only;

	if (u_info==null || (userrole = u_info.u_userrole)==null)
	    userrole = "webuser";

	if (u_info==null || (passwd = u_info.u_userpwd)==null)
	    passwd = "";

	if (u_info==null || (appdata = u_info.u_appwd)==null)
	    appdata = "";

	// Usage counters start again for each init, so a re-initialised connection reports fresh
	// figures.
	g_lastused = System.currentTimeMillis();
	g_usecount = 0;
	g_syserrs = 0;

	// The password type picks the JoltSession constructor; the empty-string default goes down the
	// String path.
	if (passwd instanceof String) {
	    g_session = new EventSession(attrs, username, userrole,
					 (String)passwd, appdata);
	} else {
	    g_session = new EventSession(attrs, username, userrole,
					 (byte[])passwd, 
					 ((byte[])passwd).length, appdata);
	}

        // Counted only after the session object has been built, so a constructor that throws
        // leaves the number unused.
        g_count++;
        g_reqcount = 0;
        return 0;
    }

    void setEventHandler(EventHandler evnthdlr)
    {
        g_session.s_evnthdlr = evnthdlr;
    }

    void setDisconnectHandler(DisconnectHandler dischdlr)
    {
        g_session.s_dischdlr = dischdlr;
    }

    void setResultFactory(Factory rfactory)
    {
        g_rfactory = rfactory;
    }

    /**
     * Starts a new transaction when none is held or the last one has finished. If one is still
     * active, it throws in exception mode and returns null otherwise.
     */
    final Transaction startTransaction(int timeoutSeconds, String userName, String realmName)
    {
        if (g_tran == null || g_tran.getSession() == null)
        {
            g_tran = new Transaction(timeoutSeconds, g_session,
                g_rfactory.useException(), userName, realmName);
            return g_tran;
        }

        if (g_rfactory.useException())
            throw new TransactionException("Transaction has been in progress",
				null);
        return null;
    }

    final Result call(String service, Object data, Transaction tran,
		      String userName, String realmName)
	throws ServiceException, TransactionException, ApplicationException
    {
        Result result = g_rfactory.newResult(30);
        String[] nameval;

        g_lastused = System.currentTimeMillis();
        // Counted before any work, so requests that later fail are included.
        g_reqcount++;
        try
        {
            JoltRemoteService svc = new JoltRemoteService(service, g_session);
            JoltDefinition def = svc.getDefinition();

            // Only a DataSet or a String[] supplies input; any other non-null object is ignored,
            // and the service is called with no parameters.
            if (data != null)
            {
                if (data instanceof DataSet)
                {
                    addDataSet(svc, def, (DataSet)data);
                }
                else if (data instanceof String[])
                {
                    // Entries that are null or lack '=' are skipped; an empty value becomes null,
                    // which addVal sends as zero or an empty string.
                    String[] props = (String[])data;
                    for (int i = 0; i < props.length; i++)
                    {
                        if (props[i] == null)
                            continue;

                        nameval = getNameVal(props[i]);
                        if (nameval == null)
                            continue;

                        // A field error on one entry is rethrown in exception mode, after counting
                        // a system error; otherwise only that entry is dropped. A
                        // NumberFormatException from addVal is not caught here and reaches the
                        // RuntimeException handler below.
                        try
                        {
                            addVal(svc, def.getParam(nameval[0]), nameval[1]);
                        }
                        catch (NoSuchFieldError ee)
                        {
                            if (g_rfactory.useException())
                            {
                                g_syserrs++;
                                throw ee;
                            }
                        }
                        catch (IllegalAccessError ee)
                        {
                            if (g_rfactory.useException())
                            {
                                g_syserrs++;
                                throw ee;
                            }
                        }
                    }
                }
            }

            try
            {
                // A null transaction sends no transaction context.
                svc.call(tran == null ? null : tran.context,userName,realmName);
            }
            catch (bea.jolt.ApplicationException e)
            {
                result.errtype = 1;
                result.errno = 11;
                result.errmsg = null;
            }

            result.applicationCode = svc.getApplicationCode();

            JoltParam param;
            // Bit 1 of accessType marks output parameters.
            for (Enumeration e = def.getParams(); e.hasMoreElements();)
            {
                param = (JoltParam)e.nextElement();
                // only output parameters are copied into the result
                if ((param.accessType() & 1) == 0)
                    continue;

                String fldname = param.getName();
                int cnt = svc.getOccurrenceCount(fldname);
                // A field with no occurrences is left out of the Result rather than stored as an
                // empty Vector.
                if (cnt == 0)
                    continue; 

                Vector col = new Vector(cnt);
                for (int i = 0; i < cnt; i++)
                    col.addElement(getVal(svc, param, i));

                result.put(fldname, col);
            }

            // Reached only when no exception is thrown above; the catch paths skip done().
            svc.done();

        }
        catch (bea.jolt.ServiceException e)
        {
            g_syserrs++;
            if (g_rfactory.useException())
                throw new ServiceException(e.getErrno(), e.getObject(),
                    e.getMessage(), e.getErrorDetail(), e.getStringErrorDetail());

            // In non-exception mode the failure is recorded as errtype 2 with the Jolt error
            // number, text and detail.
            result.errtype = 2;
            result.errno = e.getErrno();
            result.errmsg = e.toString();
            result.detailErrno = e.getErrorDetail();
            result.detailErrmsg = e.getStringErrorDetail();
        }
        catch (bea.jolt.TransactionException e)
        {
            g_syserrs++;
            if (g_rfactory.useException())
                throw new TransactionException(e.getErrno(), e.getMessage(), e);
            result.errtype = 2;
            result.errno = e.getErrno();
            result.errmsg = e.toString();
        }
        catch (JoltException e)
        {
            g_syserrs++;
            if (g_rfactory.useException())
                throw new ServiceException(e.getMessage(), e);

            result.errtype = 2;
            result.errno = e.getErrno();
            result.errmsg = e.toString();
        }
        catch (RuntimeException e)
        {
            // Runtime failures, including the name=value NumberFormatException and
            // ClassCastException built by addVal, are rethrown unchanged in exception mode. They
            // do not raise g_syserrs; otherwise they are recorded with errno 100.
            if (g_rfactory.useException())
                throw e;

            result.errtype = 2;
            result.errno = 100;
            result.errmsg = e.toString();
        }
        catch (Exception e)
        {
            if (g_rfactory.useException())
                throw new ServiceException(e.getMessage(), e);

            result.errtype = 2;
            result.errno = 100;
            result.errmsg = e.toString();
        }

        // Only errtype 1, set by the application error handler, is turned into an
        // ApplicationException here.
        if (result.errtype == 1 && g_rfactory.useException())
            throw new ApplicationException(result);
        return result;
    }

    /**
     *  check if this session is alive
     *
     */
    public final boolean isAlive()
    { return (g_session!=null && g_session.isAlive()); }

    /**
     *  check if this session is in transaction
     *
     */
    public final boolean inTransaction()
    {
        // Clears a finished transaction as a side effect, so a later startTransaction can create a
        // new one.
        if (g_tran != null && g_tran.getSession() == null)
            g_tran = null;
        return (g_tran != null);
    }

    /**
     *	get the time this session was last used
     *
     */
    public final Date getAccessTime()
    { return new Date(g_lastused); }

    public final int getUseCount()
    { return g_usecount; }

    /**
     *	get the number of system errors of this session
     *
     */
    public final int getErrorCount()
    { return g_syserrs; }

    /**
     *  get this session address
     *
     */
    public final String getAddr()
    { return g_addr; }

    public final int getRequestCount()
    { return g_reqcount; }

    /**
     *  end this session
     *
     */
    final void terminate()
    {
        // Failures from endSession are swallowed, and g_session is nulled regardless, so isAlive
        // then returns false and getBusyCount returns 0.
        if (g_session != null)
        {
            try
            {
                g_tran = null;
                g_session.endSession();
            }
            catch (Exception e)
            { }
            finally
            { g_session = null; }
        }
    }

    /**
     *  increase the busy count
     *
     */
    final int addBusyCount(int count)
    { return g_usecount += count; }

    /**
     * Reports 0 once the session is gone, even if the busy count was never brought back down.
     */
    public final int getBusyCount()
    {
        if (g_session == null)
            return 0;
        return g_usecount;
    }

    final JoltSession getSession()
    { return g_session; }

    /**
     *  private: get [name, val],  parse "title=Oracle"
     *
     */
    private String[] getNameVal(String prop)
    {
        // Splits at the first '=': "a=b=c" gives ["a", "b=c"], "title=" gives ["title", null] and
        // "=x" gives ["", "x"].
        int eq;

        if ((eq = prop.indexOf('=')) < 0)
            return null;
        String[] s = new String[2];
        s[0] = prop.substring(0, eq);
        s[1] = prop.substring(eq+1);

        if (s[1].length() == 0)
            s[1] = null;

        return s;
    }

    /**
     *	private: add client
     *  data to message,
     *  according to service definition 
     *
     */
    private void addDataSet(JoltRemoteService svc, JoltDefinition def, DataSet data)
    {
        String fldname;

        JoltParam param;
        // An expanded DataSet is walked by its own keys, and each value must be a Vector of
        // occurrences. Otherwise the service definition's input parameters are walked, and values
        // are pulled by index.
        if (data.expanded())
        {
            for (Enumeration e = data.keys(); e.hasMoreElements();)
            {
                fldname = (String)e.nextElement();
                try
                {
                    // Bit 2 of accessType marks input parameters; keys that are not inputs are
                    // skipped.
                    param = def.getParam(fldname);
                    // only input parameters are sent
                    if ((param.accessType() & 2) == 0)
                        continue;
                    Vector vec = (Vector)data.get(fldname);
                    int cnt = vec.size();
                    for (int i = 0; i < cnt; i++)
                        addVal(svc, param, vec.elementAt(i));
                }
                catch (NoSuchFieldError ee)
                {
                    // The servlet pool always ignores unknown fields. Other pools rethrow only in
                    // exception mode, after counting a system error, and skip the field otherwise.
                    if (g_sessionpool_type == SessionPool.SERVLET_SESSION_POOL)
		    {}
		    else if (g_rfactory.useException())
                    {
                        g_syserrs++;
                        throw ee;
                    }
                }
            }
        }
        else
        {
            Object val;
            for (Enumeration e = def.getParams(); e.hasMoreElements();)
            {
                param = (JoltParam)e.nextElement();
                if ((param.accessType() & 2) == 0)
                    continue;

                // A maximum occurrence of 0 is treated as unbounded. A limit of 1 uses the
                // getValue form without an index.
                int limit = param.getMaxOccurrence();
                int i = 0;

		if (limit == 0)
		    limit = Integer.MAX_VALUE;

                while (i < limit)
                {
                    val = (limit == 1 ? data.getValue(param.getName(), null) :
                        data.getValue(param.getName(), i, null));

                    // Reading stops at the first missing occurrence, so values after a gap are
                    // never sent.
                    if (val == null)
                        break;
                    addVal(svc, param, val);
                    i++;
                }
            }
        }
    }

    /**
     *  private: convert datatype, add values to JoltMessage
     *
     */
    private void addVal(Message msg, JoltParam param, Object val)
     		throws NumberFormatException
    {
        // Each value is either null, which sends zero or an empty string, a String that is parsed,
        // or the matching wrapper type. Parsed shorts and bytes are narrowed: "70000" becomes
        // (short) 4464, and "200" becomes (byte) -56. A type code not listed adds nothing.
        try
        {
            switch (param.getType())
            {
            case 0: // short
                msg.addShort(param.getName(), (val == null ? (short)0 :
                    val instanceof String ? (short)Integer.parseInt((String)val) : ((Short)val).shortValue()));
                return;
            case 1: // int
                msg.addInt(param.getName(), (val == null ? 0 :
                    val instanceof String ? Integer.parseInt((String)val) : ((Integer)val).intValue()));
                return;
            case 2: // byte
                msg.addByte(param.getName(),(val == null ? (byte)0 :
                    val instanceof String ? (byte)Integer.parseInt((String)val) :
                    ((Byte)val).byteValue()));
                return;
            case 3: // float
                msg.addFloat(param.getName(), (val == null ? (float)0 :
                    val instanceof String ? Float.valueOf((String)val).floatValue() : ((Float)val).floatValue()));
                return;
            case 4: // double
                msg.addDouble(param.getName(), (val == null ? (double)0 :
                    val instanceof String ? Double.valueOf((String)val).doubleValue() : ((Double)val).doubleValue()));
                return;
            case 5: // string
                msg.addString(param.getName(), (val == null ? "" : (String)val));
                return;
            case 8: // multibyte string
                msg.addMBString(param.getName(), (val == null ? "" : (String)val));
                return;
            // Example: "0aFF" becomes the bytes {10, -1}. A null value is sent as a null array
            // with length 0.
            case 6: // byte array, given as hex text or bytes
                if (val instanceof String)
                    val = hex2bytes((String)val);
                msg.addBytes(param.getName(), (byte[])val,
                    val == null ? 0 : ((byte[])val).length);
                return;
            }
        }
        catch (NumberFormatException e)
        { throw new NumberFormatException(param.getName() + "=" + val); }

        catch (ClassCastException e)
        { throw new ClassCastException(param.getName() + "=" + val); }

    }

    private byte[] hex2bytes(String hex)
    	throws NumberFormatException
    {
	byte ret[];
	int hexlen;
	int arrlen;
	int i, j;

	// A null or empty string gives null, which addVal sends with length 0.
	if (hex == null || (hexlen = hex.length()) == 0)
	    return null;

	// Two hex digits make each byte, so "abc" gives one byte from "ab".
	arrlen =hexlen / 2;
	ret = new byte[arrlen];
	// a trailing odd digit is ignored
	for (i=0, j=0; i<arrlen * 2; i+=2, j++) {
	    ret[j] = (byte)Integer.parseInt(hex.substring(i,i+2), 16);
	}

	return ret;
    }

    /**
     *  convert datatype, get values from JoltMessage
     *
     */
    static Object getVal(Message msg, JoltParam param, int index)
    {
        // A missing occurrence gives 0 for numeric types and null for strings and byte arrays, and
        // an unknown type gives null.
        switch (param.getType())
        {
        case 1: // int
        {
            int lval = msg.getIntItemDef(param.getName(), index, 0);
            return new Integer(lval);
        }
        case 3: // float
        {
            float fval = msg.getFloatItemDef(param.getName(), index, 0);
            return new Float(fval);
        }
        case 4: // double
        {
            double dval = msg.getDoubleItemDef(param.getName(), index, 0);
            return new Double(dval);
        }
        case 5: // string
        {
            return msg.getStringItemDef(param.getName(), index, null);
        }
        case 6: // byte array
        {
            return msg.getBytesItemDef(param.getName(), index, null);
        }
        case 8: // multibyte string
        {
            return msg.getMBStringItemDef(param.getName(), index, null);
        }
        case 0: // short
        {
            short sval = msg.getShortItemDef(param.getName(), index, (short)0);
            return new Short(sval);
        }
        case 2: // byte
        {
            byte bval = msg.getByteItemDef(param.getName(), index, (byte)0);
            return new Byte(bval);
        }
        default:
            return null;
        }
    }

    /**
     * An inner class, so its replies are built with the enclosing connection's g_rfactory.
     */
    class EventSession extends JoltSession
    {
        EventHandler s_evnthdlr;
        DisconnectHandler s_dischdlr;

        EventSession(JoltSessionAttributes sessattr,
            String user, String role, String password, String appPW)
        { super(sessattr, user, role, password, appPW); }

        EventSession(JoltSessionAttributes sessattr,
            String user, String role, byte[] password, int passwordLength, String appPW)
        { super(sessattr, user, role, password, passwordLength, appPW); }

        public void onReply(JoltReply reply)
        {
            // Replies are dropped while no event handler is set.
            if (s_evnthdlr == null)
                return;

            JoltMessage msg = (JoltMessage)reply.getMessage();
            JoltDefinition def = msg.getDefinition();
            Result result = g_rfactory.newResult(10);
            String fldname;
            int cnt;

            JoltParam param;

            // Unlike call, every field present in the reply is copied, not only the output
            // parameters. The definition is consulted only to get each field's type.
            for (Enumeration e = msg.getNames(); e.hasMoreElements();)
            {
                fldname = (String)e.nextElement();
                param = def.getParam(fldname);
                cnt = msg.getOccurrenceCount(fldname);
                Vector col = new Vector(cnt);
                for (int i = 0; i < cnt; i++)
                    col.addElement(getVal(msg, param, i));
                result.put(fldname, col);
            }

            // The handler always receives null as its first argument, and the Result as its
            // second.
            s_evnthdlr.actionPerformed(null, result);
        }

        public void onDisconnect()
        {
            if (s_dischdlr != null)
                s_dischdlr.onDisconnect();
        }
    }
    
    /**
     * Delegates to the connection's LockMonitor; callers must pair it with releaseLock.
     */
    void getExclLock() {
	g_lock.getExclLock();
    }
    
    void releaseLock() {
        g_lock.releaseLock();
    }
    
    void setConnectingBG(boolean in_bg) {
        g_connectingbg = in_bg;
    }
    
    final boolean isConnectingBG() {
	return g_connectingbg;
    }
}
