package pl.pelritec.procertum;

import iaik.asn1.structures.AlgorithmID;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa pomocnicza m.in. do weryfikacji czy podane identyfikatory algorytmów
 * są wspierane przez biblioteki IAIK.
 *
 */
public class Algorithms {

	/**
	 * Metoda sprawdzająca czy podany identyfikator algorytmu jest wspierany przez biblioteki IAIK.
	 * @param alg Algorytm do sprawdzenia.
	 * @throws PKIException gdy algorytm nie jest wspierany
	 */
	public static void checkSupportedAlgorithm(String alg) throws PKIException {
		// alg must not be null. Only MD5 is rejected: the IAIK MD5 OID and the two XML signature
		// URIs below throw PKIException. Any other identifier returns normally, including one that
		// is not recognised.
		if(alg.equals(AlgorithmID.md5.getAlgorithm().getID())) {
			throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, AlgorithmID.md5.getAlgorithm().getNameAndID());
		} else if(alg.equals("http://www.w3.org/2001/04/xmldsig-more#md5")) {
			throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, "MD5 (http://www.w3.org/2001/04/xmldsig-more#md5)");
		} else if(alg.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-md5")) {
			throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, "RSA-MD5 (http://www.w3.org/2001/04/xmldsig-more#rsa-md5)");
		}
	}
	
}
