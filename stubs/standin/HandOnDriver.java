// Shared code of the stand-in JDBC drivers in stubs/, whose drivers and servers can't be had: each
// accepts its own URL forms and hands the connection on to H2, to the H2 TCP server at the URL's
// host and port, or to an in-memory H2 database when the URL names no host. User and password pass
// on; a URL of another form gives null.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HandOnDriver implements Driver {
    private final String m_mode;
    private final Pattern[] m_forms;

    /**
     * @param mode the H2 compatibility mode, or null.
     * @param forms the accepted URL forms, with the groups db (the database "default" where it
     * matches nothing) and, where the URL names a server, host and port.
     */
    protected HandOnDriver(String mode, String... forms) {
        m_mode = mode;
        m_forms = new Pattern[forms.length];
        for (int i = 0; i < forms.length; i++) {
            m_forms[i] = Pattern.compile(forms[i]);
        }
    }

    /**
     * Returns the H2 URL that the given URL is handed on to, or null for a URL of another form.
     */
    public String handOnURL(String url) {
        for (Pattern form : m_forms) {
            Matcher m = form.matcher(url);
            if (m.matches()) {
                String name = group(m, "db");
                String db = "mem:" + ((name == null) ? "default" : name) + ";DB_CLOSE_DELAY=-1" +
                            ((m_mode == null) ? "" : ";MODE=" + m_mode);
                String host = group(m, "host");
                if (host == null) {
                    return "jdbc:h2:" + db;
                }
                String port = group(m, "port");
                return "jdbc:h2:tcp://" + host + ((port == null) ? "" : ":" + port) + "/" + db;
            }
        }
        return null;
    }

    private static String group(Matcher m, String name) {
        try {
            return m.group(name);
        } catch (IllegalArgumentException e) {
            // the form has no such group
            return null;
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        String h2 = (url == null) ? null : handOnURL(url);
        if (h2 == null) {
            return null;
        }
        Properties credentials = new Properties();
        for (String key : new String[] { "user", "password" }) {
            if (info.getProperty(key) != null) {
                credentials.setProperty(key, info.getProperty(key));
            }
        }
        return DriverManager.getConnection(h2, credentials);
    }

    @Override
    public boolean acceptsURL(String url) {
        return (url != null) && (handOnURL(url) != null);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
