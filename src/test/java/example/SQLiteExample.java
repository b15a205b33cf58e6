/*
 * Runs as a command-line demonstration: the first argument is the SQLite database file path. It
 * builds a provider from properties alone, creates a table, inserts two rows and prints every row.
 * It then turns the provider into a JNDI Reference, rebuilds it through NamingManager and prints
 * whether the rebuilt provider equals the first one.
 */
package example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.CompositeName;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import oracle.jdeveloper.db.adapter.DatabaseProvider;

/**
 * Opens a SQLite database file through a DatabaseProvider, writes and reads two rows, then stores
 * the provider as a JNDI Reference and reads it back.
 */
public class SQLiteExample {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.setProperty(DatabaseProvider.SUBTYPE_CLASS_REFTYPE, "SQLite");
        // The SQLite subtype takes the file path through the parameters property; no user or
        // password is set, and args[0] must be present.
        props.setProperty(DatabaseProvider.PARAMETERS_CLASS_REFTYPE, args[0]);
        DatabaseProvider provider = new DatabaseProvider(props);

        // The connection is closed by try-with-resources before the reference is made, so the
        // round trip needs no open connection.
        try (Connection conn = provider.getConnection()) {
            try (Statement stmt = conn.createStatement()) {
                // IF NOT EXISTS lets the program run again on the same file, but each run adds two
                // more rows, so later runs print the earlier rows too.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fruit (name TEXT, amount INTEGER)");
            }
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO fruit VALUES (?, ?)")) {
                insert.setString(1, "apple");
                insert.setInt(2, 3);
                insert.executeUpdate();
                insert.setString(1, "pear");
                insert.setInt(2, 5);
                insert.executeUpdate();
            }
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT name, amount FROM fruit")) {
                while (rs.next()) {
                    System.out.println(rs.getString(1) + " " + rs.getInt(2));
                }
            }
        }

        Reference ref = provider.getReference();
        // NamingManager uses the factory named in the reference, and that factory names the
        // rebuilt provider after the last component of the given name, here "fruit".
        Object back = NamingManager.getObjectInstance(ref, new CompositeName("jdbc/fruit"), null, null);
        System.out.println("read back equal: " + provider.equals(back));
    }
}
