/* Stand-in for IAIK's iaik.x509.ocsp.ResponseBytes (not served by any registry): responseType plus the
   parsed response, read with BouncyCastle 1.46. */
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class ResponseBytes {

    private final ObjectID responseType;
    private final Response response;

    ResponseBytes(org.bouncycastle.asn1.ocsp.ResponseBytes value) throws CodingException, UnknownResponseException {
        responseType = new ObjectID(value.getResponseType().getId());
        if (!BasicOCSPResponse.responseType.equals(responseType)) {
            throw new UnknownResponseException("Unknown OCSP response type: " + responseType.getID());
        }
        response = new BasicOCSPResponse(value.getResponse().getOctets());
    }

    public ObjectID getResponseType() {
        return responseType;
    }

    public Response getResponse() {
        return response;
    }
}
