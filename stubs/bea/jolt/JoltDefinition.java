/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A service's name and its parameters.
 */
public class JoltDefinition
{
    private String d_name;
    private Vector d_params;

    public JoltDefinition(String name, JoltParam... params)
    {
        d_name = name;
        d_params = new Vector(Arrays.asList(params));
    }

    public String getName()
    { return d_name; }

    public JoltParam getParam(String name)
    {
        for (Enumeration e = d_params.elements(); e.hasMoreElements();)
        {
            JoltParam param = (JoltParam)e.nextElement();
            if (param.getName().equals(name))
                return param;
        }
        throw new NoSuchFieldError(name);
    }

    public Enumeration getParams()
    { return d_params.elements(); }
}
