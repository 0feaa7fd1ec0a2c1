/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * A service failed; a service's handler throws it with its application code.
 */
public class ApplicationException extends JoltException
{
    int e_appcode;

    public ApplicationException(int applicationCode)
    {
        super(11, "The service failed with application code " + applicationCode);
        e_appcode = applicationCode;
    }
}
