// Stand-in for the JDBC-ODBC bridge driver and its data sources, which can't be had:
// jdbc:odbc:<dsn> goes on to the in-memory H2 database <dsn>.
package sun.jdbc.odbc;

import standin.HandOnDriver;

public class JdbcOdbcDriver extends HandOnDriver {

    public JdbcOdbcDriver() {
        super(null, "jdbc:odbc:(?<db>[\\w.]+)");
    }
}
