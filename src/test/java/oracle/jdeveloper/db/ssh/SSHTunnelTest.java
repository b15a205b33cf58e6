/*
 * Tests SSH tunnelling of Oracle connections through the SSHTunnelManager instance. Each test gets
 * a new H2 TCP server and a LocalTunnelManager, and both are removed afterwards. The tests check
 * that the connection goes to the tunnel's local port rather than the server port, that closing
 * the connection or a failed connect closes the tunnel, and that the provider's properties stay
 * unchanged. They also check how getLocalConnectionURL and parseAddressSyntax rewrite or reject
 * URLs, and which providers refuse a tunnel.
 */
package oracle.jdeveloper.db.ssh;

import static oracle.jdeveloper.db.adapter.ConnectionTest.message;
import static oracle.jdeveloper.db.adapter.ConnectionTest.provider;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdeveloper.db.adapter.DatabaseProvider;
import oracle.jdevimpl.db.resource.DBAdapterBundle;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.LocalTunnelManager;

class SSHTunnelTest {
    Server m_server;

    @BeforeEach
    void start() throws SQLException {
        m_server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        SSHTunnelManager.setInstance(new LocalTunnelManager());
    }

    @AfterEach
    void stop() {
        // Clearing the static manager keeps this test's tunnels from reaching tests that expect no
        // manager.
        SSHTunnelManager.setInstance(null);
        m_server.stop();
    }

    DatabaseProvider oracle(String driverType) {
        return provider("subtype", "oraJDBC", "oraDriverType", driverType, "hostname", "localhost",
                        "port", String.valueOf(m_server.getPort()), "sid", "TUNNEL", "user", "sa",
                        "password", "pw", SSHTunnelConfiguration.SSH_ENABLED, "true");
    }

    void connectsThroughTunnel(DatabaseProvider dp) throws Exception {
        Properties before = dp.getProperties();
        Connection conn = dp.getConnection();
        // The regex takes the digits between the last colon followed by digits and a slash, so a
        // URL ending ":4000/db" gives 4000.
        int localPort = Integer.parseInt(conn.getMetaData().getURL().replaceAll(".*:(\\d+)/.*", "$1"));
        // A port different from the server's shows that the driver connected through the tunnel.
        assertNotEquals(m_server.getPort(), localPort);
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT 1 + 1")) {
            // The statement reports the very connection object that getConnection returned.
            assertSame(conn, stmt.getConnection());
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
        conn.close();
        // Once the connection is closed, the local port refuses connections, so closing the
        // connection also closed the tunnel.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", localPort).close());
        // The URL rewrite for the tunnel is not stored in the provider's properties.
        assertEquals(before, dp.getProperties());
    }

    @Test
    void thinThroughTunnel() throws Exception {
        connectsThroughTunnel(oracle("thin"));
    }

    @Test
    void oci8ThroughTunnel() throws Exception {
        connectsThroughTunnel(oracle("oci8"));
    }

    @Test
    void failedConnectDisconnectsTunnel() {
        SSHTunnel[] opened = new SSHTunnel[1];
        SSHTunnelManager.setInstance(new LocalTunnelManager() {
            @Override
            public SSHTunnel openTunnel(DatabaseProvider provider) throws SQLException {
                // Keeps the opened tunnel so the test can probe its local port after the connect
                // fails.
                return opened[0] = super.openTunnel(provider);
            }
        });
        DatabaseProvider dp = oracle("thin");
        dp.setProperty("password", null);
        assertEquals(DBAdapterBundle.get("ERROR_MISSING_PASS"), message(dp::getConnection));
        // The missing password fails only after the tunnel is opened, and the tunnel is closed
        // again anyway.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", opened[0].getLocalPort()).close());
    }

    @Test
    void configurationRules() throws SQLException {
        // A fixed local port of 4000 makes the rewritten URLs predictable; getLocalConnectionURL
        // is inherited unchanged.
        SSHTunnel tunnel = new SSHTunnel() {
            @Override
            public int getLocalPort() {
                return 4000;
            }

            @Override
            public void disconnect() {
            }
        };
        // In each URL form, the remote host becomes localhost and the port becomes 4000, while the
        // SID, service or CONNECT_DATA part is kept.
        assertEquals("jdbc:oracle:thin:@localhost:4000:TUNNEL",
                     tunnel.getLocalConnectionURL(providerWithUrl("jdbc:oracle:thin:@db1:1521:TUNNEL")));
        assertEquals("jdbc:oracle:thin:@//localhost:4000/svc",
                     tunnel.getLocalConnectionURL(providerWithUrl("jdbc:oracle:thin:@//db1.example.com:1521/svc")));
        assertEquals("jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=4000))(CONNECT_DATA=(SID=X)))",
                     tunnel.getLocalConnectionURL(providerWithUrl(
                         "jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SID=X)))")));
        // In address syntax, only the values are swapped; the order and spacing of PORT and HOST
        // stay as written.
        assertEquals("@(ADDRESS=(PORT = 4000)(HOST = localhost))",
                     SSHTunnelConfiguration.parseAddressSyntax("@(ADDRESS=(PORT = 1521)(HOST = db1))")
                         .getLocalConnectionURL(tunnel));

        // A descriptor with two HOST or two PORT entries cannot map to a single tunnel, so each
        // case is rejected with its own message.
        assertEquals(DBAdapterBundle.get("SSH_HOST_MULTIPLE"),
                     message(() -> SSHTunnelConfiguration.parseAddressSyntax("(HOST=a)(PORT=1)(HOST=b)")));
        assertEquals(DBAdapterBundle.get("SSH_PORT_MULTIPLE"),
                     message(() -> SSHTunnelConfiguration.parseAddressSyntax("(HOST=a)(PORT=1)(PORT=2)")));
        assertEquals(DBAdapterBundle.get("SSH_PORT_MISSING"),
                     message(() -> SSHTunnelConfiguration.parseAddressSyntax("(HOST=a)")));
        assertEquals(DBAdapterBundle.get("SSH_HOST_MISSING"),
                     message(() -> SSHTunnelConfiguration.parseAddressSyntax("(PORT=1)")));
        assertEquals(DBAdapterBundle.get("SSH_INVALID_PORT"),
                     message(() -> SSHTunnelConfiguration.parseAddressSyntax("(HOST=a)(PORT=x)")));

        DatabaseProvider mysql = oracle("thin");
        // The same SSH-enabled properties under the MYSQL subtype are rejected, because that
        // subtype does not support tunnels.
        mysql.setProperty("subtype", "MYSQL");
        assertEquals(DBAdapterBundle.get("SSH_NOT_SUPPORTED"), message(mysql::getConnection));
        // With no manager registered, an SSH-enabled Oracle provider fails with SSH_NO_MANAGER.
        SSHTunnelManager.setInstance(null);
        assertEquals(DBAdapterBundle.get("SSH_NO_MANAGER"), message(oracle("thin")::getConnection));
    }

    static DatabaseProvider providerWithUrl(String url) {
        return provider("subtype", "oraJDBC", "customUrl", url);
    }
}
