/*
 * Turns a connection property set into a live JDBC connection. getConnection reads user, password,
 * driver class and custom URL from the properties. When the driver or URL entry is empty it falls
 * back to the overridable getDriverClassName and getConnectionURL. It loads the driver through
 * DatabaseProvider's class loader search, then builds the JDBC property set from role, user,
 * password and the comma-separated parameters. listAllowedProperties also drives the password
 * rules: a creator whose list holds the password key requires a password and may ask for a prompt.
 */
package oracle.jdeveloper.db.adapter;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.jdbc.OracleDriver;
import oracle.jdevimpl.db.resource.DBAdapterBundle;

public abstract class AbstractConnectionCreator implements ConnectionCreator {

    /**
     @deprecated get rid of this.
     */
    @Deprecated
    protected ResourceBundle getBundle() {
        return DBAdapterBundle.getBundle();
    }

    @Override
    public boolean shouldEncrypt(String propName) {
        // DatabaseProvider.getReference encrypts only the entries this accepts, which here is just
        // the password key.
        return DatabaseProvider.PASSWORD_CLASS_REFTYPE.equals(propName);
    }

    @Override
    public boolean shouldPromptForPassword(Properties props) {
        // A prompt is needed only when all three hold: the creator accepts a password, none is
        // set, and SavePassword is present and not "true" (Boolean.valueOf ignores case). For
        // example {SavePassword=false} prompts, but {} does not.
        boolean retval = false;
        Collection<String> allowedProps = listAllowedProperties();
        if (allowedProps.contains(DatabaseProvider.PASSWORD_CLASS_REFTYPE)) {
            String pass = props.getProperty(DatabaseProvider.PASSWORD_CLASS_REFTYPE);
            if (pass == null) {
                String savePass = props.getProperty(DatabaseProvider.SAVE_PASSWORD_CLASS_REFTYPE);
                if ((savePass != null) && (!Boolean.valueOf(savePass))) {
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * Parses the parameters value as comma-separated key=value pairs, trimming both sides. For
     * example " a=1, b = 2 ,c,x=" adds a=1 and b=2, and drops c and x= because each splits into
     * one part. A pair like k=a=b splits into three parts and is dropped too. Later duplicates
     * overwrite earlier ones.
     */
    protected void setCustomProperties(Properties connProps, Properties jdbcProps) {
        String params = connProps.getProperty(DatabaseProvider.PARAMETERS_CLASS_REFTYPE);
        if ((params != null) && (params.length() > 0)) {
            String[] split = params.split(",");
            for (String param : split) {
                if ((param != null) && (param.length() > 0)) {
                    String[] kv = param.split("=");
                    if (kv.length == 2) {
                        jdbcProps.put(trimIfNotNull(kv[0]), trimIfNotNull(kv[1]));
                    }
                }
            }
        }
    }

    @Override
    public Connection getConnection(Properties props) throws SQLException {
        // The user name is trimmed but the password is kept exactly as given, spaces included.
        String username = trimIfNotNull(props.getProperty(DatabaseProvider.USERNAME_CLASS_REFTYPE));
        String password = props.getProperty(DatabaseProvider.PASSWORD_CLASS_REFTYPE);
        // A missing or empty password fails here, before any driver is loaded. By default that
        // happens only when the allowed list holds the password key.
        if (!hasLength(password) && (!allowNullPassword())) {
            throw new SQLException(
                    DBAdapterBundle.get("ERROR_MISSING_PASS"), "");
        }
        String driverClassName = trimIfNotNull(props.getProperty(DatabaseProvider.DRIVER_CLASS_REFTYPE));

        // An explicit driver entry wins; otherwise the subclass derives or defaults one.
        if (!hasLength(driverClassName)) {
            driverClassName = getDriverClassName(props);
        }
        String url = trimIfNotNull(props.getProperty(DatabaseProvider.CUSTOM_URL_CLASS_REFTYPE));

        // A non-empty customUrl entry is used as is; otherwise the subclass builds the URL from
        // its other entries.
        if (!hasLength(url)) {
            url = getConnectionURL(props);
        }
        Driver driver = null;
        try {
            // Use a class loader that can actually load the driver class.
            ClassLoader cl = DatabaseProvider.getClassLoader(driverClassName,
                                                             getClass().getClassLoader());
            // Passing true runs the driver's static initializer; newInstance then needs an
            // accessible no-argument constructor.
            Class cls = Class.forName(driverClassName, true, cl);
            driver = (Driver)cls.newInstance();
        } catch (ThreadDeath td) {
            // Don't catch the death
            throw td;
        } catch (ClassNotFoundException cne) {
            // Translate a missing driver class into an SQLException
            throw new SQLException(DBAdapterBundle.get("ERROR_DRIVER_CLASS_NOT_FOUND"));
        } catch (Throwable t) {
            // Anything else
            SQLException ex = new SQLException(t.getLocalizedMessage());
            // Keeps the original throwable as the cause so its stack trace survives the
            // translation.
            ex.initCause(t);
            throw ex;
        }
        Properties jdbcProps = new Properties();
        String role = trimIfNotNull(props.getProperty(DatabaseProvider.ROLE_CLASS_REFTYPE));

        if (hasLength(role)) {
            // Empty role, user and password entries are left out rather than sent blank.
            jdbcProps.put("internal_logon", role);
        }
        if (hasLength(username)) {
            jdbcProps.put("user", username);
        }
        if (hasLength(password)) {
            jdbcProps.put("password", password);
        }
        // Runs after user and password are set, so a parameters entry such as user=x replaces
        // them.
        setCustomProperties(props, jdbcProps);
        Connection conn = null;
        try {
            // connect returns null when the driver does not accept the URL. That null, and an
            // index exception from a non-Oracle driver, both end at the invalid URL error below.
            conn = driver.connect(url, jdbcProps);
        } catch (UnsatisfiedLinkError e) {
            // Usually an unsupported combination of JDBC and native libraries;
            // report it as an SQLException.
            throw new SQLException(e.getMessage());
        } catch (ArrayIndexOutOfBoundsException aie) {
            // Only the Oracle driver gets a version message; others fall through to the invalid URL error.
            if (driver instanceof OracleDriver) {
                throw new SQLException(DBAdapterBundle.get("ERROR_UNSUPPORTED_ORACLE_VERSION"));
            }
        }
        if (conn == null) {
            throw new SQLException(getInvalidURLMessage());
        }
        return conn;
    }

    /**
     * Subclasses may override this to give their own wording for a rejected URL.
     */
    protected String getInvalidURLMessage() {
        return DBAdapterBundle.get("ERROR_INVALID_URL");
    }

    private String trimIfNotNull(String s) {
        return (s == null) ? s : s.trim();
    }

    /**
     Returns <tt>true</tt> if an empty (or null) password is allowed for a connection.
     */
    protected boolean allowNullPassword() {
        Collection<String> allowedProps = listAllowedProperties();
        return (!allowedProps.contains(DatabaseProvider.PASSWORD_CLASS_REFTYPE));
    }

    /**
     * A string of only spaces counts as having length.
     */
    protected boolean hasLength(String s) {
        return (s != null) && (s.length() > 0);
    }

    /**
     Checks the value of a property. If the property is not set, or the property is empty,
     the method throws an SQLException.
     @return the trimmed value of the property.
     */
    protected String getPropertyOrThrow(Properties props,
                                        String name) throws SQLException {
        // A missing key and an empty value give different messages. A value of only spaces passes
        // the check and comes back as an empty string after the trim.
        if (props.containsKey(name)) {
            String value = props.getProperty(name);
            if (hasLength(value)) {
                return value.trim();
            } else {
                throw new SQLException("Required property '" + name + "' has an empty value on the " +
                                       "DatabaseProvider");
            }
        } else {
            throw new SQLException("Required property '" + name + "' is not set on the DatabaseProvider");
        }
    }

    @Override
    public String getConnectionURL(Properties props) throws SQLException {
        // Returns the customUrl entry itself, or null when it is not set.
        return props.getProperty(DatabaseProvider.CUSTOM_URL_CLASS_REFTYPE);
    }

    @Override
    public String getDriverClassName(Properties props) throws SQLException {
        return props.getProperty(DatabaseProvider.DRIVER_CLASS_REFTYPE);
    }

    @Override
    public Collection<String> listAllowedProperties() {
        // A new set is built on each call, so subclasses can add and remove entries without
        // affecting other creators.
        Collection<String> retval = new HashSet<String>();
        retval.add(DatabaseProvider.USERNAME_CLASS_REFTYPE);
        retval.add(DatabaseProvider.PASSWORD_CLASS_REFTYPE);
        retval.add(DatabaseProvider.CUSTOM_URL_CLASS_REFTYPE);
        retval.add(DatabaseProvider.DRIVER_CLASS_REFTYPE);
        retval.add(DatabaseProvider.ROLE_CLASS_REFTYPE);
        retval.add(DatabaseProvider.PARAMETERS_CLASS_REFTYPE);
        retval.add(DatabaseProvider.SUBTYPE_CLASS_REFTYPE);
        return retval;
    }
}
