// Stand-in for the connection library's StringReferencePair, which is its maker's and can't be
// had: a key and its string value.
package oracle.dbtools.connections;

public class StringReferencePair {
    private final String m_key;
    private final String m_value;

    public StringReferencePair(String key, String value) {
        m_key = key;
        m_value = value;
    }

    public String getKey() {
        return m_key;
    }

    public String getValue() {
        return m_value;
    }
}
