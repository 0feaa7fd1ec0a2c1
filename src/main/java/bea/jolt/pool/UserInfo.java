package bea.jolt.pool;

/**
 * The user information of a pool's sessions. A field left null takes the default that
 * Connection.init gives it.
 */
public class UserInfo
{
    public String u_username;
    public String u_userrole;
    /** the user's password: a String or a byte[] */
    public Object u_userpwd;
    public String u_appwd;
    public int recv_timeout;
    public String keystore;
    public String truststore;
    /** each passphrase is a String or a byte[] */
    public Object key_passphrase;
    public Object ks_passphrase;
    public Object ts_passphrase;
}
