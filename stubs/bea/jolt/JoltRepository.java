/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

import java.util.Hashtable;

/**
 * A session's cache of service definitions, filled from the session's server.
 */
public class JoltRepository
{
    private JoltSession r_session;
    private Hashtable r_cache = new Hashtable();

    JoltRepository(JoltSession session)
    { r_session = session; }

    /**
     * Only services ("SVC") are kept; an unknown one gives null.
     */
    public JoltDefinition getDefinition(String kind, String name)
    {
        JoltDefinition def = (JoltDefinition)r_cache.get(name);
        if (def == null && (def = r_session.j_server.getDefinition(name)) != null)
            r_cache.put(name, def);
        return def;
    }

    /** From now on this repository uses the other's cache. */
    public void shareCache(JoltRepository other)
    { r_cache = other.r_cache; }
}
