package oracle.jdeveloper.db.ssh;

import java.sql.SQLException;

import oracle.jdeveloper.db.adapter.DatabaseProvider;

/**
 * A connection creator whose connections can go through an SSH tunnel.
 */
public interface SSHConnectionCreator
{
  /**
   * Reads the remote host and port that the tunnel forwards to from the provider.
   */
  SSHTunnelConfiguration getConfiguration(DatabaseProvider provider) throws SQLException;
}
