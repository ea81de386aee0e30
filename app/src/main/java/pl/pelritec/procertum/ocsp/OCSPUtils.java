package pl.pelritec.procertum.ocsp;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

/**
 * Operacje na odpowiedziach OCSP.
 */
public class OCSPUtils {

	/**
	 * Wyciąga odpowiedź podstawową (BasicOCSPResponse) z zakodowanej odpowiedzi OCSP.
	 *
	 * @param ocspResponse zakodowana odpowiedź OCSP (OCSPResponse)
	 * @return zakodowana odpowiedź podstawowa
	 * @throws CMSException gdy odpowiedzi nie da się zdekodować
	 */
	public static byte[] getBasicOCSPResponseFromBytes(byte[] ocspResponse) throws CMSException {
		try {
			OCSPResponse response = new OCSPResponse(ocspResponse);
			if (response.getResponse() == null) {
				throw new CMSException("Odpowiedź OCSP nie zawiera odpowiedzi podstawowej");
			}
			return response.getResponse().getEncoded();
		} catch (CodingException e) {
			throw new CMSException("Błąd dekodowania odpowiedzi OCSP: " + e.getMessage());
		} catch (UnknownResponseException e) {
			throw new CMSException("Nieznany typ odpowiedzi OCSP: " + e.getMessage());
		}
	}
}
