// Stand-in for the connection library's SecureReferencePair, which is its maker's and can't be
// had: a key and its secured value.
package oracle.dbtools.connections.security;

import oracle.dbtools.connections.StringReferencePair;

public class SecureReferencePair<T> {
    private final String m_key;
    private final SecureReferenceData<T> m_value;

    public SecureReferencePair(String key, SecureReferenceData<T> value) {
        m_key = key;
        m_value = value;
    }

    /**
     * Carries the string value over as char[].
     */
    public static SecureReferencePair<char[]> convertToSecureReference(StringReferencePair pair) {
        String value = pair.getValue();
        return new SecureReferencePair<char[]>(pair.getKey(),
            new SecureReferenceData<char[]>((value == null) ? null : value.toCharArray()));
    }

    public String getKey() {
        return m_key;
    }

    public SecureReferenceData<T> getValue() {
        return m_value;
    }
}
