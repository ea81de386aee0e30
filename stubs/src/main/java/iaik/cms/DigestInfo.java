/* Stand-in for IAIK's iaik.cms.DigestInfo (not served by any registry): PKCS#1 DigestInfo, encoded by BouncyCastle 1.46. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

public class DigestInfo {
    private final AlgorithmID algorithm;
    private final byte[] digest;

    public DigestInfo(AlgorithmID algorithm, byte[] digest) {
        this.algorithm = algorithm;
        this.digest = digest;
    }

    public byte[] toByteArray() {
        return BCUtil.der(new org.bouncycastle.asn1.x509.DigestInfo(BCUtil.bc(algorithm), digest));
    }
}
