/* Stubs-only helper of the cms stand-ins (IAIK has no such class): conversions between the iaik.asn1 stand-ins and
   BouncyCastle 1.46 ASN.1 objects, and JCE algorithm names for algorithm OIDs. */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Converts between the iaik.asn1 types and BouncyCastle ASN.1 objects, wrapping conversion
 * failures in IllegalArgumentException. It maps algorithm OIDs to JCE names through two tables
 * filled once at class load. Digest OIDs resolve to names such as SHA-256, and unknown ones
 * resolve to the OID itself; signature OIDs resolve to a key kind, with RSA as the default. It
 * also builds signer identifiers and attributes in both directions for the other cms classes.
 */
public final class BCUtil {
    private static final Map<String, String> DIGESTS = new HashMap<String, String>();
    private static final Map<String, String> KEYS = new HashMap<String, String>();
    static {
        String[] d = {"1.3.14.3.2.26", "SHA-1", "2.16.840.1.101.3.4.2.1", "SHA-256", "2.16.840.1.101.3.4.2.2", "SHA-384",
            "2.16.840.1.101.3.4.2.3", "SHA-512", "2.16.840.1.101.3.4.2.4", "SHA-224", "1.2.840.113549.2.5", "MD5",
            "1.2.840.113549.2.2", "MD2", "1.3.36.3.2.1", "RIPEMD160"};
        for (int i = 0; i < d.length; i += 2) DIGESTS.put(d[i], d[i + 1]);
        String[] k = {"1.2.840.113549.1.1.1", "RSA", "1.2.840.113549.1.1.2", "RSA", "1.2.840.113549.1.1.4", "RSA",
            "1.2.840.113549.1.1.5", "RSA", "1.2.840.113549.1.1.11", "RSA", "1.2.840.113549.1.1.12", "RSA",
            "1.2.840.113549.1.1.13", "RSA", "1.2.840.113549.1.1.14", "RSA", "1.3.14.3.2.29", "RSA",
            "1.2.840.10040.4.1", "DSA", "1.2.840.10040.4.3", "DSA", "2.16.840.1.101.3.4.3.1", "DSA",
            "2.16.840.1.101.3.4.3.2", "DSA", "1.2.840.10045.2.1", "ECDSA", "1.2.840.10045.4.1", "ECDSA",
            "1.2.840.10045.4.3.1", "ECDSA", "1.2.840.10045.4.3.2", "ECDSA", "1.2.840.10045.4.3.3", "ECDSA",
            "1.2.840.10045.4.3.4", "ECDSA"};
        for (int i = 0; i < k.length; i += 2) KEYS.put(k[i], k[i + 1]);
    }

    private BCUtil() {
    }

    static DERObject obj(byte[] der) {
        try {
            return new ASN1InputStream(der).readObject();
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid DER encoding: " + e.getMessage(), e);
        }
    }

    static byte[] der(DEREncodable o) {
        try {
            return o.getDERObject().getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ASN1Object fromBC(DEREncodable o) {
        try {
            return BC.fromBC(o);
        } catch (Exception e) {
            throw new IllegalArgumentException("ASN.1 conversion failed: " + e.getMessage(), e);
        }
    }

    public static DERObject toBC(ASN1Object o) {
        try {
            return BC.toBC(o);
        } catch (Exception e) {
            throw new IllegalArgumentException("ASN.1 conversion failed: " + e.getMessage(), e);
        }
    }

    public static AlgorithmID alg(AlgorithmIdentifier a) {
        try {
            return new AlgorithmID(fromBC(a));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unknown algorithm " + a.getObjectId().getId(), e);
        }
    }

    static AlgorithmID alg(String oid) {
        return alg(new AlgorithmIdentifier(new DERObjectIdentifier(oid)));
    }

    public static AlgorithmIdentifier bc(AlgorithmID a) {
        try {
            return AlgorithmIdentifier.getInstance(toBC(a.toASN1Object()));
        } catch (Exception e) {
            throw new IllegalArgumentException("Algorithm conversion failed: " + e.getMessage(), e);
        }
    }

    static String oid(AlgorithmID a) {
        return a.getAlgorithm().getID();
    }

    static String digestName(AlgorithmID a) {
        return digestName(oid(a));
    }

    /** JCE digest name for a digest OID (the OID itself when unknown). */
    public static String digestName(String oid) {
        String n = DIGESTS.get(oid);
        return n != null ? n : oid;
    }

    static MessageDigest digest(AlgorithmID a) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(digestName(a));
    }

    static byte[] digest(AlgorithmID a, byte[] data) throws NoSuchAlgorithmException {
        return digest(a).digest(data);
    }

    /** "RSA", "DSA" or "ECDSA" for a signature algorithm OID. */
    static String keyKind(AlgorithmID sig) {
        String k = KEYS.get(oid(sig));
        return k != null ? k : "RSA";
    }

    /** JCE signature name, e.g. SHA256withRSA. */
    static String signatureName(AlgorithmID digest, AlgorithmID sig) {
        // For example, SHA-256 with an ECDSA signature OID loses its hyphen and gives
        // SHA256withECDSA, while an unknown digest OID keeps its dotted form inside the name.
        return digestName(digest).replace("-", "") + "with" + keyKind(sig);
    }

    /** The signature AlgorithmID for a key: rsaEncryption, or the ECDSA/DSA OID of the digest. */
    static AlgorithmID signatureAlgorithm(PrivateKey key, AlgorithmID digest) {
        // A null key counts as RSA. For EC keys the digest picks the ECDSA OID, with the SHA-256
        // one as the fallback; for DSA keys only SHA-256 gets its own OID; every other key gets
        // rsaEncryption.
        String k = key == null ? "RSA" : key.getAlgorithm();
        String d = digestName(digest);
        if ("EC".equalsIgnoreCase(k) || "ECDSA".equalsIgnoreCase(k)) {
            if (d.equals("SHA-1")) return alg("1.2.840.10045.4.1");
            if (d.equals("SHA-224")) return alg("1.2.840.10045.4.3.1");
            if (d.equals("SHA-384")) return alg("1.2.840.10045.4.3.3");
            if (d.equals("SHA-512")) return alg("1.2.840.10045.4.3.4");
            return alg("1.2.840.10045.4.3.2");
        }
        if ("DSA".equalsIgnoreCase(k)) {
            return alg(d.equals("SHA-256") ? "2.16.840.1.101.3.4.3.2" : "1.2.840.10040.4.3");
        }
        return (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    }

    static ObjectID objectID(DERObjectIdentifier oid) {
        return new ObjectID(oid.getId());
    }

    static Attribute attribute(org.bouncycastle.asn1.cms.Attribute a) {
        ASN1Set set = a.getAttrValues();
        ASN1Object[] values = new ASN1Object[set.size()];
        for (int i = 0; i < values.length; i++) values[i] = fromBC(set.getObjectAt(i));
        try {
            return new Attribute(objectID(a.getAttrType()), values);
        } catch (Exception e) {
            throw new IllegalArgumentException("Attribute conversion failed: " + e.getMessage(), e);
        }
    }

    static org.bouncycastle.asn1.cms.Attribute bcAttribute(Attribute a) {
        try {
            return org.bouncycastle.asn1.cms.Attribute.getInstance(toBC(a.toASN1Object()));
        } catch (Exception e) {
            throw new IllegalArgumentException("Attribute conversion failed: " + e.getMessage(), e);
        }
    }

    static Attribute[] attributes(ASN1Set set) {
        if (set == null) return new Attribute[0];
        Attribute[] r = new Attribute[set.size()];
        for (int i = 0; i < r.length; i++) r[i] = attribute(org.bouncycastle.asn1.cms.Attribute.getInstance(set.getObjectAt(i)));
        return r;
    }

    static CertificateIdentifier signerId(DEREncodable id) {
        DERObject o = id.getDERObject();
        if (o instanceof ASN1TaggedObject) {
            return new SubjectKeyID(ASN1OctetString.getInstance((ASN1TaggedObject) o, false).getOctets());
        }
        return new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(o));
    }

    static SignerIdentifier signerId(CertificateIdentifier id) {
        if (id instanceof SubjectKeyID) {
            return new SignerIdentifier(new DERTaggedObject(false, 0,
                    new org.bouncycastle.asn1.DEROctetString(((SubjectKeyID) id).getKeyIdentifier())));
        }
        return new SignerIdentifier(((IssuerAndSerialNumber) id).toBC());
    }

    static boolean same(ObjectID a, ObjectID b) {
        return a != null && b != null && a.getID().equals(b.getID());
    }
}
