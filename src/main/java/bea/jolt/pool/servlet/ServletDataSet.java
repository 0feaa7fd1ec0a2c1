package bea.jolt.pool.servlet;

import bea.jolt.pool.DataSet;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * A DataSet filled from a servlet request's parameters.
 */
public class ServletDataSet extends DataSet
{
    /**
     * An expanded set: it is sent by its own keys, and those the service lacks are skipped.
     */
    public ServletDataSet(int size)
    { super(size, true); }

    public ServletDataSet(int size, boolean expanded)
    { super(size, expanded); }

    /**
     * Puts each of the request's parameters under its name, with all its values.
     */
    public void importRequest(HttpServletRequest req)
    {
        for (Enumeration e = req.getParameterNames(); e.hasMoreElements();)
        {
            String name = (String)e.nextElement();
            String[] values = req.getParameterValues(name);
            for (int i = 0; i < values.length; i++)
                setValue(name, values[i]);
        }
    }
}
