// Stand-in for the Oracle Lite JDBC driver and its server, which can't be had:
// jdbc:polite:<dsn> goes on to the in-memory H2 database <dsn>, jdbc:polite4@host:port:sid to the
// H2 TCP server at host and port, database mem:<sid>, in Oracle mode.
package oracle.lite.poljdbc;

import standin.HandOnDriver;

public class POLJDBCDriver extends HandOnDriver {

    public POLJDBCDriver() {
        super("Oracle",
              "jdbc:polite:(?<db>[\\w.]+)",
              "jdbc:polite4@(?<host>[^:/]+):(?<port>\\d+):(?<db>[\\w.]+)");
    }
}
