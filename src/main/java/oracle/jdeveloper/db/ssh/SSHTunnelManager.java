package oracle.jdeveloper.db.ssh;

import java.sql.SQLException;

import oracle.jdeveloper.db.adapter.DatabaseProvider;

/**
 * This class handles the opening of SSH tunnels.  An implementation is registered with
 * setInstance and is only returned by getInstance while it is available.
 */
public abstract class SSHTunnelManager
{
  /**
   * This is null until setInstance is called. Passing null unregisters the manager.
   */
  private static SSHTunnelManager s_instance = null;

  /**
   * Returns a connected tunnel for the given provider.
   *
   * @param provider the database provider whose connection is being tunneled
   * @return a tunnel with a locally listening endpoint active
   */
  public abstract SSHTunnel openTunnel(DatabaseProvider provider) throws SQLException;

  /**
   * Subclasses may return false, and getInstance then reports no manager.
   */
  public boolean isAvailable()
  {
    return true;
  }

  public static SSHTunnelManager getInstance()
  {
    // The field is read once, so the null check and isAvailable apply to the same instance even if
    // setInstance runs concurrently.
    SSHTunnelManager ret = s_instance;
    return ret != null && ret.isAvailable() ? ret : null;
  }

  public static void setInstance(SSHTunnelManager mgr)
  {
    s_instance = mgr;
  }
}
