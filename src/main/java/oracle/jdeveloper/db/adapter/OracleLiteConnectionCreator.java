package oracle.jdeveloper.db.adapter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;

/**
 * A ConnectionCreator implementation for the Oracle-Lite driver-type.
 *
 * Property descriptions:
 *
 * driver - used for a custom driver class, which, if it exists, will ignore any other properties.
 * user - the user authenticated for this connection.
 * dataSourceName - ODBC dsn name; if given, hostname, port and sid are ignored
 * hostname - hostname of the database server
 * port - this must be a String
 * sid - this must be a String
 *
 * Connection URLs either use an ODBC dsn name, i.e.
 * jdbc:polite:dsn
 * or use a hostname:port&sid
 * jdbc:polite4@hostname:port:sid
 */
public class OracleLiteConnectionCreator extends OracleConnectionCreator {
  public final static String OLITE_DRIVER_CLASS = "oracle.lite.poljdbc.POLJDBCDriver";
  public final static String SUBTYPE_OLITE = "oraLite";
  
  public OracleLiteConnectionCreator() {
    super();
  }

  /**
   * A non-empty dataSourceName wins, and hostname, port and sid are then not read. An empty one
   * falls through to the host form. customUrl is not consulted here.
   */
  public String getConnectionURL(Properties props) throws SQLException {
    String dsn = props.getProperty("dataSourceName");
    if (dsn != null && dsn.length() > 0)
      return "jdbc:polite:" + dsn;

    // no dsn name was given, try to use hostname/sid
    // the props will each be checked for validity
    String hostname = getPropertyOrThrow(props, "hostname");
    String port = getPropertyOrThrow(props, "port");
    // Unlike the Oracle creator, sid is mandatory here and there is no serviceName fallback.
    String sid = getPropertyOrThrow(props, "sid");

    // For example, host "db1", port "1521" and sid "lite" give "jdbc:polite4@db1:1521:lite".
    return "jdbc:polite4@" + hostname + ":" + port + ":" + sid;
  }

  /**
   * Returns the custom driver class name if one is given,
   * otherwise oracle.lite.poljdbc.POLJDBCDriver.
   * @param props The connection's properties
   * @return the driver class name
   * @throws SQLException
   */
  public String getDriverClassName(Properties props) throws SQLException {
    // in case a custom driver class name is given, that overrides all other possible props
    String driverClassName = props.getProperty(DatabaseProvider.DRIVER_CLASS_REFTYPE);
    if (hasLength(driverClassName))
      return driverClassName;
 
    return OLITE_DRIVER_CLASS;
  }

  public Collection<String> listAllowedProperties() {
    Collection<String> retval = super.listAllowedProperties();
    retval.add("dataSourceName");
    // serviceName and customUrl are dropped because getConnectionURL above reads neither.
    retval.remove("serviceName");
    retval.remove("customUrl");
    return retval;
  }
}
