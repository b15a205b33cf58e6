package oracle.jdeveloper.db.ssh;

import java.sql.SQLException;

/**
 * Thrown by the SSH tunnel framework when errors occur.
 */
public class SSHTunnelException extends SQLException
{
  /**
   * This extends SQLException so tunnel failures pass through the JDBC paths that declare
   * SQLException.
   */
  public SSHTunnelException(String message)
  {
    super(message);
  }

  public SSHTunnelException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
