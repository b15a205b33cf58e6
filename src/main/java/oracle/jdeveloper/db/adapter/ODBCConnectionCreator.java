package oracle.jdeveloper.db.adapter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;

/**
 * A ConnectionCreator implementation for any JDBC-ODBCBridge-based connection.
 *
 * Property descriptions:
 *
 * customUrl - used for a custom URL, which, if it exists, will ignore any other properties.
 * driver - used for a custom driver class, which, if it exists, will ignore any other properties.
 * user - the user authenticated for this connection.
 * dataSourceName - the ODBC data source name
 *
 */
public class ODBCConnectionCreator extends AbstractConnectionCreator {
  public static final String ODBC_DRIVER_CLASS = "sun.jdbc.odbc.JdbcOdbcDriver";
  public static final String SUBTYPE_ODBC_BRIDGE = "ODBCBridge";

  public ODBCConnectionCreator() {
    super();
  }

  /**
   * Builds the bridge URL from the data source name. For example, dataSourceName "Sales" gives
   * "jdbc:odbc:Sales". A non-empty customUrl from the superclass is returned unchanged.
   */
  public String getConnectionURL(Properties props) throws SQLException {
    // in case a custom URL is given, that overrides all other possible props
    String customURL = super.getConnectionURL(props);
    if (hasLength(customURL))
      return customURL;

    // check for the dataSourceName
    String dsn = getPropertyOrThrow(props, "dataSourceName");

    return "jdbc:odbc:" + dsn;
  }
  
  /**
   * Returns the custom driver class name if one is given, otherwise
   * sun.jdbc.odbc.JdbcOdbcDriver.
   * @param props The connection's properties
   * @return the ODBC bridge driver class name
   * @throws SQLException
   */
  public String getDriverClassName(Properties props) throws SQLException {
    // in case a custom driver class name is given, that overrides all other possible props
    String driverClassName = super.getDriverClassName(props);
    if (hasLength(driverClassName))
      return driverClassName;

    // Reached only when no non-empty custom driver class is set.
    return ODBC_DRIVER_CLASS;
  }

  // ODBC connections may be opened without a password
  protected boolean allowNullPassword() {
    return true;
  }
  
  /**
   * Adds dataSourceName to the superclass list so that callers accept the property this creator
   * reads for its URL.
   */
  public Collection<String> listAllowedProperties() {
    Collection<String> retval = super.listAllowedProperties();
    retval.add("dataSourceName");
    return retval;
  }
}
