package oracle.jdeveloper.db.adapter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdeveloper.db.ssh.SSHConnectionCreator;
import oracle.jdeveloper.db.ssh.SSHTunnelConfiguration;
import oracle.jdevimpl.db.resource.DBAdapterBundle;

/**
 * A ConnectionCreator implementation for all Oracle JDBC driver-types.
 *
 * Property descriptions:
 *
 * customUrl - used for a custom URL, which, if it exists, will ignore any other properties.
 * driver - used for a custom driver class, which, if it exists, will ignore any other properties.
 * user - the user authenticated for this connection.
 * oraDriverType - can be thin or oci8
 * hostname - hostname of the database server, required for all driver types
 * port - this must be a String
 * sid - this must be a String, takes precedence over serviceName if both are given
 * serviceName - used as SERVICE_NAME when no sid is given
 *
 */
public class OracleConnectionCreator extends AbstractOracleConnCreator implements SSHConnectionCreator {

  public static final String ORACLE_DRIVER_CLASS = "oracle.jdbc.OracleDriver";
  public static final String OLD_ORACLE_DRIVER_CLASS="oracle.jdbc.driver.OracleDriver";
  public static final String SUBTYPE_ORA_JDBC = "oraJDBC";
  public static final String ORA_DRIVER_TYPE_CLASS_REFTYPE = "oraDriverType";
  public static final String ORA_DRIVER_THIN = "thin";
  public static final String ORA_DRIVER_OCI8 = "oci8";
  // host and port of "@host:port:sid" and "@//host:port/service"
  private static final Pattern THIN_ADDRESS = Pattern.compile("@(?://)?([^:/()]+):(\\d+)[:/]");

  public OracleConnectionCreator() {
    super();
  }

  /**
   * hostname, port and oraDriverType must be present. sid wins over serviceName, and having
   * neither is an error for both driver types.
   */
  public String getConnectionURL(Properties props) throws SQLException {
    // in case a custom URL is given, that overrides all other possible props
    String customURL = super.getConnectionURL(props);
    if (hasLength(customURL))
      return customURL;

    String hostname = getPropertyOrThrow(props, "hostname");
    String port = getPropertyOrThrow(props, "port");
    String sid = props.getProperty("sid");
    String servicename = props.getProperty("serviceName");

    String oraDriverType = getPropertyOrThrow(props, ORA_DRIVER_TYPE_CLASS_REFTYPE);
    // The thin URL shape depends on which key is used. Host "db1", port "1521" and sid "ORCL" give
    // "jdbc:oracle:thin:@db1:1521:ORCL". serviceName "orcl" alone gives
    // "jdbc:oracle:thin:@//db1:1521/orcl".
    if (ORA_DRIVER_THIN.equals(oraDriverType)) {
      if (sid != null)
        return "jdbc:oracle:thin:@" + hostname + ":" + port + ":" + sid;
      else if (servicename != null)
        return "jdbc:oracle:thin:@//" + hostname + ":" + port + "/" + servicename;
      else throw new SQLException(DBAdapterBundle.get("ERROR_SID_SERVICE_NAME"));
    } else if (ORA_DRIVER_OCI8.equals(oraDriverType)) {
      // Builds a full connect descriptor, e.g.
      // "jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SID=ORCL)))".
      StringBuilder url = new StringBuilder();
      url.append("jdbc:oracle:oci8:@");

      url.append("(DESCRIPTION=");
      url.append("(ADDRESS=(PROTOCOL=TCP)(HOST=");
      url.append(hostname);
      url.append(")(PORT=");
      url.append(port);
      url.append("))");
      url.append("(CONNECT_DATA=(");

      if (sid != null)
        url.append("SID=").append(sid);
      else if (servicename != null)
        url.append("SERVICE_NAME=").append(servicename);
      else
        throw new SQLException(DBAdapterBundle.get("ERROR_SID_SERVICE_NAME"));
      
      // Closes the key pair, CONNECT_DATA and DESCRIPTION opened above, so these three parentheses
      // must stay in step with the appends before them.
      url.append(")))");

      return url.toString();
    } else {
      // Any other value is rejected, including a different case such as "THIN".
      throw new SQLException("Unrecognized Oracle JDBC driver type: " + oraDriverType);
    }
  }
  
  /**
   * Returns the custom driver class name if one is given, otherwise
   * oracle.jdbc.OracleDriver. A custom driver class name equal to the old
   * oracle.jdbc.driver.OracleDriver is replaced by oracle.jdbc.OracleDriver.
   * @param props The connection's properties
   * @return the oracle driver class name
   * @throws SQLException
   */
  public String getDriverClassName(Properties props) throws SQLException {
    // in case a custom driver class name is given, that overrides all other possible props
    String driverClassName = super.getDriverClassName(props);
    // The old driver class name is treated as if no custom class were given, so it is mapped to
    // the current one.
    if (hasLength(driverClassName))
      if (!driverClassName.equals(OLD_ORACLE_DRIVER_CLASS))
        return driverClassName;

    return ORACLE_DRIVER_CLASS;
  }

  /**
   * Reads the host and port of the connection URL: the thin forms, or a DESCRIPTION with HOST and
   * PORT.
   */
  public SSHTunnelConfiguration getConfiguration(DatabaseProvider provider) throws SQLException {
    String url = provider.getConnectionURL();
    Matcher m = THIN_ADDRESS.matcher(url);
    if (m.find())
      return SSHTunnelConfiguration.createFromMatcher(url, m, 1, 2);
    return SSHTunnelConfiguration.parseAddressSyntax(url);
  }

  public Collection<String> listAllowedProperties() {
    Collection<String> retval = super.listAllowedProperties();
    retval.add("serviceName");
    return retval;
  }

}
