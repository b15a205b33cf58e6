// Stand-in for the application framework's SecureRefAddr, which is its maker's and can't be had:
// a RefAddr whose content is the chars it was made from.
package oracle.adf.share.jndi;

import javax.naming.RefAddr;

public class SecureRefAddr extends RefAddr {
    private final char[] m_content;

    public SecureRefAddr(String type, char[] content) {
        super(type);
        m_content = content;
    }

    @Override
    public Object getContent() {
        return m_content;
    }
}
