/* Stubs-only helper of the cms stand-ins (IAIK has no such class): JCE names of CMS content-encryption algorithms. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * Maps content-encryption OIDs to a JCE key algorithm, a key size and a CBC transformation name;
 * an OID not listed here throws NoSuchAlgorithmException.
 */
final class CipherAlgs {
    private CipherAlgs() {
    }

    static String keyAlgorithm(AlgorithmID a) throws NoSuchAlgorithmException {
        String oid = BCUtil.oid(a);
        if (oid.equals("1.2.840.113549.3.7")) return "DESede";
        if (oid.equals("1.3.14.3.2.7")) return "DES";
        if (oid.startsWith("2.16.840.1.101.3.4.1.")) return "AES";
        throw new NoSuchAlgorithmException("Unsupported content-encryption algorithm " + oid);
    }

    static int keyBits(AlgorithmID a) throws NoSuchAlgorithmException {
        String oid = BCUtil.oid(a);
        if (oid.equals("2.16.840.1.101.3.4.1.22")) return 192;
        if (oid.equals("2.16.840.1.101.3.4.1.42")) return 256;
        if (oid.startsWith("2.16.840.1.101.3.4.1.")) return 128;
        return keyAlgorithm(a).equals("DES") ? 56 : 168;
    }

    static String transformation(AlgorithmID a) throws NoSuchAlgorithmException {
        return keyAlgorithm(a) + "/CBC/PKCS5Padding";
    }
}
