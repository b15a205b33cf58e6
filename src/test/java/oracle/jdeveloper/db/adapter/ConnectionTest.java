/*
 * Tests how DatabaseProvider builds URLs and opens connections for each subtype against one H2 TCP
 * server that is started once for the class on a free port. The helpers provider, oracle and with
 * build providers from key and value pairs, message captures the text of an expected SQLException,
 * and queryOne runs SELECT 1 + 1 and closes the connection. Static state shared with other code
 * (the class loader factory, the helper's program name and system properties) is always reset in a
 * finally block so later tests start clean.
 */
package oracle.jdeveloper.db.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jdevimpl.db.adapter.DatabaseProviderHelper;
import oracle.jdevimpl.db.resource.DBAdapterBundle;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

public class ConnectionTest {
    static Server s_server;

    @BeforeAll
    static void startServer() throws SQLException {
        // Port "0" lets the server pick a free port, which port() reads back; "-ifNotExists" lets
        // clients create databases that do not exist yet, so each test can name a new one.
        s_server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
    }

    @AfterAll
    static void stopServer() {
        s_server.stop();
    }

    public static DatabaseProvider provider(String... keysAndValues) {
        return with(new DatabaseProvider(), keysAndValues);
    }

    /**
     * A complete Oracle thin provider with SID ORCL; the extra pairs are applied afterwards, so
     * they override a key or, with a null value, remove it, as oracle("sid", null) leaves no SID
     * at all.
     */
    static DatabaseProvider oracle(String... more) {
        return with(provider("subtype", "oraJDBC", "oraDriverType", "thin", "hostname", "localhost",
                             "port", port(), "sid", "ORCL", "user", "scott", "password", "tiger"), more);
    }

    /**
     * Sets the given keys and values on the provider; a null value removes the key.
     */
    public static DatabaseProvider with(DatabaseProvider dp, String... keysAndValues) {
        // Keys and values are read in pairs; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dp.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return dp;
    }

    static String port() {
        return String.valueOf(s_server.getPort());
    }

    public static String message(Executable call) {
        // Fails the test if the call returns normally or throws a different exception type;
        // otherwise returns the exception's message for comparison.
        return assertThrows(SQLException.class, call).getMessage();
    }

    static int queryOne(Connection conn) throws SQLException {
        // Listing the existing conn as a resource closes it too, so callers may pass
        // getConnection() inline without their own try block.
        try (conn; ResultSet rs = conn.createStatement().executeQuery("SELECT 1 + 1")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void oracleThinSidReachesServer() throws SQLException {
        assertEquals(2, queryOne(oracle().getConnection()));
    }

    @Test
    void oracleUrlForms() throws SQLException {
        DatabaseProvider service = oracle("sid", null, "serviceName", "ORCL");
        // A service name instead of a SID switches the thin URL to the //host:port/service form.
        assertEquals("jdbc:oracle:thin:@//localhost:" + port() + "/ORCL", service.getConnectionURL());
        assertEquals(2, queryOne(service.getConnection()));

        DatabaseProvider oci = oracle("oraDriverType", "oci8");
        // The oci8 driver type puts host, port and SID into a full DESCRIPTION descriptor instead
        // of the host:port:sid form.
        assertEquals("jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=" + port() +
                     "))(CONNECT_DATA=(SID=ORCL)))", oci.getConnectionURL());
        assertEquals(2, queryOne(oci.getConnection()));

        DatabaseProvider old = oracle("driver", OracleConnectionCreator.OLD_ORACLE_DRIVER_CLASS);
        // The old driver class name is reported as the current Oracle driver class, so the driver
        // name is mapped rather than passed on as given.
        assertEquals(OracleConnectionCreator.ORACLE_DRIVER_CLASS, old.getDriverClassName());
    }

    @Test
    void oracleLite() throws SQLException {
        DatabaseProvider dsn = provider("subtype", "oraLite", "dataSourceName", "lite", "user", "sa", "password", "pw");
        // With a data source name, the Oracle Lite URL is jdbc:polite: followed by that name; the
        // second provider reaches the same server through host, port and SID instead.
        assertEquals("jdbc:polite:lite", dsn.getConnectionURL());
        assertEquals(2, queryOne(dsn.getConnection()));
        DatabaseProvider host = provider("subtype", "oraLite", "hostname", "localhost", "port", port(),
                                         "sid", "LITE", "user", "sa", "password", "pw");
        assertEquals(2, queryOne(host.getConnection()));
    }

    @Test
    void db2() throws SQLException {
        DatabaseProvider dp = provider("subtype", "DB2", "hostname", "localhost", "port", port(),
                                       "dataSourceName", "SAMPLE", "user", "db2inst1", "password", "pw");
        assertEquals(2, queryOne(dp.getConnection()));
        // Setting the WebLogic DB2 driver changes the URL to the jdbc:weblogic:db2 form with
        // DatabaseName after a semicolon.
        with(dp, "driver", DB2ConnectionCreator.DB2_WEBLOGIC_DRIVER_CLASS);
        assertEquals("jdbc:weblogic:db2://localhost:" + port() + ";DatabaseName=SAMPLE", dp.getConnectionURL());
        with(dp, "port", null);
        // Removing the port drops the whole ":port" part instead of leaving an empty one.
        assertEquals("jdbc:weblogic:db2://localhost;DatabaseName=SAMPLE", dp.getConnectionURL());
        // Without the driver override and the data source name, the error names the missing
        // property in single quotes.
        assertTrue(message(with(dp, "driver", null, "dataSourceName", null)::getConnection).contains("'dataSourceName'"));
    }

    @Test
    void sqlServer() throws SQLException {
        DatabaseProvider dp = provider("subtype", "SQLServer", "hostname", "localhost", "instanceName", "SQLEXPRESS",
                                       "port", port(), "dataSourceName", "sales", "user", "sa", "password", "pw");
        // The instance name follows the host after a backslash and precedes the port; the Java
        // literal "\\" is one backslash in the URL.
        assertEquals("jdbc:sqlserver://localhost\\SQLEXPRESS:" + port() + ";databaseName=sales", dp.getConnectionURL());
        assertEquals(2, queryOne(dp.getConnection()));
        with(dp, "driver", SQLServerConnectionCreator.SQLSERVER_WEBLOGIC_DRIVER_CLASS);
        assertEquals("jdbc:weblogic:sqlserver://localhost\\SQLEXPRESS:" + port() + ";databaseName=sales",
                     dp.getConnectionURL());
    }

    @Test
    void odbcBridgeWithoutPassword() throws SQLException {
        // No user or password is set, yet the ODBC bridge subtype connects, unlike Oracle, which
        // fails with ERROR_MISSING_PASS in connectionErrors.
        assertEquals(2, queryOne(provider("subtype", "ODBCBridge", "dataSourceName", "Sales").getConnection()));
    }

    @Test
    void mysqlOnMariaDBWithoutPassword() throws SQLException {
        // The driver property swaps in the MariaDB class while the URL keeps its jdbc:mysql form;
        // no password is given.
        DatabaseProvider dp = provider("subtype", "MYSQL", "driver", "org.mariadb.jdbc.Driver", "hostname", "localhost",
                                       "port", "3306", "dataSourceName", "backend", "user", "backend");
        assertEquals("jdbc:mysql://localhost:3306/backend", dp.getConnectionURL());
        assertEquals(2, queryOne(dp.getConnection()));
        with(dp, "dataSourceName", null);
        // Without a data source name, the URL still ends with the slash after the port.
        assertEquals("jdbc:mysql://localhost:3306/", dp.getConnectionURL());
        assertEquals(2, queryOne(dp.getConnection()));
    }

    @Test
    void sqliteFile(@TempDir Path dir) throws SQLException {
        String file = dir.resolve("test.db").toString();
        try (Connection conn = provider("subtype", "SQLite", "parameters", file).getConnection()) {
            conn.createStatement().executeUpdate("CREATE TABLE t (x INTEGER)");
        }
        // A non-empty file at the given path shows that the parameters value was used as the
        // database location.
        assertTrue(dir.resolve("test.db").toFile().length() > 0);
    }

    @Test
    void thirdPartyParametersReachDriver() throws SQLException {
        // For the third-party subtype, parameters are handed to the driver; the query reads H2's
        // MODE setting to prove "MODE=MySQL" arrived.
        DatabaseProvider dp = provider("subtype", "thirdParty", "driver", "org.h2.Driver", "customUrl", "jdbc:h2:mem:custom",
                                       "parameters", "MODE=MySQL", "user", "sa", "password", "pw");
        try (Connection conn = dp.getConnection();
             ResultSet rs = conn.createStatement().executeQuery(
                 "SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'MODE'")) {
            rs.next();
            assertEquals("MySQL", rs.getString(1));
        }
    }

    @Test
    void credentialsGivenToGetConnection() throws SQLException {
        // User and password are removed from the provider and given to getConnection instead; H2
        // reports the user name in upper case, so "hr" comes back as "HR".
        DatabaseProvider dp = oracle("sid", "CREDS", "user", null, "password", null);
        try (Connection conn = dp.getConnection("hr", "secret")) {
            assertEquals("HR", conn.getMetaData().getUserName());
        }
        // Credentials passed to getConnection are not written back into the provider's properties.
        assertNull(dp.getProperty("user"));
        assertNull(dp.getProperty("password"));
    }

    @Test
    void registeredCreator() throws SQLException {
        DatabaseProvider dp = provider("subtype", "h2", "driver", "org.h2.Driver", "customUrl", "jdbc:h2:mem:reg",
                                       "user", "sa", "password", "pw");
        // Registering a creator makes the otherwise unknown subtype "h2" usable; registering null
        // under the same name removes it, so the subtype is rejected again.
        DatabaseProvider.registerConnectionCreator("h2", new CustomConnectionCreator());
        assertEquals(2, queryOne(dp.getConnection()));
        DatabaseProvider.registerConnectionCreator("h2", null);
        assertEquals(DBAdapterBundle.format("ERROR_INVALID_SUBTYPE", "h2"), message(dp::getConnection));
    }

    static String connectedUrl(DatabaseProvider dp) throws SQLException {
        try (Connection conn = dp.getConnection()) {
            return conn.getMetaData().getURL();
        }
    }

    @Test
    void namedProviderPrefersBoundDataSource() throws SQLException, NamingException {
        // Uses the simple-jndi in-memory context, shared so that every InitialContext sees the
        // same bindings.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        try {
            InitialContext ic = new InitialContext();
            for (String name : new String[] { "jdbc/hrDS", "java:comp/env/jdbc/salesDS" }) {
                JdbcDataSource ds = new JdbcDataSource();
                // Each data source URL is derived from its binding name, so the connected URL
                // shows which source served the connection; "jdbc/hrDS" becomes
                // "jdbc:h2:mem:jdbc_hrDS".
                ds.setURL("jdbc:h2:mem:" + name.replace('/', '_').replace(':', '_'));
                ic.bind(name, ds);
            }
            Properties props = provider("subtype", "thirdParty", "driver", "org.h2.Driver", "customUrl", "jdbc:h2:mem:own",
                                        "user", "sa", "password", "pw").getProperties();
            // Providers named "hr" and "sales" connect through the data sources bound at jdbc/hrDS
            // and java:comp/env/jdbc/salesDS, while "other" has no binding and uses its own
            // customUrl.
            assertEquals("jdbc:h2:mem:jdbc_hrDS", connectedUrl(new DatabaseProvider("hr", props)));
            assertEquals("jdbc:h2:mem:java_comp_env_jdbc_salesDS", connectedUrl(new DatabaseProvider("sales", props)));
            assertEquals("jdbc:h2:mem:own", connectedUrl(new DatabaseProvider("other", props)));
        } finally {
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            System.clearProperty("org.osjava.sj.jndi.shared");
        }
    }

    @Test
    void classLoaderFactoryLoadsDriver() throws SQLException {
        List<String> asked = new ArrayList<String>();
        List<String> loaded = new ArrayList<String>();
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                loaded.add(name);
                return super.loadClass(name, resolve);
            }
        };
        // The factory records every driver class it is asked about and always returns the counting
        // loader; it is reset to null in finally so other tests get the default loader choice.
        DatabaseProvider.setClassLoaderFactory(driverClass -> {
            asked.add(driverClass);
            return loader;
        });
        try {
            queryOne(oracle().getConnection());
        } finally {
            DatabaseProvider.setClassLoaderFactory(null);
        }
        // Exactly one request, for the Oracle driver class, and the returned loader was used to
        // load it.
        assertEquals(List.of(OracleConnectionCreator.ORACLE_DRIVER_CLASS), asked);
        assertTrue(loaded.contains(OracleConnectionCreator.ORACLE_DRIVER_CLASS));
    }

    @Test
    void connectionErrors() {
        assertEquals(DBAdapterBundle.format("ERROR_INVALID_SUBTYPE", "nosuch"),
                     message(provider("subtype", "nosuch")::getConnection));
        assertEquals(DBAdapterBundle.get("ERROR_MISSING_PASS"), message(oracle("password", null)::getConnection));
        assertEquals(DBAdapterBundle.get("ERROR_DRIVER_CLASS_NOT_FOUND"),
                     message(oracle("driver", "no.such.Driver")::getConnection));
        assertEquals(DBAdapterBundle.get("ERROR_INVALID_URL"),
                     message(oracle("customUrl", "jdbc:oracle:thin:nowhere")::getConnection));
        assertTrue(message(oracle("hostname", null)::getConnection).contains("'hostname'"));
        assertEquals(DBAdapterBundle.get("ERROR_SID_SERVICE_NAME"), message(oracle("sid", null)::getConnection));
        // Driver types are compared case-sensitively: "THIN" is rejected while "thin" works
        // elsewhere.
        assertEquals("Unrecognized Oracle JDBC driver type: THIN",
                     message(oracle("oraDriverType", "THIN")::getConnection));
    }

    @Test
    void oracleDriverProperties() {
        Properties jdbc = new Properties();
        Properties conn = new Properties();
        // Parameters are split on commas and trimmed around keys and values, so " a = 1,b=2"
        // yields a=1 and b=2.
        conn.setProperty("parameters", " a = 1,b=2");
        DatabaseProviderHelper.setProgramName("backend-test");
        try {
            new OracleConnectionCreator().setCustomProperties(conn, jdbc);
        } finally {
            DatabaseProviderHelper.setProgramName(null);
        }
        assertEquals("1", jdbc.getProperty("a"));
        assertEquals("2", jdbc.getProperty("b"));
        assertEquals("backend-test", jdbc.getProperty("v$session.program"));
        // The Oracle creator also adds a connect timeout of 300000 that was not in the parameters.
        assertEquals("300000", jdbc.getProperty("oracle.net.CONNECT_TIMEOUT"));

        // With the helper's program name cleared again, the jdbc.program system property supplies
        // v$session.program for the Lite creator, replacing the value the first call left in the
        // same jdbc properties.
        System.setProperty("jdbc.program", "from-system");
        try {
            new OracleLiteConnectionCreator().setCustomProperties(conn, jdbc);
        } finally {
            System.clearProperty("jdbc.program");
        }
        assertEquals("from-system", jdbc.getProperty("v$session.program"));
    }
}
