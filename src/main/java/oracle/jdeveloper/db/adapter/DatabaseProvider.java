package oracle.jdeveloper.db.adapter;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import oracle.adf.share.jndi.SecureRefAddr;
import oracle.jdeveloper.db.ssh.SSHTunnel;
import oracle.jdeveloper.db.ssh.SSHTunnelConfiguration;
import oracle.jdeveloper.db.ssh.SSHTunnelException;
import oracle.jdeveloper.db.ssh.SSHTunnelManager;
import oracle.jdevimpl.db.adapter.DatabaseProviderFactory1212;
import oracle.jdevimpl.db.adapter.DatabaseProviderHelper;
import oracle.jdevimpl.db.adapter.ReferenceWorkerWrapper;
import oracle.jdevimpl.db.resource.DBAdapterBundle;

/**
 DatabaseProvider references contain the information needed to connect to a database.
 */
public class DatabaseProvider implements Referenceable, DataSource {

    public static final String PASSWORD_CLASS_REFTYPE = "password";

    /**
     * Keys are matched exactly, case included, against the subtype property. An unknown subtype
     * finds no creator.
     */
    private static Map<String, ConnectionCreator> s_creators =
        new HashMap<String, ConnectionCreator>();

    static {
        s_creators.put(OracleConnectionCreator.SUBTYPE_ORA_JDBC, new OracleConnectionCreator());
        s_creators.put(OracleLiteConnectionCreator.SUBTYPE_OLITE, new OracleLiteConnectionCreator());
        s_creators.put("thirdParty", new CustomConnectionCreator());
        s_creators.put(ODBCConnectionCreator.SUBTYPE_ODBC_BRIDGE, new ODBCConnectionCreator());
        s_creators.put(MySQLConnectionCreator.SUBTYPE_MYSQL, new MySQLConnectionCreator());
        s_creators.put(DB2ConnectionCreator.SUBTYPE_DB2, new DB2ConnectionCreator());
        s_creators.put(SQLServerConnectionCreator.SUBTYPE_SQLSERVER, new SQLServerConnectionCreator());
        s_creators.put(SQLiteConnectionCreator.SUBTYPE_SQLITE, new SQLiteConnectionCreator());
    }
    static final Class PROVIDER_CLASS = DatabaseProvider.class;
    static final String PROVIDER_CLASSNAME = PROVIDER_CLASS.getName();
    public static final String SUBTYPE_CLASS_REFTYPE = "subtype";
    public static final String CUSTOM_URL_CLASS_REFTYPE = "customUrl";
    public static final String DRIVER_CLASS_REFTYPE = "driver";
    public static final String USERNAME_CLASS_REFTYPE = "user";
    public static final String ROLE_CLASS_REFTYPE = "role";
    public static final String HOSTNAME_CLASS_REFTYPE = "hostname";
    public static final String PORT_CLASS_REFTYPE = "port";
    public static final String SID_CLASS_REFTYPE = "sid";
    public static final String DSN_CLASS_REFTYPE = "dataSourceName";
    @Deprecated
    public static final String INSTANCE_CLASS_REFTYPE = "instanceName";
    public static final String PARAMETERS_CLASS_REFTYPE = "parameters";
    public static final String SERVICENAME_CLASS_REFTYPE = "serviceName";
    /**
     * Parsed with Boolean.valueOf. When the key is present, any value other than "true" in any
     * case means the password is not saved.
     */
    public static final String SAVE_PASSWORD_CLASS_REFTYPE = "SavePassword";
    @Deprecated
    public static final String DEPLOY_PASSWORD_CLASS_REFTYPE = "DeployPassword";
    @Deprecated
    public static final String ALL_SCHEMAS_REFTYPE = "allSchemas";
    /**
     Optional factory consulted first when choosing the class loader for a driver class.
     */
    private static DatabaseProviderClassLoaderFactory s_clFactory;
    /**
     * This holds the Properties object given to the constructor, not a copy, so the caller's later
     * changes show up here.
     */
    private Properties m_properties;
    private String m_name;
    /**
     * Transient and only stored and returned by the DataSource accessors.
     */
    private transient PrintWriter m_pw;
    private transient int m_timeout;
    /**
     If set, then this worker will be used to encrypt any sensitive information (the password). Otherwise, the
     default worker is used, if any.
     */
    private ReferenceWorkerWrapper m_worker;

    /**
     build an empty DatabaseProvider
     */
    public DatabaseProvider() {
        this(null, null);
    }

    public DatabaseProvider(final Properties props) {
        this(null, props);
    }

    /**
     build a DatabaseProvider with a name so that a custom JNDI entry can be looked up by that name. If no props
     are set, an empty property set is used.
     */
    public DatabaseProvider(final String name, final Properties props) {
        m_name = name;
        // Keeps the caller's object as is.
        m_properties = (props == null) ? new Properties() : props;
    }

    /**
     Sets the specified worker on this reference.
     @param worker the worker used to encrypt sensitive properties.
     */
    public void setReferenceWorker(ReferenceWorkerWrapper worker) {
        m_worker = worker;
    }

    /**
     Returns the JNDI representation of the database reference.
     */
    @Override
    public Reference getReference() {
        // The creator decides which properties get encrypted; fall back to the Oracle creator
        // when the subtype is unknown.
        ConnectionCreator cc = null;

        try {
            // An unknown subtype falls back to the Oracle creator, so the password is still
            // treated as secret.
            cc = getCreator(this);
        } catch (SQLException sqe) {
            cc = new OracleConnectionCreator();
        }
        // The worker is chosen in this order: this provider's own, then the helper's default, then
        // none. The factory named in the reference follows the worker; with no worker it is
        // DatabaseProviderFactory1212.
        ReferenceWorkerWrapper encryptionWorker = (m_worker == null) ?
                                           DatabaseProviderHelper.getDefaultWorker() : m_worker;
        Class<? extends ObjectFactory> factoryClass =
            (encryptionWorker == null) ? DatabaseProviderFactory1212.class :
            encryptionWorker.getFactoryClass();
        Reference ref = new Reference(PROVIDER_CLASSNAME, factoryClass.getName(), null);
        Enumeration keys = m_properties.keys();
        while (keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            // getProperty returns null for a non-String value. Such entries are logged and left
            // out of the reference.
            String value = getProperty(name);
            if (value == null) {
                // A value that is not a String is reported and skipped.
                Object actual = m_properties.get(name);
                if (actual != null) {
                    getLogger().log(Level.WARNING,
                                    "Invalid property in connection for key: " + name);
                }
                continue;
            }
            if (cc.shouldEncrypt(name)) {
                // An unsaved password is left out of the reference. The whole property set goes to
                // the prompter's cache instead.
                String savePass = getProperty(SAVE_PASSWORD_CLASS_REFTYPE);
                if ((savePass != null) && (!Boolean.valueOf(savePass))) {
                    // The password is not saved in the reference; hand it to the prompter's cache instead.
                    if (value != null) {
                        DatabaseProviderHelper.PasswordPrompter pp =
                            DatabaseProviderHelper.getPasswordPrompter();

                        if (pp != null) {
                            pp.cache(m_properties);
                        }
                    }
                    continue;
                }
                // The password is passed as char[] either to SecureRefAddr or to the worker.
                char[] pwd = value.toCharArray();
                RefAddr addr;
                if (encryptionWorker == null) {
                    addr = new SecureRefAddr(name, pwd);
                } else {
                    // The connection name is passed along for use during encryption.
                    addr = encryptionWorker.encrypt(name, pwd, m_name);
                }
                ref.add(addr);
            } else
            // The internal strings-to-file property is never stored in the reference.
            if (!name.equals("INTERNAL_STRINGS_TO_FILE")) {
                ref.add(new StringRefAddr(name, value));
            }
        }
        return ref;
    }

    /**
     Returns a JDBC connection to the database represented by this reference.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(m_properties);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Works on a clone so the given credentials never change this provider. Properties rejects
        // null values, so a null username or password throws NullPointerException.
        Properties props = (Properties)m_properties.clone();
        props.setProperty(USERNAME_CLASS_REFTYPE, username);
        props.setProperty(PASSWORD_CLASS_REFTYPE, password);
        return getConnection(props);
    }

    private Connection getConnection(Properties props) throws SQLException {
        // A named provider first looks up "jdbc/<name>DS" and then "java:comp/env/jdbc/<name>DS",
        // for example "hr" gives "jdbc/hrDS". A DataSource found there is used through its own
        // getConnection(), so props are not applied.
        if ((m_name != null) && (m_name.length() > 0)) {
            Object obj = null;
            try {
                InitialContext ic = new InitialContext();
                try {
                    obj = ic.lookup("jdbc/" + m_name + "DS");
                } catch (NameNotFoundException nnfe) {
                }
                if (obj == null) {
                    try {
                        obj = ic.lookup("java:comp/env/jdbc/" + m_name + "DS");
                    } catch (NameNotFoundException nnfe) {
                    }
                }
            } catch (Exception e) {
                // Any JNDI failure falls back to the connection creator.
            }
            if (obj instanceof DataSource) {
                return ((DataSource)obj).getConnection();
            }
        }
        ConnectionCreator creator = getCreator(this);
        // Through a tunnel, the creator connects to its local end, set as the custom URL on a copy
        // of the properties, and the caller gets a connection whose close disconnects the tunnel.
        SSHTunnel tunnel = null;
        if (SSHTunnelConfiguration.requiresTunnel(this)) {
            SSHTunnelManager manager = SSHTunnelManager.getInstance();
            if (manager == null) {
                throw new SSHTunnelException(DBAdapterBundle.get("SSH_NO_MANAGER"));
            }
            tunnel = manager.openTunnel(this);
            props = (Properties)props.clone();
            props.setProperty(CUSTOM_URL_CLASS_REFTYPE, tunnel.getLocalConnectionURL(this));
        }
        // The prompter returns the connection itself. Without a prompter the creator is called
        // with no password and throws the missing-password error. A failed connect disconnects
        // the tunnel.
        try {
            if (creator.shouldPromptForPassword(props)) {
                /**
                 prompt for the password
                 */
                DatabaseProviderHelper.PasswordPrompter pp =
                    DatabaseProviderHelper.getPasswordPrompter();
                if (pp != null) {
                    return wrapConnection(tunnel, pp.promptForPassword(props, m_name, creator));
                }
            }
            return wrapConnection(tunnel, creator.getConnection(props));
        } catch (SQLException | RuntimeException e) {
            if (tunnel != null) {
                tunnel.disconnect();
            }
            throw e;
        }
    }

    private static Connection wrapConnection(SSHTunnel tunnel, Connection conn) throws SQLException {
        return (tunnel == null) ? conn : tunnel.wrapConnection(conn);
    }

    /**
     Returns <tt>true</tt> if connection creator will need to prompt for credentials for this connection.

     @return <tt>true</tt> if connection will prompt for credentials to connect to the database.
     */
    public boolean shouldPromptForCredentials() {
        // Uses getCreatorImpl, so an unknown subtype returns false instead of throwing.
        ConnectionCreator creator = getCreatorImpl(this);
        return (creator != null) && (creator.shouldPromptForPassword(getProperties()));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return m_pw;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        m_pw = out;
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return m_timeout;
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        m_timeout = seconds;
    }

    /**
     Returns false rather than throwing an SQLException; this class wraps nothing.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    /**
     Return <tt>null</tt> rather than throw SQLEx. The DS does not wrap anything.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    /**
     Returns the adapter's logger.
     @return {@link Logger}.
     */
    @Override
    public Logger getParentLogger() {
        return getLogger();
    }

    /**
     returns the property that corresponds to passed in key.
     @param name the property key.
     @return the property value, or <tt>null</tt>.
     */
    public String getProperty(final String name) {
        return m_properties.getProperty(name);
    }

    /**
     returns a copy of the properties.
     @return a copy of the properties.
     */
    public Properties getProperties() {
        // Changes to the returned copy do not affect this provider.
        return (Properties)m_properties.clone();
    }

    /**
     Sets a new value for a given DatabaseProvider attribute.  You can use this method to change attributes
     like the username or password. For
     example:<code>myProvider.setProperty(DatabaseProvider.USERNAME_CLASS_REFTYPE, "NEWUSER");</code>
     <p>Do not assume that the properties of DatabaseProvider
     are set to defaults.  You should assume that the properties are unknown.  You should always use
     <code>setProperty</code> to initialize all of the properties that you plan to use.</p>
     <p>Pass a <code>null</code> value to remove the current mapping for the specified attribute.
     For example: <code>myProvider.setProperty(DatabaseProvider.PASSWORD_CLASS_REFTYPE, null);</code></p>
     @param name the key of the property for an attribute that you
     want to modify. If you don't know this key use the constants defined in this class.
     @param value the value for the property, or <code>null</code> to
     remove the property.
     @see #getProperty
     */
    public void setProperty(final String name, final String value) {
        // Null removes the key, because Properties cannot hold null values.
        if (value == null) {
            m_properties.remove(name);
        } else {
            m_properties.setProperty(name, value);
        }
    }

    /**
     Disconnects the database provider by telling the password prompter, if any, to disconnect its
     properties.
     */
    public void disconnect() {
        DatabaseProviderHelper.PasswordPrompter pp = DatabaseProviderHelper.getPasswordPrompter();
        if (pp != null) {
            pp.disconnect(m_properties);
        }
    }

    /**
     calculates the hash code of the properties.
     @return the hash code of the properties.
     @see Object#hashCode
     */
    @Override
    public int hashCode() {
        // Hash and equality depend only on the properties, not the name or the worker. Changing a
        // property changes the hash code, so don't modify a provider while it is a hash key.
        return m_properties.hashCode();
    }

    /**
     compares the object that is being passed in to the DatabaseProvider properties (not the JNDI attributes).
     @param obj the object to compare to this.
     @return result of comparison.
     */
    @Override
    public boolean equals(final Object obj) {
        return ((obj instanceof DatabaseProvider) && (equalsImpl((DatabaseProvider)obj)));
    }

    /**
     compares the object that is being passed in to the DatabaseProvider properties (not the JNDI attributes).
     @param prov the {@link DatabaseProvider} to compare to this.
     @return result of comparison.
     */
    private boolean equalsImpl(DatabaseProvider prov) {
        return areEqual(m_properties, prov.m_properties);
    }

    /**
     Return the Connection URL for the current connection.
     @return the connection URL.
     @throws SQLException if the subtype is invalid
     */
    public String getConnectionURL() throws SQLException {
        return getCreator(this).getConnectionURL(m_properties);
    }

    /**
     Return the driver class name for the current connection.
     @return the driver class name.
     @throws SQLException if the subtype is invalid
     */
    public String getDriverClassName() throws SQLException {
        return getCreator(this).getDriverClassName(m_properties);
    }

    /**
     Returns the String-valued properties as JNDI attributes.
     @return the attributes.
     */
    public Attributes getAttributes() {
        // Values that are not Strings are skipped.
        Attributes attrs = new BasicAttributes();
        Enumeration keys = m_properties.keys();
        while (keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            String value = getProperty(name);
            if (value != null) {
                attrs.put(new BasicAttribute(name, value));
            }
        }
        return attrs;
    }

    /**
     Allows {@link ConnectionCreator}s to request the proper ClassLoader for use when loading classes. This
     method is deprecated because it simply delegates to {@link
     #getClassLoader(String, ClassLoader)} by passing in
     a null ClassLoader. Always use {@link #getClassLoader(String, ClassLoader)}.
     @param driverClass The name of the driver class that is needed.
     @return a ClassLoader that knows how to load the given driver properly.
     */
    @Deprecated
    static ClassLoader getClassLoader(final String driverClass) {
        return getClassLoader(driverClass, null);
    }

    /**
     Allows {@link ConnectionCreator}s to request the proper ClassLoader for use when loading classes. The
     ClassLoader returned is a best-effort at properly loading the ClassLoader. In order of preference, the
     ClassLoader will be selected as follows:
     <ol>
     <li>DatabaseProviderClassLoaderFactory.getClassLoader(String), if available</li>
     <li>Thread.currentThread().getContextClassLoader()</li>
     <li>The provided fallBackClassLoader value (if non-null) supplied by the calling context.</li>
     <li>The ClassLoader that loaded this class</li>
     <li>The ClassLoader returned by ClassLoader.getSystemClassLoader()</li>
     </ol>
     It is possible that null is returned. The normal calling context of this method
     is from within a {@link ConnectionCreator}.
     @param driverClass The name of the driver class that is needed.
     @param fallBackClassLoader the class loader of the calling creator, may be null.
     @return a ClassLoader that knows how to load the given driver properly, or null if one cannot be found in
     this JVM
     */
    static ClassLoader getClassLoader(final String driverClass,
                                      final ClassLoader fallBackClassLoader) {
        ClassLoader cl = null;
        if (s_clFactory != null) {
            cl = s_clFactory.getClassLoader(driverClass);
        }
        if (cl == null) {
            cl = tryLoad(Thread.currentThread().getContextClassLoader(), driverClass);
        }
        if ((cl == null) && (fallBackClassLoader != null)) {
            cl = tryLoad(fallBackClassLoader, driverClass);
        }
        ClassLoader ourClassLoader = PROVIDER_CLASS.getClassLoader();
        // Our own loader is skipped when it is the fallback loader, which was already tried.
        if ((cl == null) && (fallBackClassLoader != ourClassLoader)) {
            cl = tryLoad(ourClassLoader, driverClass);
        }
        if (cl == null) {
            cl = tryLoad(ClassLoader.getSystemClassLoader(), driverClass);
            // cl may still be null here, but now we actually failed.
        }
        return cl;
    }

    /**
     Tries to load the given class name using the given ClassLoader returning the ClassLoader if successful or
     <code>null</code> if not.
     */
    private static ClassLoader tryLoad(ClassLoader l,
                                       String name) {
        // A null loader, such as a missing context loader, is skipped.
        if (l == null) {
            return null;
        }
        try {
            // Only ClassNotFoundException is absorbed. Other errors, such as LinkageError,
            // propagate to the caller.
            l.loadClass(name);
            return l;
        } catch (ClassNotFoundException ex) {
            // no-op
        }
        return null;
    }

    /**
     Sets a factory that can select a specific classloader when
     {@link #getClassLoader(String, ClassLoader)} is called.
     @param factory the class loader factory, or <tt>null</tt>.
     */
    public static void setClassLoaderFactory(final DatabaseProviderClassLoaderFactory factory) {
        // This is static and affects every provider. Null clears it.
        s_clFactory = factory;
    }

    private static boolean areEqual(final Object o1, final Object o2) {
        if (o1 == o2) {
            return true;
        }
        if ((o1 == null) || (o2 == null)) {
            return false;
        }
        return o1.equals(o2);
    }

    public static ConnectionCreator getCreator(DatabaseProvider dp) throws SQLException {
        ConnectionCreator retval = getCreatorImpl(dp);
        if (retval == null) {
            // The message includes the subtype value, which may be null.
            throw new SQLException(DBAdapterBundle.format("ERROR_INVALID_SUBTYPE",
                                                          dp.getProperty(SUBTYPE_CLASS_REFTYPE)));
        }
        return retval;
    }

    private static ConnectionCreator getCreatorImpl(DatabaseProvider dp) {
        String subtype = dp.getProperty(SUBTYPE_CLASS_REFTYPE);
        return s_creators.get(subtype);
    }

    /**
     Enables extensions to register their own connection creator for a subtype. Passing a <tt>null</tt>
     creator removes the registration.
     */
    public static synchronized void registerConnectionCreator(final String subtype,
                                                              final ConnectionCreator creator) {
        if (s_creators.containsKey(subtype)) {
            // The remove inside the message is what takes out the old creator. Arguments are
            // evaluated whether or not FINE is logged, so don't move this behind a level check.
            getLogger().log(Level.FINE,
                            "DB Adapter warning: Replacing connection creator " +
                            s_creators.remove(subtype).getClass().getName() +
                            " for subtype " + subtype + " with " +
                            ((creator == null) ? "null" : creator.getClass().getName()));
        }
        // Removing an unregistered subtype does nothing.
        if (creator == null) {
            s_creators.remove(subtype);
        } else {
            s_creators.put(subtype, creator);
        }
    }

    private static Logger getLogger() {
        return DatabaseProviderHelper.getLogger();
    }
}
