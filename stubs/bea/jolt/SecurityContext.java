/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * The caller's user and realm, which a pool made to propagate them sends with each call.
 * The library's caller implements it.
 */
public interface SecurityContext
{
    String getUsrName();
    String getRealmName();
}
