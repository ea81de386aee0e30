/* Stand-in for IAIK's iaik.asn1.structures.AlgorithmID (not served by any registry): an AlgorithmIdentifier
   (OID + optional parameters) with the JCA names the project asks for; DER work hands on to BouncyCastle 1.46. */
package iaik.asn1.structures;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class AlgorithmID implements ASN1Type, Cloneable {
    /** OID -> {name, implementation name, raw implementation name, "null"|"absent" default parameters}. */
    private static final Map<String, String[]> TABLE = new LinkedHashMap<String, String[]>();
    private static final Map<String, AlgorithmID> CONSTANTS = new LinkedHashMap<String, AlgorithmID>();

    /**
     * Only the algorithms registered by the def calls below are known to this stub. For any other
     * OID, getName falls back to the ObjectID name, getImplementationName and
     * getRawImplementationName throw NoSuchAlgorithmException, and getAlgorithmID gives null.
     * IAIK's AlgorithmID knows a much larger set of algorithms.
     */
    private static AlgorithmID def(String oid, String name, String impl, String raw, boolean nullParams) {
        TABLE.put(oid, new String[] { name, impl, raw });
        AlgorithmID a = new AlgorithmID(new ObjectID(oid));
        a.absentAsNull = nullParams;
        CONSTANTS.put(oid, a);
        return a;
    }

    public static final AlgorithmID md5 = def("1.2.840.113549.2.5", "MD5", "MD5", "MD5", true);
    public static final AlgorithmID sha1 = def("1.3.14.3.2.26", "SHA-1", "SHA", "SHA", true);
    public static final AlgorithmID sha224 = def("2.16.840.1.101.3.4.2.4", "SHA-224", "SHA224", "SHA224", true);
    public static final AlgorithmID sha256 = def("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA256", "SHA256", true);
    public static final AlgorithmID sha384 = def("2.16.840.1.101.3.4.2.2", "SHA-384", "SHA384", "SHA384", true);
    public static final AlgorithmID sha512 = def("2.16.840.1.101.3.4.2.3", "SHA-512", "SHA512", "SHA512", true);
    public static final AlgorithmID ripeMd160 = def("1.3.36.3.2.1", "RIPEMD160", "RIPEMD160", "RIPEMD160", true);
    public static final AlgorithmID rsaEncryption = def("1.2.840.113549.1.1.1", "RSA", "RSA", "RSA", true);
    public static final AlgorithmID md5WithRSAEncryption = def("1.2.840.113549.1.1.4", "MD5withRSA", "MD5/RSA", "MD5withRSA", true);
    public static final AlgorithmID sha1WithRSAEncryption = def("1.2.840.113549.1.1.5", "SHA1withRSA", "SHA/RSA", "SHA1withRSA", true);
    public static final AlgorithmID sha224WithRSAEncryption = def("1.2.840.113549.1.1.14", "SHA224withRSA", "SHA224/RSA", "SHA224withRSA", true);
    public static final AlgorithmID sha256WithRSAEncryption = def("1.2.840.113549.1.1.11", "SHA256withRSA", "SHA256/RSA", "SHA256withRSA", true);
    public static final AlgorithmID sha384WithRSAEncryption = def("1.2.840.113549.1.1.12", "SHA384withRSA", "SHA384/RSA", "SHA384withRSA", true);
    public static final AlgorithmID sha512WithRSAEncryption = def("1.2.840.113549.1.1.13", "SHA512withRSA", "SHA512/RSA", "SHA512withRSA", true);
    public static final AlgorithmID dsa = def("1.2.840.10040.4.1", "DSA", "DSA", "DSA", false);
    public static final AlgorithmID dsaWithSHA1 = def("1.2.840.10040.4.3", "SHA1withDSA", "SHA/DSA", "SHA1withDSA", false);
    public static final AlgorithmID ecPublicKey = def("1.2.840.10045.2.1", "ECDSA", "ECDSA", "ECDSA", false);
    public static final AlgorithmID ecdsa_With_SHA1 = def("1.2.840.10045.4.1", "SHA1withECDSA", "SHA/ECDSA", "SHA1withECDSA", false);
    public static final AlgorithmID ecdsa_With_SHA256 = def("1.2.840.10045.4.3.2", "SHA256withECDSA", "SHA256/ECDSA", "SHA256withECDSA", false);
    public static final AlgorithmID ecdsa_With_SHA384 = def("1.2.840.10045.4.3.3", "SHA384withECDSA", "SHA384/ECDSA", "SHA384withECDSA", false);
    public static final AlgorithmID ecdsa_With_SHA512 = def("1.2.840.10045.4.3.4", "SHA512withECDSA", "SHA512/ECDSA", "SHA512withECDSA", false);
    public static final AlgorithmID des_EDE3_CBC = def("1.2.840.113549.3.7", "DESede/CBC", "DESede/CBC/PKCS5Padding", "DESede", false);
    public static final AlgorithmID aes128_CBC = def("2.16.840.1.101.3.4.1.2", "AES128/CBC", "AES/CBC/PKCS5Padding", "AES", false);
    public static final AlgorithmID aes192_CBC = def("2.16.840.1.101.3.4.1.22", "AES192/CBC", "AES/CBC/PKCS5Padding", "AES", false);
    public static final AlgorithmID aes256_CBC = def("2.16.840.1.101.3.4.1.42", "AES256/CBC", "AES/CBC/PKCS5Padding", "AES", false);

    private ObjectID algorithm;
    private ASN1Object parameter;
    private boolean absentAsNull = true;

    public AlgorithmID() {
    }

    public AlgorithmID(ObjectID algorithm) {
        this(algorithm, null);
    }

    /** Absent parameters are encoded as NULL where that is the usual form (RSA, digests), else omitted. */
    public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
        this.algorithm = algorithm;
        this.parameter = parameter;
        AlgorithmID known = CONSTANTS.get(algorithm.getID());
        absentAsNull = known == null || known.absentAsNull;
    }

    public AlgorithmID(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || !(obj.countComponents() >= 1) || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid AlgorithmIdentifier: " + obj);
        }
        algorithm = (ObjectID) obj.getComponentAt(0);
        parameter = null;
        absentAsNull = false;
        if (obj.countComponents() > 1) {
            ASN1Object p = obj.getComponentAt(1);
            if (p instanceof NULL) {
                absentAsNull = true;
            } else {
                parameter = p;
            }
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(algorithm);
        if (parameter != null) {
            seq.addComponent(parameter);
        } else if (absentAsNull) {
            seq.addComponent(new NULL());
        }
        return seq;
    }

    public byte[] getEncoded() {
        return DerCoder.encode(toASN1Object());
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    public ASN1Object getParameter() {
        return parameter;
    }

    public void setParameter(ASN1Object parameter) {
        this.parameter = parameter;
    }

    /** Sets the parameters from JCA AlgorithmParameters (null removes them). */
    public void setAlgorithmParameters(AlgorithmParameters params) {
        if (params == null) {
            parameter = null;
            return;
        }
        try {
            parameter = DerCoder.decode(params.getEncoded());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot encode algorithm parameters: " + e, e);
        }
    }

    public void encodeAbsentParametersAsNull(boolean asNull) {
        absentAsNull = asNull;
    }

    private String[] entry() {
        return algorithm == null ? null : TABLE.get(algorithm.getID());
    }

    /** A JCA algorithm name (digests: "SHA-1", "SHA-256", ...; signatures: "SHA256withRSA", ...). */
    public String getName() {
        String[] e = entry();
        return e != null ? e[0] : algorithm == null ? null : algorithm.getName();
    }

    /** The implementation name: "SHA", "SHA256", "RSA", "SHA256/RSA", "DESede/CBC/PKCS5Padding", ... */
    public String getImplementationName() throws NoSuchAlgorithmException {
        String[] e = entry();
        if (e == null) {
            throw new NoSuchAlgorithmException("No implementation known for " + algorithm);
        }
        return e[1];
    }

    /** The bare algorithm name (key algorithm for ciphers, JCA name for signatures): "DESede", "AES", "SHA256withRSA". */
    public String getRawImplementationName() throws NoSuchAlgorithmException {
        String[] e = entry();
        if (e == null) {
            throw new NoSuchAlgorithmException("No implementation known for " + algorithm);
        }
        return e[2];
    }

    private static String norm(String s) {
        return s == null ? "" : s.replace("-", "").replace("_", "").toUpperCase();
    }

    /** The algorithm for a name (JCA or implementation name, e.g. "SHA1", "SHA-256", "SHA256") or dotted OID; null if unknown. */
    public static AlgorithmID getAlgorithmID(String name) {
        if (name == null) {
            return null;
        }
        String n = norm(name.trim());
        for (Map.Entry<String, String[]> e : TABLE.entrySet()) {
            String[] v = e.getValue();
            if (e.getKey().equals(name.trim()) || norm(v[0]).equals(n) || norm(v[1]).equals(n) || norm(v[2]).equals(n)) {
                return (AlgorithmID) CONSTANTS.get(e.getKey()).clone();
            }
        }
        return null;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof AlgorithmID)) {
            return false;
        }
        return algorithm != null && algorithm.equals(((AlgorithmID) o).algorithm);
    }

    public int hashCode() {
        return algorithm == null ? 0 : algorithm.hashCode();
    }

    public String toString() {
        String n = getName();
        return n != null ? n : String.valueOf(algorithm);
    }
}
