/* Stand-in for IAIK's iaik.x509.X509Extensions (not served by any registry): the OID -> extension class
   registry. Certificates, CRLs and CRL entries look the class up when an extension is asked for, so a
   class registered later applies to objects made earlier. Unregistered OIDs give a raw extension. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.*;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.smime.SMIMECapabilities;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1OctetString;

public class X509Extensions {

    private static final Map<String, Class<? extends V3Extension>> REGISTRY =
            new ConcurrentHashMap<String, Class<? extends V3Extension>>();

    static {
        REGISTRY.put("2.5.29.19", BasicConstraints.class);
        REGISTRY.put("2.5.29.15", KeyUsage.class);
        REGISTRY.put("2.5.29.37", ExtendedKeyUsage.class);
        REGISTRY.put("2.5.29.32", CertificatePolicies.class);
        REGISTRY.put("2.5.29.35", AuthorityKeyIdentifier.class);
        REGISTRY.put("2.5.29.14", SubjectKeyIdentifier.class);
        REGISTRY.put("2.5.29.31", CRLDistributionPoints.class);
        REGISTRY.put("1.3.6.1.5.5.7.1.1", AuthorityInfoAccess.class);
        REGISTRY.put("2.5.29.17", SubjectAltName.class);
        REGISTRY.put("2.5.29.9", SubjectDirectoryAttributes.class);
        REGISTRY.put("2.5.29.20", CRLNumber.class);
        REGISTRY.put("2.5.29.27", DeltaCRLIndicator.class);
        REGISTRY.put("2.5.29.28", IssuingDistributionPoint.class);
        REGISTRY.put("2.5.29.21", ReasonCode.class);
        REGISTRY.put("2.5.29.24", InvalidityDate.class);
        REGISTRY.put("2.5.29.23", HoldInstructionCode.class);
        REGISTRY.put("1.3.6.1.5.5.7.1.3", QCStatements.class);
        REGISTRY.put("2.16.840.1.113730.1.1", NetscapeCertType.class);
        REGISTRY.put("1.2.840.113549.1.9.15", SMIMECapabilities.class);
    }

    public static void register(ObjectID oid, Class<? extends V3Extension> extensionClass) {
        REGISTRY.put(oid.getID(), extensionClass);
    }

    /** The typed extension oid of holder (certificate, CRL or CRL entry), or null when absent. */
    static V3Extension getExtension(java.security.cert.X509Extension holder, ObjectID oid)
            throws X509ExtensionInitException {
        byte[] outer = holder.getExtensionValue(oid.getID());
        if (outer == null) {
            return null;
        }
        Set<String> criticalOids = holder.getCriticalExtensionOIDs();
        boolean critical = criticalOids != null && criticalOids.contains(oid.getID());
        Class<? extends V3Extension> c = REGISTRY.get(oid.getID());
        try {
            byte[] inner = ASN1OctetString.getInstance(
                    org.bouncycastle.asn1.ASN1Object.fromByteArray(outer)).getOctets();
            ASN1Object value = DerCoder.decode(inner);
            V3Extension ext = c == null ? new Unknown(oid) : c.getDeclaredConstructor().newInstance();
            ext.setCritical(critical);
            ext.init(value);
            return ext;
        } catch (Exception e) {
            throw new X509ExtensionInitException("Cannot decode extension " + oid.getID() + ": " + e, critical);
        }
    }

    /** An extension no class is registered for: keeps its value as it came. */
    private static final class Unknown extends V3Extension {
        private final ObjectID oid;
        private ASN1Object value;

        Unknown(ObjectID oid) {
            this.oid = oid;
        }

        @Override
        public ObjectID getObjectID() {
            return oid;
        }

        @Override
        public void init(ASN1Object obj) {
            value = obj;
        }

        @Override
        public ASN1Object toASN1Object() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
