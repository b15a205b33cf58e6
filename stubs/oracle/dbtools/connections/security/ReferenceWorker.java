// Stand-in for the connection library's ReferenceWorker, which is its maker's and can't be had:
// encrypts and decrypts the secured values of a reference through its subclass.
package oracle.dbtools.connections.security;

public abstract class ReferenceWorker<T> {

    public SecureReferencePair<T> encrypt(String key, T value, String connName) {
        return new SecureReferencePair<T>(key, encryptValue(key, value, connName));
    }

    public T decrypt(SecureReferencePair<T> pair, String connName) {
        return decryptValue(pair.getKey(), pair.getValue(), connName);
    }

    protected abstract SecureReferenceData<T> encryptValue(String name, T value, String connectionName);

    protected abstract T decryptValue(String name, SecureReferenceData<T> value, String connectionName);
}
