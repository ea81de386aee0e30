/* Stand-in for IAIK's iaik.x509.extensions.IssuingDistributionPoint (not served by any registry): the
   CRL's scope, read with BouncyCastle 1.46. Reason flags are returned with reason bit i as 1 << i
   (unused = bit 0 ... aACompromise = bit 8), -1 when absent. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.DistributionPointName;

public class IssuingDistributionPoint extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");

    private org.bouncycastle.asn1.x509.IssuingDistributionPoint value;
    private ASN1Type distributionPointName;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        // Only a distributionPoint error below becomes X509ExtensionException; a malformed outer
        // value throws BouncyCastle's IllegalArgumentException from this line instead.
        value = org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(BC.toBC(obj));
        DistributionPointName dpn = value.getDistributionPoint();
        distributionPointName = null;
        if (dpn != null) {
            try {
                distributionPointName = dpn.getType() == DistributionPointName.FULL_NAME
                        ? new GeneralNames(BC.fromBC(dpn.getName()))
                        : new iaik.asn1.structures.RDN(BC.fromBC(dpn.getName()));
            } catch (Exception e) {
                throw new X509ExtensionException("Invalid distributionPoint: " + e.getMessage());
            }
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(value);
    }

    /** The fullName as GeneralNames, or the nameRelativeToCRLIssuer as RDN; null when absent. */
    public ASN1Type getDistributionPointName() {
        return distributionPointName;
    }

    public boolean getOnlyContainsUserCerts() {
        return value.onlyContainsUserCerts();
    }

    public boolean getOnlyContainsCaCerts() {
        return value.onlyContainsCACerts();
    }

    public boolean getOnlyContainsAttributeCerts() {
        return value.onlyContainsAttributeCerts();
    }

    public boolean isIndirectCRL() {
        return value.isIndirectCRL();
    }

    public int getReasonFlags() {
        DERBitString flags = value.getOnlySomeReasons();
        if (flags == null) {
            return -1;
        }
        byte[] bytes = flags.getBytes();
        int result = 0;
        for (int i = 0; i < 9 && i / 8 < bytes.length; i++) {
            if ((bytes[i / 8] & (0x80 >> (i % 8))) != 0) {
                result |= 1 << i;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
