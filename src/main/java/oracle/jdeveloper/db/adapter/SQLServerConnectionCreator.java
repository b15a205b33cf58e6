package oracle.jdeveloper.db.adapter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;

/**
 * A ConnectionCreator implementation for the MS SQL server JDBC driver.
 *
 * Property descriptions:
 *
 * hostname -> server
 * port -> port
 * dataSourceName -> dbase
 * instanceName -> dbInstance
 */
public class SQLServerConnectionCreator extends AbstractConnectionCreator {
  public static final String SQLSERVER_WEBLOGIC_DRIVER_CLASS =
    "weblogic.jdbc.sqlserver.SQLServerDriver";
  public static final String SQLSERVER_DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  public static final String SUBTYPE_SQLSERVER = "SQLServer";
  public static final String INSTANCE_CLASS_REFTYPE = "instanceName";

  public SQLServerConnectionCreator() {
    super();
  }

  public String getDriverClassName(Properties props) throws SQLException {
    // in case a custom driver class name is given, that overrides all other possible props
    String driverClassName = super.getDriverClassName(props);
    if (hasLength(driverClassName))
      return driverClassName;

    // in the absence of a completely custom driver class, fall back to defaults
    return SQLSERVER_DRIVER_CLASS;
  }

  public String getConnectionURL(Properties props) throws SQLException {
    // if exists, customURL overrides anything else
    String customURL = super.getConnectionURL(props);
    if (hasLength(customURL))
      return customURL;

    // get the props from the conn props
    String server = getPropertyOrThrow(props, "hostname");
    // port, dataSourceName and instanceName are optional. An empty instanceName is left out, but
    // empty port or database values are still appended.
    String port = props.getProperty("port");
    String dbase = props.getProperty("dataSourceName");
    String dbInstance = props.getProperty("instanceName");

    String url = "jdbc:";

    // check if using weblogic
    if (SQLSERVER_WEBLOGIC_DRIVER_CLASS.equals(getDriverClassName(props)))
      url += "weblogic:";

    // add the server, the instance + port and the database (if there)
    url += "sqlserver://";
    if (server != null) {
      url +=
          server + ((dbInstance != null && dbInstance.length() > 0) ? ("\\" + dbInstance) : "");
      if (port != null)
        url += ":" + port;
      if (dbase != null)
        url += ";databaseName=" + dbase;
    } else if (hasLength(customURL) || hasLength(server))
      url = customURL;
    else
      throw new SQLException("No URL specified for SQLServer JDBC driver");

    return url;
  }

  public Collection<String> listAllowedProperties() {
    Collection<String> retval = super.listAllowedProperties();
    retval.add("hostname");
    retval.add("port");
    retval.add("dataSourceName");
    retval.add("instanceName");

    // role is not offered for this driver.
    retval.remove("role");

    return retval;
  }
}
