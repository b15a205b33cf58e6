/*
 * Supplies the database adapter's user-facing message texts as a list resource bundle keyed by
 * fixed strings. Callers fetch a plain text with get or fill a placeholder with format, and the
 * tests build their expected exception messages through these same two methods.
 */
package oracle.jdevimpl.db.resource;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The messages of the database adapter.
 */
public class DBAdapterBundle extends ListResourceBundle {

    /**
     * Each row is a key followed by its text. ERROR_INVALID_SUBTYPE is the only text with a {0}
     * placeholder, so it is the one meant for format; format("ERROR_INVALID_SUBTYPE", "h2") gives
     * "Invalid connection subtype: h2".
     */
    private static final Object[][] s_contents = {
        { "ERROR_MISSING_PASS", "A password is required for this connection." },
        { "ERROR_DRIVER_CLASS_NOT_FOUND", "The JDBC driver class for this connection could not be found." },
        { "ERROR_UNSUPPORTED_ORACLE_VERSION", "This version of the Oracle JDBC driver is not supported." },
        { "ERROR_INVALID_URL", "The JDBC driver does not accept the connection URL." },
        { "ERROR_SID_SERVICE_NAME", "Either a SID or a service name must be given." },
        { "ERROR_INVALID_SUBTYPE", "Invalid connection subtype: {0}" },
        { "SSH_INVALID_PORT", "The port in the connection URL is not a number." },
        { "SSH_HOST_MULTIPLE", "An SSH tunnel cannot be used with more than one HOST in the connection URL." },
        { "SSH_PORT_MULTIPLE", "An SSH tunnel cannot be used with more than one PORT in the connection URL." },
        { "SSH_PORT_MISSING", "No PORT was found in the connection URL." },
        { "SSH_HOST_MISSING", "No HOST was found in the connection URL." },
        { "SSH_NOT_SUPPORTED", "This connection type does not support SSH tunnels." },
        { "SSH_NO_MANAGER", "No SSH tunnel manager is registered." }
    };

    @Override
    protected Object[][] getContents() {
        return s_contents;
    }

    public static ResourceBundle getBundle() {
        // Looks the bundle up by this class's own name, so ResourceBundle picks any locale variant
        // and falls back to this table.
        return ResourceBundle.getBundle(DBAdapterBundle.class.getName());
    }

    public static String get(String key) {
        // getString throws MissingResourceException for a key that is not in the table.
        return getBundle().getString(key);
    }

    public static String format(String key, Object... args) {
        return MessageFormat.format(get(key), args);
    }
}
