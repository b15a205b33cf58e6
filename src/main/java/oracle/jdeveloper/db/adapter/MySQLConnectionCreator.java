/*
 * Connection creator for the MySQL subtype. It accepts connecting without a password and defaults
 * the driver class. It builds jdbc:mysql URLs from hostname, an optional port and an optional data
 * source name. Its allowed list adds host, port and data source name and removes role.
 */
package oracle.jdeveloper.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;

public class MySQLConnectionCreator extends AbstractConnectionCreator {

    public static final String MYSQL_DRIVER_CLASS = "com.mysql.jdbc.Driver";

    public static final String SUBTYPE_MYSQL = "MYSQL";

    @Override
    protected boolean allowNullPassword() {
        // An empty password therefore passes getConnection's check. The allowed list still holds
        // the password key, so a missing password with SavePassword false still asks for a prompt.
        return true;
    }

    @Override
    public Connection getConnection(Properties props) throws SQLException {
        return super.getConnection(props);
    }

    @Override
    public String getDriverClassName(Properties props) throws SQLException {
        String driverClassName = super.getDriverClassName(props);
        if (hasLength(driverClassName)) {
            return driverClassName;
        }
        return MYSQL_DRIVER_CLASS;
    }

    @Override
    public String getConnectionURL(Properties props) throws SQLException {
        String customURL = super.getConnectionURL(props);
        if (hasLength(customURL)) {
            return customURL;
        }
        String hostname = getPropertyOrThrow(props, DatabaseProvider.HOSTNAME_CLASS_REFTYPE);
        String port = props.getProperty(DatabaseProvider.PORT_CLASS_REFTYPE);
        String dbase = props.getProperty(DatabaseProvider.DSN_CLASS_REFTYPE, "");
        if (port != null) {
            return "jdbc:mysql://" + hostname + ":" + port + "/" + dbase;
        } else
        if (hostname != null) {
            return "jdbc:mysql://" + hostname + "/" + dbase;
        }
        if (!hasLength(customURL) && !hasLength(hostname)) {
            throw new SQLException("No URL specified for third-party JDBC driver");
        }
        return customURL; // whatever that may be
    }

    @Override
    public Collection<String> listAllowedProperties() {
        Collection<String> retval = super.listAllowedProperties();
        retval.add(DatabaseProvider.HOSTNAME_CLASS_REFTYPE);
        retval.add(DatabaseProvider.PORT_CLASS_REFTYPE);
        retval.add(DatabaseProvider.DSN_CLASS_REFTYPE);
        retval.remove(DatabaseProvider.ROLE_CLASS_REFTYPE);
        return retval;
    }
}
