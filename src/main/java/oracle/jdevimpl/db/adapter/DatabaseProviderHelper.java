package oracle.jdevimpl.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.jdeveloper.db.adapter.ConnectionCreator;

/**
 * Holds what the host program registers for the database adapter: its program name, the default
 * reference worker and the password prompter. Each is null until set.
 */
public final class DatabaseProviderHelper {
	private static final Logger s_logger = Logger.getLogger("oracle.jdeveloper.db.adapter");
	private static String s_programName;
	private static ReferenceWorkerWrapper s_defaultWorker;
	private static PasswordPrompter s_prompter;

	private DatabaseProviderHelper() { /* do nothing */ }

	public static Logger getLogger() {
		return s_logger;
	}

	/**
	 * Returns every interface of the class and of its superclasses, each once.
	 */
	public static Class<?>[] getAllInterfaces(Class<?> cls) {
		Set<Class<?>> all = new LinkedHashSet<Class<?>>();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			Collections.addAll(all, c.getInterfaces());
		}
		return all.toArray(new Class<?>[0]);
	}

	public static String getProgramName() {
		return s_programName;
	}

	public static void setProgramName(String name) {
		s_programName = name;
	}

	public static ReferenceWorkerWrapper getDefaultWorker() {
		return s_defaultWorker;
	}

	public static void setDefaultWorker(ReferenceWorkerWrapper worker) {
		s_defaultWorker = worker;
	}

	public static PasswordPrompter getPasswordPrompter() {
		return s_prompter;
	}

	public static void setPasswordPrompter(PasswordPrompter prompter) {
		s_prompter = prompter;
	}

	/**
	 * Asks the user for passwords that are not saved with a connection.
	 */
	public interface PasswordPrompter {
		/**
		 * Keeps the properties of a connection whose password is not saved in its reference.
		 */
		void cache(Properties props);

		/**
		 * Prompts for the password and returns the connection the creator opens with it.
		 */
		Connection promptForPassword(Properties props, String name, ConnectionCreator creator) throws SQLException;

		/**
		 * Forgets what was prompted for the connection with these properties.
		 */
		void disconnect(Properties props);
	}
}
