/* Stand-in for IAIK's iaik.security.dsa.DSAPublicKey (not served by any registry): a DSA public key whose encode()
   gives the DER INTEGER of its public value y (the subjectPublicKey content), built with BouncyCastle 1.46. */
package iaik.security.dsa;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

import org.bouncycastle.asn1.DERInteger;

import iaik.asn1.BC;

public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {
    private static final long serialVersionUID = 1L;
    private final java.security.interfaces.DSAPublicKey key;

    public DSAPublicKey(java.security.interfaces.DSAPublicKey key) {
        this.key = key;
    }

    public byte[] encode() {
        return BC.der(new DERInteger(key.getY()));
    }

    public BigInteger getY() {
        return key.getY();
    }

    public DSAParams getParams() {
        return key.getParams();
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
