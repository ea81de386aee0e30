/* Stand-in for IAIK's iaik.x509.extensions.AuthorityKeyIdentifier (not served by any registry): parses
   the extension value with BouncyCastle 1.46. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;

public class AuthorityKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

    private org.bouncycastle.asn1.x509.AuthorityKeyIdentifier value;
    private GeneralNames issuer;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        // Only an authorityCertIssuer error below becomes X509ExtensionException; a malformed
        // outer value throws BouncyCastle's IllegalArgumentException from this line instead.
        value = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(BC.toBC(obj));
        try {
            issuer = value.getAuthorityCertIssuer() == null ? null
                    : new GeneralNames(BC.fromBC(value.getAuthorityCertIssuer()));
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid authorityCertIssuer: " + e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(value);
    }

    public byte[] getKeyIdentifier() {
        return value.getKeyIdentifier();
    }

    public GeneralNames getAuthorityCertIssuer() {
        return issuer;
    }

    public BigInteger getAuthorityCertSerialNumber() {
        return value.getAuthorityCertSerialNumber();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (getKeyIdentifier() != null) {
            sb.append("keyIdentifier: ").append(new String(Hex.encode(getKeyIdentifier())));
        }
        if (issuer != null) {
            sb.append(sb.length() == 0 ? "" : "\n").append("authorityCertIssuer: ").append(issuer);
        }
        if (getAuthorityCertSerialNumber() != null) {
            sb.append(sb.length() == 0 ? "" : "\n").append("authorityCertSerialNumber: ")
                    .append(getAuthorityCertSerialNumber().toString(16));
        }
        return sb.toString();
    }
}
