package oracle.jdeveloper.db.adapter;

/**
 * Chooses the class loader for a driver class; see DatabaseProvider.setClassLoaderFactory.
 */
public interface DatabaseProviderClassLoaderFactory {

    /**
     Returns the loader for the driver class, or <tt>null</tt> to let DatabaseProvider choose.
     */
    ClassLoader getClassLoader(String driverClass);
}
