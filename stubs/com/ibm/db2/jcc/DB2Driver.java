// Stand-in for the DB2 JDBC driver and its server, which can't be had: jdbc:db2://host[:port]/db
// goes on to the H2 TCP server at host and port, database mem:<db>, in DB2 mode.
package com.ibm.db2.jcc;

import standin.HandOnDriver;

public class DB2Driver extends HandOnDriver {

    public DB2Driver() {
        super("DB2", "jdbc:db2://(?<host>[^:/]+)(?::(?<port>\\d+))?/(?<db>[\\w.]+)");
    }
}
