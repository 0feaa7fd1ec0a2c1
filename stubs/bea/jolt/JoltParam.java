/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * A parameter of a service: its name; its type (0 short, 1 int, 2 byte, 3 float, 4 double,
 * 5 string, 6 bytes, 8 multibyte string); its access (1 output, 2 input, 3 both); and its
 * maximum occurrence, 0 for no limit.
 */
public class JoltParam
{
    private String p_name;
    private int p_type, p_access, p_maxocc;

    public JoltParam(String name, int type, int access, int maxOccurrence)
    {
        p_name = name;
        p_type = type;
        p_access = access;
        p_maxocc = maxOccurrence;
    }

    public String getName()
    { return p_name; }

    public int getType()
    { return p_type; }

    public int accessType()
    { return p_access; }

    public int getMaxOccurrence()
    { return p_maxocc; }
}
