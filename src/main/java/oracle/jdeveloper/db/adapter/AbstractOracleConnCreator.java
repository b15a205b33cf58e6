package oracle.jdeveloper.db.adapter;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collection;
import java.util.Properties;

import oracle.jdevimpl.db.adapter.DatabaseProviderHelper;

/**
 Holds the common session properties that are passed in to Oracle drivers.
 */
public abstract class AbstractOracleConnCreator extends AbstractConnectionCreator {

    protected AbstractOracleConnCreator() {
        super();
    }

    /**
     * Session properties are set after the custom parameters, so they replace any parameter with
     * the same name.
     */
    @Override
    protected void setCustomProperties(Properties connProps,
                                       Properties jdbcProps) {
        super.setCustomProperties(connProps, jdbcProps);
        setSessionProps(jdbcProps);
    }

    /**
     Adds the named property to jdbcProps if set as system property.
     @param jdbcProps properties collection to modify.
     @param sysPropName the system property to read.
     @param propName the property name to set.
     */
    private static void addPropertyIfSet(Properties jdbcProps, String sysPropName, String propName) {
        // Any set system property is copied, an empty one included.
        String value = System.getProperty(sysPropName, null);
        if (value != null) {
            setProperty(jdbcProps, propName, value);
        }
    }

    /**
     Sets the default v$session properties.
     @param jdbcProps properties collection to modify.
     @see DatabaseProviderHelper#getProgramName()
     */
    private static void setSessionProps(Properties jdbcProps) {
        // Client details for v$session come from jdbc.* system properties when set.
        addPropertyIfSet(jdbcProps, "jdbc.terminal", "v$session.terminal");
        addPropertyIfSet(jdbcProps, "jdbc.machine", "v$session.machine");
        // Falls back to the helper's program name. Nothing is set if both are null.
        String program = System.getProperty("jdbc.program", null);
        if (program == null) {
            program = DatabaseProviderHelper.getProgramName();
        }
        if (program != null) {
            setProperty(jdbcProps, "v$session.program", program);
        }
        String process = System.getProperty("jdbc.process", null);
        if (process == null) {
            /**
             The process id is taken from the runtime bean name, unless disabled or running on the
             "OJVM Client VM".
             */
            String jvm = System.getProperty("java.vm.name");
            // The PID lookup is skipped if disablePIDCheck has any value, or if the VM name is
            // exactly "OJVM Client VM".
            if ((System.getProperty("disablePIDCheck") == null) && ((jvm == null) ||
                                                                    (!jvm.equals("OJVM Client VM")))) {
                try {
                    RuntimeMXBean rtbean = ManagementFactory.getRuntimeMXBean();
                    if (rtbean != null) {
                        String beanName = rtbean.getName();
                        if (beanName != null) {
                            // The part before the first '@' of the bean name is used, for example
                            // "4321@build01" gives "4321". A name without '@' leaves process
                            // unset.
                            int at = beanName.indexOf('@');
                            if (at >= 0) {
                                process = beanName.substring(0, at);
                            }
                        }
                    }
                } catch (Throwable t) { /* do nothing */
                }
                /**
                 ignore if error, in case the management API is not available on this JVM
                 */
            }
        }
        if (process != null) {
            setProperty(jdbcProps, "v$session.process", process);
        }
        /**
         Default connect time out of five minutes.
         */
        setProperty(jdbcProps, "oracle.net.CONNECT_TIMEOUT", "" + 300 * 1000);
    }

    /**
     Sets a property if the value is not <tt>null</tt> and does nothing if the value is <tt>null</tt>.
     @param jdbcProps connection properties to modify.
     @param propName the property name.
     @param value the value of the property. If property value <tt>null</tt> is ignored.
     */
    private static void setProperty(Properties jdbcProps, String propName, String value) {
        if (value != null) {
            jdbcProps.setProperty(propName, value);
        }
    }

    // tests to verify that the properties get set correctly

    /**
     Verifies that the properties are set correctly.
     @param args command line.
     */
    public static void main(String[] args) {
        Properties props = new Properties();
        setSessionProps(props);
        dumpProps(props);
        System.out.println("\nSystem Properties:");
        dumpProps(System.getProperties());
    }

    /**
     Prints the keys and values of a property set.
     @param props property collection to display.
     */
    private static void dumpProps(Properties props) {
        for (Object key : props.keySet()) {
            System.out.println(key + "\t => \t" + props.get(key));
        }
    }

    @Override
    public Collection<String> listAllowedProperties() {
        // Oracle connections also take host, port and SID.
        Collection<String> retval = super.listAllowedProperties();
        retval.add(DatabaseProvider.HOSTNAME_CLASS_REFTYPE);
        retval.add(DatabaseProvider.PORT_CLASS_REFTYPE);
        retval.add(DatabaseProvider.SID_CLASS_REFTYPE);
        return retval;
    }
}
