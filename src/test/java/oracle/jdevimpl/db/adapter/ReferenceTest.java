/*
 * Tests how a DatabaseProvider is stored as a JNDI Reference and rebuilt by
 * DatabaseProviderFactory1212 through NamingManager. It covers a password kept as a SecureRefAddr,
 * a password encrypted by a worker that the factory decrypts only when a default worker is
 * registered, and a password left out when SavePassword is false, which the registered
 * PasswordPrompter caches and supplies later. The static worker and prompter are always cleared in
 * finally.
 */
package oracle.jdevimpl.db.adapter;

import static oracle.jdeveloper.db.adapter.ConnectionTest.provider;
import static oracle.jdeveloper.db.adapter.ConnectionTest.with;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.CompositeName;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import oracle.adf.share.jndi.SecureRefAddr;
import oracle.jdeveloper.db.adapter.ConnectionCreator;
import oracle.jdeveloper.db.adapter.DatabaseProvider;
import oracle.jdevimpl.db.resource.DBAdapterBundle;

import org.junit.jupiter.api.Test;

class ReferenceTest {

    static DatabaseProvider h2Provider(String db, String... more) {
        return with(provider("subtype", "thirdParty", "driver", "org.h2.Driver", "customUrl", "jdbc:h2:mem:" + db,
                             "user", "sa", "password", "pw"), more);
    }

    /**
     * The factory names the rebuilt provider after the last component of the name, so
     * "java:comp/env/jdbc/prompted" gives "prompted".
     */
    static Object readBack(Reference ref, String name) throws Exception {
        return NamingManager.getObjectInstance(ref, new CompositeName(name), null, null);
    }

    @Test
    void referenceWithoutWorker() throws Exception {
        DatabaseProvider dp = h2Provider("ref", "INTERNAL_STRINGS_TO_FILE", "/tmp/strings");
        Reference ref = dp.getReference();
        assertEquals(DatabaseProvider.class.getName(), ref.getClassName());
        assertEquals(DatabaseProviderFactory1212.class.getName(), ref.getFactoryClassName());
        assertInstanceOf(StringRefAddr.class, ref.get("user"));
        // The password is stored as a SecureRefAddr holding a char array, while other values are
        // plain strings.
        assertInstanceOf(SecureRefAddr.class, ref.get("password"));
        assertArrayEquals("pw".toCharArray(), (char[])ref.get("password").getContent());
        // INTERNAL_STRINGS_TO_FILE is not written to the reference, so the test removes it from
        // the original before comparing it with the rebuilt provider.
        assertNull(ref.get("INTERNAL_STRINGS_TO_FILE"));

        dp.setProperty("INTERNAL_STRINGS_TO_FILE", null);
        assertEquals(dp, readBack(ref, "jdbc/ref"));
    }

    @Test
    void referenceWithLegacyWorker() throws Exception {
        ReferenceWorkerWrapper worker = ReferenceWorkerWrapper.wrap(LegacyWorker.createLegacyWorker());
        DatabaseProvider dp = h2Provider("worker");
        dp.setReferenceWorker(worker);
        Reference ref = dp.getReference();
        Object encrypted = ref.get("password").getContent();
        // With a worker, the stored password is no longer the plain text.
        assertNotEquals("pw", encrypted);

        // The factory decrypts a password only when a default worker is registered; without one,
        // the encrypted text would be kept as is.
        DatabaseProviderHelper.setDefaultWorker(worker);
        try {
            DatabaseProvider back = (DatabaseProvider)readBack(ref, "worker");
            assertEquals("pw", back.getProperty("password"));
            // The rebuilt provider's reference carries the same encrypted text as the first one.
            assertEquals(encrypted, back.getReference().get("password").getContent());
        } finally {
            DatabaseProviderHelper.setDefaultWorker(null);
        }
    }

    /**
     * Remembers the password that a reference leaves out and adds it again when prompted.
     */
    static class Prompter implements DatabaseProviderHelper.PasswordPrompter {
        Properties cached;
        String promptedName;
        Connection given;
        Properties disconnected;

        @Override
        public void cache(Properties props) {
            // Keeps a copy of the properties as they were at caching time, including the password
            // that the reference leaves out.
            cached = (Properties)props.clone();
        }

        @Override
        public Connection promptForPassword(Properties props, String name,
                                            ConnectionCreator creator) throws SQLException {
            promptedName = name;
            Properties withPassword = (Properties)props.clone();
            // Puts the cached password back into a copy of the properties and lets the creator
            // open the connection with it.
            withPassword.setProperty("password", cached.getProperty("password"));
            given = creator.getConnection(withPassword);
            return given;
        }

        @Override
        public void disconnect(Properties props) {
            disconnected = props;
        }
    }

    @Test
    void unsavedPasswordIsPrompted() throws Exception {
        Reference ref = null;
        DatabaseProvider back = null;
        Prompter pp = new Prompter();
        DatabaseProviderHelper.setPasswordPrompter(pp);
        try {
            ref = h2Provider("prompt", "SavePassword", "false").getReference();
            // The reference leaves the password out, but getReference handed it to the prompter's
            // cache.
            assertNull(ref.get("password"));
            assertEquals("pw", pp.cached.getProperty("password"));

            back = (DatabaseProvider)readBack(ref, "java:comp/env/jdbc/prompted");
            // The rebuilt provider knows it must prompt, so getConnection goes through the
            // prompter.
            assertTrue(back.shouldPromptForCredentials());
            try (Connection conn = back.getConnection()) {
                // getConnection returns exactly the connection the prompter opened, and the
                // prompter was given the name taken from the last name component.
                assertSame(pp.given, conn);
                assertEquals("prompted", pp.promptedName);
            }
            back.disconnect();
            // disconnect passes the provider's properties to the prompter.
            assertEquals(back.getProperties(), pp.disconnected);
        } finally {
            DatabaseProviderHelper.setPasswordPrompter(null);
        }
        // With the prompter removed, the same provider has no password and fails with
        // ERROR_MISSING_PASS.
        assertEquals(DBAdapterBundle.get("ERROR_MISSING_PASS"),
                     assertThrows(SQLException.class, back::getConnection).getMessage());
    }
}
