// Stand-in for the SQL Server JDBC driver and its server, which can't be had:
// jdbc:sqlserver://host[\instance][:port][;databaseName=db] goes on to the H2 TCP server at host
// and port, database mem:<db>, in MSSQLServer mode.
package com.microsoft.sqlserver.jdbc;

import standin.HandOnDriver;

public class SQLServerDriver extends HandOnDriver {

    public SQLServerDriver() {
        super("MSSQLServer",
              "jdbc:sqlserver://(?<host>[^\\\\:;]+)(?:\\\\[^:;]+)?(?::(?<port>\\d+))?(?:;databaseName=(?<db>[\\w.]+))?");
    }
}
