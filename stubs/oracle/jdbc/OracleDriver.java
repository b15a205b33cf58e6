// Stand-in for the Oracle JDBC driver and its server, which can't be had: the thin and oci8 URL
// forms that OracleConnectionCreator builds go on to an H2 TCP server at their host and port,
// database mem:<sid or service name>, in Oracle mode.
package oracle.jdbc;

import standin.HandOnDriver;

public class OracleDriver extends HandOnDriver {

    public OracleDriver() {
        super("Oracle",
              "jdbc:oracle:thin:@(?<host>[^:/()]+):(?<port>\\d+):(?<db>[\\w.]+)",
              "jdbc:oracle:thin:@//(?<host>[^:/()]+):(?<port>\\d+)/(?<db>[\\w.]+)",
              "jdbc:oracle:oci8:@\\(DESCRIPTION=.*\\(HOST=(?<host>[^)]+)\\).*\\(PORT=(?<port>\\d+)\\)" +
              ".*\\((?:SID|SERVICE_NAME)=(?<db>[\\w.]+)\\).*");
    }
}
