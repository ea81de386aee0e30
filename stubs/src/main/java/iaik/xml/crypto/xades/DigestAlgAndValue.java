/* Stand-in for IAIK's iaik.xml.crypto.xades.DigestAlgAndValue (not served by any registry): a ds:DigestMethod with its ds:DigestValue. */
package iaik.xml.crypto.xades;

import javax.xml.crypto.dsig.DigestMethod;

public class DigestAlgAndValue {

    private final DigestMethod digestMethod;
    private final byte[] digestValue;

    public DigestAlgAndValue(DigestMethod digestMethod, byte[] digestValue) {
        this.digestMethod = digestMethod;
        this.digestValue = digestValue.clone();
    }

    public DigestMethod getDigestMethod() {
        return digestMethod;
    }

    public byte[] getDigestValue() {
        return digestValue.clone();
    }
}
