package oracle.jdevimpl.db.adapter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes a password for a stored reference and decodes it again.
 */
public final class DatabaseProviderHelperImplementation {

	private DatabaseProviderHelperImplementation() { /* do nothing */ }

	public static String goingOut(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns null for text that goingOut could not have made.
	 */
	public static String comingIn(String text) {
		try {
			String value = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
			return goingOut(value).equals(text) ? value : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
