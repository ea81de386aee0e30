/* Stand-in for IAIK's iaik.tsp.TimeStampToken (not served by any registry): an RFC 3161 time-stamp token, a CMS SignedData
   over a TSTInfo, parsed with the iaik.cms.SignedData stand-in and verified through the installed SecurityProvider. */
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.BCUtil;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;

public class TimeStampToken {
    private final byte[] encoded;
    private final SignedData signedData;
    private final TSTInfo tstInfo;

    public TimeStampToken(byte[] encoded) throws CMSParsingException, CodingException {
        this.encoded = encoded;
        try {
            signedData = new SignedData(new ByteArrayInputStream(encoded));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            InputStream in = signedData.getInputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) content.write(buf, 0, n);
            if (signedData.getSignerInfos().length == 0) throw new CMSParsingException("TimeStampToken without signer");
            if (content.size() == 0) throw new CMSParsingException("TimeStampToken without TSTInfo");
            tstInfo = new TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo.getInstance(new ASN1InputStream(content.toByteArray()).readObject()));
        } catch (IOException e) {
            throw new CodingException("Invalid TimeStampToken: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new CodingException("Invalid TimeStampToken: " + e);
        }
    }

    public TimeStampToken(ASN1Object obj) throws CMSParsingException, CodingException {
        this(encode(obj));
    }

    private static byte[] encode(ASN1Object obj) throws CodingException {
        try {
            return BCUtil.toBC(obj).getEncoded("DER");
        } catch (Exception e) {
            throw new CodingException("Invalid TimeStampToken: " + e.getMessage());
        }
    }

    public TSTInfo getTSTInfo() {
        return tstInfo;
    }

    public SignerInfo getSignerInfo() {
        return signedData.getSignerInfos()[0];
    }

    /** The TSA certificate carried in the token, or null. */
    public X509Certificate getSigningCertificate() {
        for (X509Certificate c : signedData.getX509Certificates()) {
            if (getSignerInfo().getSignerIdentifier().identifiesCert(c)) return c;
        }
        return null;
    }

    /** The first ESSCertID of the signingCertificate(V2) attribute, or null. */
    public ESSCertID getCertID() {
        try {
            Attribute a = getSignerInfo().getSignedAttribute(SigningCertificateV2.oid);
            SigningCertificate sc = a != null ? new SigningCertificateV2(a.getValue()[0]) : null;
            if (sc == null) {
                a = getSignerInfo().getSignedAttribute(iaik.asn1.ObjectID.signingCertificate);
                sc = a != null ? new SigningCertificate(a.getValue()[0]) : null;
            }
            return sc == null || sc.getESSCertIDs().length == 0 ? null : sc.getESSCertIDs()[0];
        } catch (CodingException e) {
            return null;
        }
    }

    /** Checks the token's signature with the TSA certificate and that the token names that certificate. */
    public void verifyTimeStampToken(java.security.cert.X509Certificate tsaCert) throws TspVerificationException {
        try {
            X509Certificate cert = tsaCert instanceof X509Certificate ? (X509Certificate) tsaCert
                    : new X509Certificate(tsaCert.getEncoded());
            if (!getSignerInfo().getSignerIdentifier().identifiesCert(cert)) {
                throw new TspVerificationException("The time-stamp token is not signed by " + tsaCert.getSubjectX500Principal());
            }
            ESSCertID id = getCertID();
            if (id != null) {
                String alg = BCUtil.digestName(id.getHashAlgorithm().getAlgorithm().getID());
                if (!Arrays.equals(MessageDigest.getInstance(alg).digest(cert.getEncoded()), id.getCertHash())) {
                    throw new TspVerificationException("The ESS certificate ID does not match the TSA certificate");
                }
            }
            signedData.verify(cert.getPublicKey(), 0);
        } catch (TspVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new TspVerificationException("Time-stamp token verification failed: " + e.getMessage());
        }
    }

    public byte[] getEncoded() throws CMSException {
        return encoded.clone();
    }

    public byte[] toByteArray() {
        return encoded.clone();
    }

    public ASN1Object toASN1Object() throws CMSException {
        try {
            return BCUtil.fromBC(new ASN1InputStream(encoded).readObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
