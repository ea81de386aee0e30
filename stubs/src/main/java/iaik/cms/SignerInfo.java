/* Stand-in for IAIK's iaik.cms.SignerInfo (not served by any registry): one signer of a SignedData(Stream); the work is in
   SignerInfoBase (BouncyCastle 1.46 ASN.1, signing through the installed SecurityProvider). */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

import java.security.PrivateKey;

public class SignerInfo extends SignerInfoBase {
    public SignerInfo() {
    }

    /** A signer to be signed with the private key when the SignedData is encoded. */
    public SignerInfo(IssuerAndSerialNumber signerId, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
        super(signerId, digestAlgorithm, null, privateKey);
    }

    public SignerInfo(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    SignerInfo(org.bouncycastle.asn1.cms.SignerInfo bc) {
        decodeBC(bc);
    }
}
