package oracle.jdeveloper.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;

/**
 * A ConnectionCreator implementation for the SQLite JDBC driver.
 *
 * Property descriptions:
 *
 * parameters -> name of the file which backs the database.
 *
 * N.B. user, password and role are not honored here.
 */
public class SQLiteConnectionCreator extends AbstractConnectionCreator {
  public static final String SQLITE_DRIVER_CLASS = "org.sqlite.JDBC";
  public static final String SUBTYPE_SQLITE = "SQLite";

  public SQLiteConnectionCreator() {
    super();
  }

  public Connection getConnection(Properties props) throws SQLException {
    return super.getConnection(props);
  }

  public String getDriverClassName(Properties props)  throws SQLException {
    // in case a custom driver class name is given, that overrides all other possible props
    String driverClassName = super.getDriverClassName(props);
    if (hasLength(driverClassName))
      return driverClassName;

    // in the absence of a completely custom driver class, fall back to defaults
    return SQLITE_DRIVER_CLASS;
  }
  
  public String getConnectionURL(Properties props)  throws SQLException {
    // if exists, customURL overrides anything else
    String customURL = super.getConnectionURL(props);
    if (hasLength(customURL))
      return customURL;

    // parameters holds the database file path, e.g. "/tmp/app.db" gives "jdbc:sqlite:/tmp/app.db".
    // It must be present unless a non-empty customUrl was given.
    String path = getPropertyOrThrow(props, "parameters");
    return "jdbc:sqlite:" + path;
  }

 /**
  * user, password and role are not honored for this driver, so they are withdrawn from the offered
  * properties together with customUrl.
  */
 public Collection<String> listAllowedProperties() {
    Collection<String> retval = super.listAllowedProperties();
    
    retval.remove("user");
    retval.remove("password");
    retval.remove("customUrl");
    retval.remove("role");
     
    return retval;
  }

}
