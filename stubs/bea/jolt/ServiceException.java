/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

/**
 * A service could not be called. The stand-in server gives no detail error.
 */
public class ServiceException extends JoltException
{
    private Object e_object;

    public ServiceException(int errno, String msg, Object object)
    {
        super(errno, msg);
        e_object = object;
    }

    /** the name of the service */
    public Object getObject()
    { return e_object; }

    public int getErrorDetail()
    { return 0; }

    public String getStringErrorDetail()
    { return null; }
}
