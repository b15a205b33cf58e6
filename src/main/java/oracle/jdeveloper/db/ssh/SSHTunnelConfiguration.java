package oracle.jdeveloper.db.ssh;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdeveloper.db.adapter.ConnectionCreator;
import oracle.jdeveloper.db.adapter.DatabaseProvider;
import oracle.jdevimpl.db.resource.DBAdapterBundle;

/**
 * A helper class to assist in parsing out tunnel parameters from DatabaseProviders
 */
public final class SSHTunnelConfiguration
{
  public static final String SSH_ENABLED = "SSH.Enabled";
  public static final String SSH_USER = "SSH.User";
  public static final String SSH_PASSWORD = "SSH.Password";
  public static final String SSH_HOST = "SSH.Host";
  public static final String SSH_PORT = "SSH.Port";
  public static final String SSH_KEY_FILE = "SSH.LocalFile";
  public static final String SSH_USE_PROXY = "SSH.UseProxy";

  /**
   * Offsets are start (inclusive) and end (exclusive) indices into m_url, as returned by
   * Matcher.start and Matcher.end.
   */
  private final String m_url;
  private final String m_host;
  private final int[] m_hostOffsets;
  private final int m_port;
  private final int[] m_portOffsets;

  public SSHTunnelConfiguration(String url, String host, int[] hostOffsets, int port, int[] portOffsets)
  {
    m_url = url;
    m_host = host;
    m_hostOffsets = hostOffsets;
    m_port = port;
    m_portOffsets = portOffsets;
  }

  /**
   * The remote host that is being tunneled.
   */
  public String getRemoteHost()
  {
    return m_host;
  }

  /**
   * The remote port that is being tunneled
   */
  public int getRemotePort()
  {
    return m_port;
  }

  /**
   * Creates the local URL for connecting to this data source.  It does this by replacing the host and port
   * in the stored URL with the one from the SSH tunnel instance.
   * @param tnl the active tunnel
   * @return the url to the local endpoint of the tunnel which will redirect traffic to the remote server.
   */
  public String getLocalConnectionURL(SSHTunnel tnl)
  {
    StringBuilder url = new StringBuilder(m_url);
    if(m_hostOffsets[0] > m_portOffsets[0])
    {
      replaceHost(url, tnl);
      replacePort(url, tnl);
    }
    else
    {
      replacePort(url, tnl);
      replaceHost(url, tnl);
    }

    return url.toString();
  }

  private void replaceHost(StringBuilder url, SSHTunnel tnl)
  {
    url.replace(m_hostOffsets[0], m_hostOffsets[1], tnl.getLocalHost());
  }

  private void replacePort(StringBuilder url, SSHTunnel tnl)
  {
    url.replace(m_portOffsets[0], m_portOffsets[1], String.valueOf(tnl.getLocalPort()));
  }

  /**
   * A null or non-numeric string becomes an SSHTunnelException, so callers never see
   * NumberFormatException.
   */
  public static int parsePort(String p) throws SSHTunnelException
  {
    try
    {
      return Integer.parseInt(p);
    }
    catch (NumberFormatException e)
    {
      throw new SSHTunnelException(DBAdapterBundle.get("SSH_INVALID_PORT"));
    }
  }

  /**
   * This function create a new configuration from a regex matcher.  The matcher should use capturing groups
   * for the host and port; their group numbers are passed in.
   * <p>
   * For instance if you had the following url : jdbc:oracle:thin:@127.0.0.1:5432:SID1
   * <br>The matcher to match the host and port would be matched as such "@(.*?):(.\\d+):"
   *
   * @param url the url of the connection that this tunnel is replacing
   * @param m the matcher to parse the url with
   * @param hostGroup the capturing group number for the host
   * @param portGroup the capturing group number for the port
   * @return the configuration parsed from the url
   * @throws SSHTunnelException
   */
  public static SSHTunnelConfiguration createFromMatcher(String url, Matcher m,
                                                         int hostGroup, int portGroup) throws SSHTunnelException
  {
    // The matcher must already have matched this same url, because the offsets are later applied
    // to url.
    String host = m.group(hostGroup);
    int[] hostOffsets = new int[] {m.start(hostGroup), m.end(hostGroup)};
    String port = m.group(portGroup);
    int[] portOffsets = new int[] {m.start(portGroup), m.end(portGroup)};
    return new SSHTunnelConfiguration(url, host, hostOffsets, parsePort(port), portOffsets);
  }


  /**
   * Attempts to parse a DESCRIPTION style address with a HOST= and PORT=
   * in the url.
   *
   * @param url
   * @return the configuration parsed from the url
   * @throws SSHTunnelException
   */
  public static SSHTunnelConfiguration parseAddressSyntax(String url) throws SSHTunnelException
  {
    // The host value runs up to whitespace or ')'. For example, "(HOST = db1)" yields "db1", with
    // offsets covering only "db1".
    Pattern address = Pattern.compile("\\(\\s*HOST\\s*=\\s*([^\\s)]+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    Matcher m = address.matcher(url);
    if(m.find())
    {
      String host = m.group(1);
      int[] hostOffsets = new int[] {m.start(1), m.end(1)};
      //multiple addresses are not supported
      if(m.find())
      {
        throw new SSHTunnelException(DBAdapterBundle.get("SSH_HOST_MULTIPLE"));
      }
      m = Pattern.compile("\\(\\s*PORT\\s*=\\s*([^\\s)]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(url);
      if(m.find())
      {
        String port = m.group(1);
        int[] portOffsets = new int[] {m.start(1), m.end(1)};
        // A second PORT is rejected like a second HOST, because the tunnel forwards to one
        // endpoint only.
        if(m.find())
        {
          throw new SSHTunnelException(DBAdapterBundle.get("SSH_PORT_MULTIPLE"));
        }
        return new SSHTunnelConfiguration(url, host, hostOffsets, parsePort(port), portOffsets);
      }
      else
      {
        throw new SSHTunnelException(DBAdapterBundle.get("SSH_PORT_MISSING"));
      }
    }
    // This is reached only when no HOST= entry exists anywhere in the url.
    throw new SSHTunnelException(DBAdapterBundle.get("SSH_HOST_MISSING"));
  }

  /**
   * Retrieves the SSH tunnel configuration from the provider.  The provider's connection creator
   * must implement SSHConnectionCreator, which reads the configuration; otherwise an
   * SSHTunnelException is thrown.
   * @param provider
   * @return the tunnel configuration
   * @throws SQLException
   */
  public static SSHTunnelConfiguration getConfiguration(DatabaseProvider provider) throws SQLException
  {
    ConnectionCreator creator = DatabaseProvider.getCreator(provider);
    if(creator instanceof SSHConnectionCreator)
    {
      return ((SSHConnectionCreator)creator).getConfiguration(provider);
    }
    else
    {
      throw new SSHTunnelException(DBAdapterBundle.get("SSH_NOT_SUPPORTED"));
    }
  }

  /**
   * Whether the SSH tunnel should be used for the provider, based on its SSH.Enabled property.
   * @param provider
   */
  public static final boolean requiresTunnel(DatabaseProvider provider)
  {
    // A missing property gives null, which parses as false. Only "true", in any case, enables the
    // tunnel.
    return Boolean.parseBoolean(provider.getProperty(SSH_ENABLED));
  }
}
