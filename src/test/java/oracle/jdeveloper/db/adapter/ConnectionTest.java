package oracle.jdeveloper.db.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdevimpl.db.adapter.DatabaseProviderHelper;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionTest {
    static Server s_server;

    @BeforeAll
    static void startServer() throws SQLException {
        s_server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
    }

    @AfterAll
    static void stopServer() {
        s_server.stop();
    }

    static DatabaseProvider provider(String... keysAndValues) {
        Properties props = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new DatabaseProvider(props);
    }

    static DatabaseProvider oracle(String... more) {
        DatabaseProvider dp = provider("subtype", "oraJDBC", "oraDriverType", "thin", "hostname", "localhost",
                                       "port", String.valueOf(s_server.getPort()), "sid", "ORCL",
                                       "user", "scott", "password", "tiger");
        for (int i = 0; i < more.length; i += 2) {
            dp.setProperty(more[i], more[i + 1]);
        }
        return dp;
    }

    static int queryOne(Connection conn) throws SQLException {
        try (conn; ResultSet rs = conn.createStatement().executeQuery("SELECT 1 + 1 FROM DUAL")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void oracleThinSidReachesServer() throws SQLException {
        assertEquals(2, queryOne(oracle().getConnection()));
    }

    @Test
    void oracleDriverProperties() {
        Properties jdbc = new Properties();
        Properties conn = new Properties();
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
        assertEquals("300000", jdbc.getProperty("oracle.net.CONNECT_TIMEOUT"));

        System.setProperty("jdbc.program", "from-system");
        try {
            new OracleLiteConnectionCreator().setCustomProperties(conn, jdbc);
        } finally {
            System.clearProperty("jdbc.program");
        }
        assertEquals("from-system", jdbc.getProperty("v$session.program"));
    }
}
