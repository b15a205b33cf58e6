/*
 * Connection creator for the DB2 subtype. When no driver is set it supplies the jcc driver class.
 * It builds the URL from hostname, optional port and data source name, using the WebLogic URL form
 * when the WebLogic driver class is configured. Its allowed list adds host, port and data source
 * name and removes role.
 */
package oracle.jdeveloper.db.adapter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;

public class DB2ConnectionCreator extends AbstractConnectionCreator {

    public static final String DB2_DRIVER_CLASS = "com.ibm.db2.jcc.DB2Driver";

    public static final String DB2_WEBLOGIC_DRIVER_CLASS = "weblogic.jdbc.db2.DB2Driver";

    public static final String SUBTYPE_DB2 = "DB2";

    @Override
    public String getDriverClassName(Properties props) throws SQLException {
        String driverClassName = super.getDriverClassName(props);
        // An explicit driver entry is kept; only an empty or missing one falls back to the default
        // class.
        if (hasLength(driverClassName)) {
            return driverClassName;
        }
        return DB2_DRIVER_CLASS;
    }

    @Override
    public String getConnectionURL(Properties props) throws SQLException {
        String customURL = super.getConnectionURL(props);
        if (hasLength(customURL)) {
            return customURL;
        }
        // Throws when hostname or the database name is missing or empty.
        String server = getPropertyOrThrow(props, DatabaseProvider.HOSTNAME_CLASS_REFTYPE);
        String port = props.getProperty(DatabaseProvider.PORT_CLASS_REFTYPE);
        String dbase = getPropertyOrThrow(props, DatabaseProvider.DSN_CLASS_REFTYPE);
        if (DB2_WEBLOGIC_DRIVER_CLASS.equals(getDriverClassName(props))) {
            // Only a missing port drops the port part; an empty port string still adds the colon.
            if (port != null) {
                return "jdbc:weblogic:db2://" + server + ":" + port + ";DatabaseName=" + dbase;
            } else
            if (server != null) {
                return "jdbc:weblogic:db2://" + server + ";DatabaseName=" + dbase;
            }
        } else
        if (port != null) {
            return "jdbc:db2://" + server + ":" + port + "/" + dbase;
        } else
        if (server != null) {
            return "jdbc:db2://" + server + "/" + dbase;
        }
        if (!hasLength(customURL) && !hasLength(server)) {
            throw new SQLException("No URL specified for DB2 JDBC driver");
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
