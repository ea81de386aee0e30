/* Stand-in for IAIK's iaik.x509.ocsp.Response (not served by any registry): the typed content of an
   OCSP ResponseBytes. */
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

public interface Response {

    ObjectID getResponseType();

    String getName();

    byte[] getEncoded();
}
