/*
 * Derives key identifiers as SHA-1 digests of a certificate's public key, using the key bytes that
 * CertificateInfoUtil extracts.
 */
package pl.pelritec.procertum.util.keyidentifier;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class KIGenerator {

    /**
     * Hashes the bytes returned by getPkcs1PublicKeyV and returns the digest unchanged.
     */
    public static byte[] generatePkValueSha1(X509Certificate cert) throws NoSuchAlgorithmException, IOException {
        byte[] pk = CertificateInfoUtil.getPkcs1PublicKeyV(cert);
        StringUtils.addSpaces(HexUtil.bytesToHex(pk), 2);
        byte[] res = Digest.digest(pk, "SHA1");
        return res;
    }

    /**
     * Works like generatePkValueSha1 but hashes the bytes returned by getPkcs1PublicKeyTLV, so the
     * two methods give different identifiers for the same certificate.
     */
    public static byte[] generatePkTlvSha1(X509Certificate cert) throws NoSuchAlgorithmException, IOException {
        byte[] pk = CertificateInfoUtil.getPkcs1PublicKeyTLV(cert);
        StringUtils.addSpaces(HexUtil.bytesToHex(pk), 2);
        byte[] res = Digest.digest(pk, "SHA1");
        return res;
    }
}
