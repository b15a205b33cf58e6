// Stand-in for the connection library's SecureReferenceData, which is its maker's and can't be
// had: holds a secured value.
package oracle.dbtools.connections.security;

public class SecureReferenceData<T> {
    private final T m_value;

    public SecureReferenceData(T value) {
        m_value = value;
    }

    public T getValue() {
        return m_value;
    }
}
