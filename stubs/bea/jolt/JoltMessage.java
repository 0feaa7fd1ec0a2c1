/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A service's message: each field's values by name, in order.
 */
public class JoltMessage implements Message
{
    Hashtable m_fields = new Hashtable();
    private JoltDefinition m_def;

    JoltMessage(JoltDefinition def)
    { m_def = def; }

    public JoltDefinition getDefinition()
    { return m_def; }

    public Enumeration getNames()
    { return m_fields.keys(); }

    public int getOccurrenceCount(String name)
    {
        Vector vec = (Vector)m_fields.get(name);
        return vec == null ? 0 : vec.size();
    }

    /** Appends a value to the field. */
    void add(String name, Object value)
    {
        Vector vec = (Vector)m_fields.get(name);
        if (vec == null)
            m_fields.put(name, vec = new Vector());
        vec.addElement(value);
    }

    /** The value at that occurrence, or null. */
    private Object item(String name, int occurrence)
    {
        Vector vec = (Vector)m_fields.get(name);
        return vec == null || occurrence >= vec.size() ? null : vec.elementAt(occurrence);
    }

    public void addShort(String name, short value)
    { add(name, Short.valueOf(value)); }

    public void addInt(String name, int value)
    { add(name, Integer.valueOf(value)); }

    public void addByte(String name, byte value)
    { add(name, Byte.valueOf(value)); }

    public void addFloat(String name, float value)
    { add(name, Float.valueOf(value)); }

    public void addDouble(String name, double value)
    { add(name, Double.valueOf(value)); }

    public void addString(String name, String value)
    { add(name, value); }

    public void addMBString(String name, String value)
    { add(name, value); }

    public void addBytes(String name, byte[] value, int length)
    { add(name, value == null ? new byte[0] : Arrays.copyOf(value, length)); }

    public short getShortItemDef(String name, int occurrence, short def)
    {
        Number val = (Number)item(name, occurrence);
        return val == null ? def : val.shortValue();
    }

    public int getIntItemDef(String name, int occurrence, int def)
    {
        Number val = (Number)item(name, occurrence);
        return val == null ? def : val.intValue();
    }

    public byte getByteItemDef(String name, int occurrence, byte def)
    {
        Number val = (Number)item(name, occurrence);
        return val == null ? def : val.byteValue();
    }

    public float getFloatItemDef(String name, int occurrence, float def)
    {
        Number val = (Number)item(name, occurrence);
        return val == null ? def : val.floatValue();
    }

    public double getDoubleItemDef(String name, int occurrence, double def)
    {
        Number val = (Number)item(name, occurrence);
        return val == null ? def : val.doubleValue();
    }

    public String getStringItemDef(String name, int occurrence, String def)
    {
        String val = (String)item(name, occurrence);
        return val == null ? def : val;
    }

    public String getMBStringItemDef(String name, int occurrence, String def)
    { return getStringItemDef(name, occurrence, def); }

    public byte[] getBytesItemDef(String name, int occurrence, byte[] def)
    {
        byte[] val = (byte[])item(name, occurrence);
        return val == null ? def : val;
    }
}
