/* Stand-in for IAIK's iaik.x509.ocsp.OCSPRequest (not served by any registry): an unsigned RFC 2560
   OCSPRequest (request list, nonce and other request extensions), DER-encoded with BouncyCastle 1.46. */
package iaik.x509.ocsp;

import iaik.asn1.DerCoder;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.X509Extension;

public class OCSPRequest {

    private Request[] requestList = new Request[0];
    private byte[] nonce;
    private final Map<String, X509Extension> extensions = new LinkedHashMap<String, X509Extension>();

    public OCSPRequest() {
    }

    public void setRequestList(Request[] requests) {
        requestList = requests.clone();
    }

    public Request[] getRequestList() {
        return requestList.clone();
    }

    /** Adds the id-pkix-ocsp-nonce extension; its value is the nonce as an OCTET STRING. */
    public void setNonce(byte[] nonce) {
        this.nonce = nonce.clone();
        extensions.put(BasicOCSPResponse.NONCE_OID,
                new X509Extension(false, new DEROctetString(new DEROctetString(nonce).getDEREncoded())));
    }

    public byte[] getNonce() {
        return nonce == null ? null : nonce.clone();
    }

    /** The nonce inside an extension value: the OCTET STRING's contents, or the raw value. */
    static byte[] unwrapNonce(byte[] extnValue) {
        try {
            return ASN1OctetString.getInstance(org.bouncycastle.asn1.ASN1Object.fromByteArray(extnValue)).getOctets();
        } catch (Exception e) {
            return extnValue;
        }
    }

    public void addExtension(V3Extension extension) throws X509ExtensionException {
        byte[] value = DerCoder.encode(extension.toASN1Object());
        extensions.put(extension.getObjectID().getID(),
                new X509Extension(extension.isCritical(), new DEROctetString(value)));
    }

    public byte[] getEncoded() {
        ASN1EncodableVector list = new ASN1EncodableVector();
        for (Request r : requestList) {
            list.add(r.toBC());
        }
        org.bouncycastle.asn1.x509.X509Extensions exts = null;
        if (!extensions.isEmpty()) {
            Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>();
            Vector<X509Extension> values = new Vector<X509Extension>();
            for (Map.Entry<String, X509Extension> e : extensions.entrySet()) {
                oids.add(new ASN1ObjectIdentifier(e.getKey()));
                values.add(e.getValue());
            }
            exts = new org.bouncycastle.asn1.x509.X509Extensions(oids, values);
        }
        // The request is always encoded with no requestorName and no optionalSignature, since both
        // are passed as null; IAIK's OCSPRequest can also be given a requestor name and be signed,
        // which this stub does not offer.
        TBSRequest tbs = new TBSRequest(null, new DERSequence(list), exts);
        return new org.bouncycastle.asn1.ocsp.OCSPRequest(tbs, null).getDEREncoded();
    }
}
