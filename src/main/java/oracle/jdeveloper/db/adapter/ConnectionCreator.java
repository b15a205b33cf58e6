package oracle.jdeveloper.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;

/**
 * Builds connections for one subtype from a provider's properties. DatabaseProvider keeps a single
 * instance per subtype, shared by all providers of that subtype.
 */
public interface ConnectionCreator {

    Connection getConnection(Properties props) throws SQLException;

    String getConnectionURL(Properties props) throws SQLException;

    String getDriverClassName(Properties props) throws SQLException;

    boolean shouldEncrypt(String propName);

    /**
     Returns <tt>true</tt> if a password prompt should be shown to the user for this connection.
     */
    boolean shouldPromptForPassword(Properties props);

    /**
     List the properties available for a connection.
     */
    Collection<String> listAllowedProperties();
}
