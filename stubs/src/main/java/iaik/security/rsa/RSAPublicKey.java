/* Stand-in for IAIK's iaik.security.rsa.RSAPublicKey (not served by any registry): an RSA public key whose encode()
   gives the PKCS#1 RSAPublicKey DER (SEQUENCE { modulus, publicExponent }), built with BouncyCastle 1.46. */
package iaik.security.rsa;

import java.math.BigInteger;

import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;

import iaik.asn1.BC;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {
    private static final long serialVersionUID = 1L;
    private final java.security.interfaces.RSAPublicKey key;

    public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
        this.key = key;
    }

    public byte[] encode() {
        return BC.der(new RSAPublicKeyStructure(key.getModulus(), key.getPublicExponent()));
    }

    public BigInteger getModulus() {
        return key.getModulus();
    }

    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
