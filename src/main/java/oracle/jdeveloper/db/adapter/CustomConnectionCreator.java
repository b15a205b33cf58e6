package oracle.jdeveloper.db.adapter;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A ConnectionCreator implementation for any third-party JDBC driver.
 *
 * Property descriptions:
 *
 * driver - the driver class, required.
 * customUrl - the connection URL, required.
 */
public class CustomConnectionCreator extends AbstractConnectionCreator {

    @Override
    public String getDriverClassName(Properties props) throws SQLException {
        return getPropertyOrThrow(props, DatabaseProvider.DRIVER_CLASS_REFTYPE);
    }

    @Override
    public String getConnectionURL(Properties props) throws SQLException {
        String customURL = super.getConnectionURL(props);
        if (!hasLength(customURL)) {
            throw new SQLException("No URL specified for third-party JDBC driver");
        }
        return customURL;
    }
}
