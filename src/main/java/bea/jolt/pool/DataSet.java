package bea.jolt.pool;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The fields of a service call: each field name maps to a Vector of its values, in
 * occurrence order.
 */
public class DataSet extends Hashtable
{
    private boolean d_expanded;

    /**
     * An expanded DataSet is sent by its own keys; otherwise by the service's input parameters.
     */
    public DataSet(int size, boolean expanded)
    {
        super(size);
        d_expanded = expanded;
    }

    public boolean expanded()
    { return d_expanded; }

    /**
     * The field's first value, or def where there is none.
     */
    public Object getValue(String name, Object def)
    { return getValue(name, 0, def); }

    /**
     * The field's value at index, or def where there is none.
     */
    public Object getValue(String name, int index, Object def)
    {
        Vector vec = (Vector)get(name);
        if (vec == null || index >= vec.size())
            return def;
        return vec.elementAt(index);
    }

    /**
     * Appends a value to the field.
     */
    public void setValue(String name, Object value)
    {
        Vector vec = (Vector)get(name);
        if (vec == null)
            put(name, vec = new Vector());
        vec.addElement(value);
    }
}
