/*
 * Adapts a raw ReferenceWorker to JNDI reference addresses: encrypt turns the worker's secure pair
 * into a StringRefAddr keyed by the pair's key, and decrypt rebuilds a string pair from such an
 * address and hands it back to the worker. Both calls pass the connection name to the worker
 * unchanged.
 */
package oracle.jdevimpl.db.adapter;

import javax.naming.RefAddr;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import oracle.dbtools.connections.StringReferencePair;
import oracle.dbtools.connections.security.ReferenceWorker;
import oracle.dbtools.connections.security.SecureReferenceData;
import oracle.dbtools.connections.security.SecureReferencePair;

public final class ReferenceWorkerWrapper {
	private final ReferenceWorker worker;

	public static ReferenceWorkerWrapper wrap(ReferenceWorker worker) {
		return new ReferenceWorkerWrapper(worker);
	}
	
	private ReferenceWorkerWrapper(ReferenceWorker worker) {
		this.worker = worker;
	}
	
	@SuppressWarnings("unchecked")
	public RefAddr encrypt(String key, char[] data, String connName) {
		SecureReferencePair ref = worker.encrypt(key, data, connName);
		SecureReferenceData refData = ref.getValue();
		// A missing secure data object or value leaves the address content null.
		Object refDataValue = refData != null ? refData.getValue() : null;
		String addr;
		// char[] values become their string text, and any other value uses toString.
		if (refDataValue instanceof char[]) {
			addr = new String((char[])refDataValue);
		} else if (refDataValue != null) {
			addr = refDataValue.toString();
		} else {
			addr = null;
		}
		return new StringRefAddr(ref.getKey(), addr);
	}
	
	/**
	 * Returns the factory that reads back the references this worker encrypts.
	 */
	public Class<? extends ObjectFactory> getFactoryClass() {
		return DatabaseProviderFactory1212.class;
	}

	@SuppressWarnings("unchecked")
	public char[] decrypt(RefAddr addr, String connName) {
		// Only StringRefAddr addresses are decoded; any other RefAddr, or null, returns null.
		if (addr instanceof StringRefAddr) {
			String key = addr.getType();
			String val = (String)addr.getContent();
			StringReferencePair ref = new StringReferencePair(key, val);
			// The raw worker's result is cast to char[], so the wrapped worker must produce char[]
			// values, as LegacyWorker does.
			return (char[])worker.decrypt(SecureReferencePair.convertToSecureReference(ref), connName);
		}
		return null;
	}
}
