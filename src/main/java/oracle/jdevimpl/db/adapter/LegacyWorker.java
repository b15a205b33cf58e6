/*
 * A ReferenceWorker for char[] secrets whose encrypt and decrypt steps pass the value through
 * DatabaseProviderHelperImplementation.goingOut and comingIn, converting between char arrays and
 * strings on each side.
 */
package oracle.jdevimpl.db.adapter;

import oracle.dbtools.connections.StringReferencePair;
import oracle.dbtools.connections.security.ReferenceWorker;
import oracle.dbtools.connections.security.SecureReferenceData;
import oracle.dbtools.connections.security.SecureReferencePair;

public class LegacyWorker extends ReferenceWorker<char[]> {

	public static ReferenceWorker<char[]> createLegacyWorker() {
		return new LegacyWorker();
	}
	
	/**
	 * Private, so instances come only from createLegacyWorker.
	 */
	private LegacyWorker() { /* do nothing */ }
	
	@Override
	protected SecureReferenceData<char[]> encryptValue(String name, char[] value, String connectionName) {
		String enc = DatabaseProviderHelperImplementation.goingOut(new String(value));
		return SecureReferencePair.convertToSecureReference(new StringReferencePair(name, enc)).getValue();
	}

	@Override
	protected char[] decryptValue(String name, SecureReferenceData<char[]> value, String connectionName) {
		String str = DatabaseProviderHelperImplementation.comingIn(new String(value.getValue()));
		// A null result from comingIn yields null rather than an empty array.
		return str == null ? null : str.toCharArray();
	}

}
