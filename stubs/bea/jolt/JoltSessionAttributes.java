/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * A session's attributes by name; APPADDRESS is the server's address.
 */
public class JoltSessionAttributes extends Hashtable
{
    public void setString(String name, String value)
    { put(name, value); }

    public void setInt(String name, int value)
    { put(name, Integer.valueOf(value)); }

    public void setBytes(String name, byte[] value, int length)
    { put(name, Arrays.copyOf(value, length)); }

    public int getIntDef(String name, int def)
    {
        Object val = get(name);
        return val instanceof Integer ? ((Integer)val).intValue() : def;
    }
}
