/* Stand-in for IAIK's iaik.x509.ocsp.BasicOCSPResponse (not served by any registry): an RFC 2560
   BasicOCSPResponse read with BouncyCastle 1.46's asn1.ocsp classes; the responder's signature is checked
   with the JCA over the received tbsResponseData bytes. */
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BasicOCSPResponse implements Response {

    public static final ObjectID responseType = new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");

    static final String NONCE_OID = "1.3.6.1.5.5.7.48.1.2";

    private final byte[] encoded;
    private final org.bouncycastle.asn1.ocsp.BasicOCSPResponse value;
    private final Date producedAt;
    private final SingleResponse[] responses;
    private final X509Certificate[] certificates;

    public BasicOCSPResponse(byte[] encoded) throws CodingException {
        try {
            value = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(
                    org.bouncycastle.asn1.ASN1Object.fromByteArray(encoded));
            ResponseData data = value.getTbsResponseData();
            producedAt = data.getProducedAt().getDate();
            ASN1Sequence seq = data.getResponses();
            responses = new SingleResponse[seq.size()];
            for (int i = 0; i < responses.length; i++) {
                responses[i] = new SingleResponse(
                        org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(seq.getObjectAt(i)));
            }
            ASN1Sequence certs = value.getCerts();
            certificates = new X509Certificate[certs == null ? 0 : certs.size()];
            for (int i = 0; i < certificates.length; i++) {
                certificates[i] = new X509Certificate(certs.getObjectAt(i).getDERObject().getDEREncoded());
            }
        } catch (Exception e) {
            throw new CodingException("Invalid BasicOCSPResponse: " + e);
        }
        this.encoded = encoded.clone();
    }

    public ObjectID getResponseType() {
        return responseType;
    }

    public String getName() {
        return "BasicOCSPResponse";
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public Date getProducedAt() {
        return producedAt;
    }

    public ResponderID getResponderID() {
        return new ResponderID(value.getTbsResponseData().getResponderID());
    }

    public boolean containsCertificates() {
        return certificates.length > 0;
    }

    /** The nonce from the response extensions, null when there is none. */
    public byte[] getNonce() {
        org.bouncycastle.asn1.x509.X509Extensions exts = value.getTbsResponseData().getResponseExtensions();
        X509Extension nonce = exts == null ? null : exts.getExtension(new ASN1ObjectIdentifier(NONCE_OID));
        return nonce == null ? null : OCSPRequest.unwrapNonce(nonce.getValue().getOctets());
    }

    /** The entry for the CertID held by reqCert, null when the response has none. */
    public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
        if (!(reqCert.getReqCert() instanceof CertID)) {
            throw new OCSPException("Only a CertID ReqCert can be matched against an OCSP response");
        }
        CertID id = (CertID) reqCert.getReqCert();
        for (SingleResponse r : responses) {
            if (id.matches(r.certIdBC())) {
                return r;
            }
        }
        return null;
    }

    /**
     * The entry for cert issued by issuerCert, computed with each entry's own hash algorithm (or with
     * hashAlgorithm when given), null when the response has none.
     */
    public SingleResponse getSingleResponse(X509Certificate cert, X509Certificate issuerCert,
            iaik.asn1.structures.AlgorithmID hashAlgorithm) throws OCSPException {
        for (SingleResponse r : responses) {
            org.bouncycastle.asn1.ocsp.CertID bc = r.certIdBC();
            String alg = hashAlgorithm != null ? hashAlgorithm.getAlgorithm().getID()
                    : bc.getHashAlgorithm().getObjectId().getId();
            try {
                byte[] nameHash = CertID.hash(alg, cert.getIssuerX500Principal().getEncoded());
                byte[] keyHash = CertID.hash(alg, CertID.keyBits(issuerCert.getPublicKey()));
                if (alg.equals(bc.getHashAlgorithm().getObjectId().getId())
                        && Arrays.equals(nameHash, bc.getIssuerNameHash().getOctets())
                        && Arrays.equals(keyHash, bc.getIssuerKeyHash().getOctets())
                        && cert.getSerialNumber().equals(bc.getSerialNumber().getValue())) {
                    return r;
                }
            } catch (NoSuchAlgorithmException e) {
                throw new OCSPException("Unsupported CertID hash algorithm " + alg);
            }
        }
        return null;
    }

    /**
     * Verifies the responder's signature with the certificate in the response that the ResponderID names
     * and returns that certificate (whose trust the caller still has to establish).
     */
    public X509Certificate verify() throws OCSPException, NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {
        X509Certificate signer = null;
        org.bouncycastle.asn1.ocsp.ResponderID rid = value.getTbsResponseData().getResponderID();
        for (X509Certificate c : certificates) {
            boolean match;
            if (rid.getName() != null) {
                match = new X500Principal(rid.getName().getDEREncoded()).equals(c.getSubjectX500Principal());
            } else {
                match = Arrays.equals(rid.getKeyHash(), CertID.hash("SHA-1", CertID.keyBits(c.getPublicKey())));
            }
            if (match) {
                signer = c;
                break;
            }
        }
        if (signer == null) {
            throw new OCSPException("The response does not contain the responder's certificate");
        }
        String alg = value.getSignatureAlgorithm().getObjectId().getId();
        Signature sig;
        try {
            sig = Signature.getInstance(alg);
        } catch (NoSuchAlgorithmException e) {
            sig = Signature.getInstance(alg, new BouncyCastleProvider());
        }
        sig.initVerify(signer.getPublicKey());
        sig.update(tbsResponseDataBytes());
        if (!sig.verify(value.getSignature().getBytes())) {
            throw new SignatureException("OCSP response signature verification failed");
        }
        return signer;
    }

    /** The tbsResponseData exactly as received: the first element of the outer SEQUENCE. */
    private byte[] tbsResponseDataBytes() throws SignatureException {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encoded);
            in.read();
            readLength(in);
            int start = encoded.length - in.available();
            in.read();
            int len = readLength(in);
            int end = encoded.length - in.available() + len;
            return Arrays.copyOfRange(encoded, start, end);
        } catch (IOException e) {
            throw new SignatureException("Cannot read tbsResponseData: " + e.getMessage());
        }
    }

    private static int readLength(ByteArrayInputStream in) throws IOException {
        int first = in.read();
        if (first < 0x80) {
            return first;
        }
        int n = first & 0x7f;
        if (n == 0 || n > 4) {
            throw new IOException("unsupported length encoding");
        }
        int len = 0;
        for (int i = 0; i < n; i++) {
            len = (len << 8) | in.read();
        }
        return len;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BasicOCSPResponse: responderID ").append(getResponderID())
                .append(", producedAt ").append(producedAt);
        for (SingleResponse r : responses) {
            sb.append("\n  ").append(r);
        }
        return sb.toString();
    }
}
