package bea.jolt.pool;

/**
 * The reply of a service call: its output fields, and its error where exceptions are not used.
 */
public class Result extends DataSet
{
    /** 0 none, 1 application error, 2 system error */
    public int errtype;
    public int errno;
    public String errmsg;
    public int detailErrno;
    public String detailErrmsg;
    public int applicationCode;

    public Result(int size)
    { super(size, false); }
}
