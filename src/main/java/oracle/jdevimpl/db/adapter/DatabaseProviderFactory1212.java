package oracle.jdevimpl.db.adapter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import oracle.adf.share.jndi.SecureRefAddr;
import oracle.jdeveloper.db.adapter.DatabaseProvider;

/**
 * Turns the Reference that DatabaseProvider.getReference() makes back into a DatabaseProvider.
 */
public class DatabaseProviderFactory1212 implements ObjectFactory {

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
		if (!(obj instanceof Reference) ||
			!DatabaseProvider.class.getName().equals(((Reference)obj).getClassName())) {
			return null;
		}
		// The provider is named after the last part of the name it is read under.
		String connName = ((name == null) || name.isEmpty()) ? null : name.get(name.size() - 1);
		ReferenceWorkerWrapper worker = DatabaseProviderHelper.getDefaultWorker();
		Properties props = new Properties();
		Enumeration<RefAddr> addrs = ((Reference)obj).getAll();
		while (addrs.hasMoreElements()) {
			RefAddr addr = addrs.nextElement();
			String value;
			if (addr instanceof SecureRefAddr) {
				value = new String((char[])addr.getContent());
			} else if ((worker != null) && DatabaseProvider.PASSWORD_CLASS_REFTYPE.equals(addr.getType())) {
				// A password in a StringRefAddr was encrypted by a worker.
				char[] pwd = worker.decrypt(addr, connName);
				value = (pwd == null) ? null : new String(pwd);
			} else {
				value = (String)addr.getContent();
			}
			if (value != null) {
				props.setProperty(addr.getType(), value);
			}
		}
		return new DatabaseProvider(connName, props);
	}
}
