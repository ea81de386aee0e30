/* Stand-in for IAIK's iaik.x509.ocsp.OCSPResponse (not served by any registry): an RFC 2560
   OCSPResponse parsed with BouncyCastle 1.46's asn1.ocsp classes. */
package iaik.x509.ocsp;

import iaik.asn1.CodingException;

public class OCSPResponse {

    private final byte[] encoded;
    private final int responseStatus;
    private final ResponseBytes responseBytes;

    public OCSPResponse(byte[] encoded) throws CodingException, UnknownResponseException {
        org.bouncycastle.asn1.ocsp.OCSPResponse value;
        try {
            value = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(
                    org.bouncycastle.asn1.ASN1Object.fromByteArray(encoded));
            responseStatus = value.getResponseStatus().getValue().intValue();
        } catch (Exception e) {
            throw new CodingException("Invalid OCSPResponse: " + e);
        }
        this.encoded = encoded.clone();
        responseBytes = value.getResponseBytes() == null ? null : new ResponseBytes(value.getResponseBytes());
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public ResponseBytes getResponseBytes() {
        return responseBytes;
    }

    /** The response carried in the responseBytes, null when there are none (unsuccessful status). */
    public Response getResponse() {
        return responseBytes == null ? null : responseBytes.getResponse();
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
