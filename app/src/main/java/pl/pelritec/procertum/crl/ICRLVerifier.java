package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * 	<b> Klasa skupiająca wszystkie metody związane z weryfikacją statusu certyfikatu 
 * z wykorzystaniem list CRL. </b>
 */
interface ICRLVerifier {

	 /**
     * Weryfikuje poprzez CRL i zwraca status certyfikatu.
     * 
     * @param cert certyfikat klucza publicznego, status którego ma być określony
     * @param verificationDate data weryfikacji
     * @param currentDate bieżąca data
     * @return status certyfikatu
     */
    CertStatus verify (X509Certificate cert, Date verificationDate, Date currentDate)
    		throws UniCRLException, CertificateException;
    
    
    /**
	 * Funkcja weryfikuje status certyfikatu na podstawie podanej listy CRL
	 * 
	 * @param cert
	 *            certyfikatu X509v3, który sprawdzamy na liście CRL
	 * @param verificationDate
	 * 	          data weryfikacji
	 * @param currentDate
	 * 	          data aktualna
	 * @param crl
	 * 			  lista CRL
	 * 
	 * @return status certyfikatu
	 */
	CertStatus verify(X509Certificate cert, Date verificationDate, Date currentDate, X509CRL crl)
	throws UniCRLException, CertificateException, CRLException;
	
	
	/**
	 * Funkcja ustali status certyfikatu <code>cert</code> na podstawie listy CRL spod podanego adresu <code>url</code>
	 * @param cert certyfikat, którego status chcemy ustalić
	 * @param url adres listy CRL dla certyfikatu
	 * @param verificationDate data weryfikacji
	 * @return status certyfikatu
	 * @throws MalformedURLException podany adres URL nie jest poprawny
	 * @throws CRLException błąd kodowania listy CRL
	 */
	CertStatus verify(X509Certificate cert, String url, Date verificationDate)
	throws UniCRLException, CertificateException, MalformedURLException, CRLException;
	
	
	
	/**
	 * Funkcja weryfikuje status certyfikatu na podstawie podanych list CRL.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat
	 * @param verificationDate
	 * 	          data weryfikacji
	 * @param currentDate
	 * 	          bieżąca data
	 * @param crls
	 *            listy CRL
	 *
	 * @return status certyfikatu
	 */
	CertStatus verify(X509Certificate cert, Date verificationDate, Date currentDate, Collection<java.security.cert.X509CRL> crls)
	throws UniCRLException, CertificateException;
	

    /**
     * Weryfikuje poprzez CRL i zwraca status certyfikatu.
     * 
     * @param cert certyfikat klucza publicznego, status którego ma być określony
     * @param verificationDate data weryfikacji
     * @param currentDate bieżąca data
     * @param revReq      tryb weryfikacji
     * @param revReqIssuer tryb weryfikacji dla wystawcy
     * @param issuerCertificates certyfikaty wystawców
     * @param crlCollections kolekcje z listami CRL
     * @param dataCollections kolekcje z zawartością list CRL
     * 
     * @return status certyfikatu
     */
    CertStatus verifyExt(X509Certificate cert,
    		             Date verificationDate,
                         Date currentDate,
                         EnuRevReq revReq,
                         EnuRevReq revReqIssuer,
                         List<X509Certificate> issuerCertificates,
                         List<Collection<java.security.cert.X509CRL>> crlCollections,
                         List<Collection<byte[]>> dataCollections)
    		throws UniCRLException, CertificateException;
    
    /**
     * Weryfikuje poprzez CRL na podstawie przekazanych danych i zwraca status certyfikatu.
     * 
     * @param cert certyfikat klucza publicznego, status którego ma być określony
     * @param verificationDate data weryfikacji
     * @param currentDate bieżąca data
     * @return status certyfikatu
     */
	CertStatus verifyOnGivenData(X509Certificate cert,
			Date verificationDate,
            Date currentDate,
            Date crlDate,
            EnuRevReq revReq,
            EnuRevReq revReqIssuer,
            List<X509Certificate> issuerCertificates,
			List<Collection<java.security.cert.X509CRL>> crlCollections,
            List<Collection<byte[]>> dataCollections)
			throws CertificateException, UniCRLStatusUNDETERMINEDException;
	
	/**
     * Weryfikuje i zwraca status certyfikatu na podstawie podanych list CRL
     * @param crlCollection kolekcja list CRL używanych podczas weryfikacji
     * @throws CertificateException błąd weryfikacji statusu certyfikatu
     * @throws UniCRLStatusUNDETERMINEDException  status certyfikatu nie udało się ustalić
     */ 
	CertStatus verifyOnGivenCRLs(X509Certificate cert, Collection<java.security.cert.X509CRL> crlCollection,
			Date verificationDate, Date currentDate) throws CertificateException, UniCRLStatusUNDETERMINEDException;
	
	/**
     * Weryfikuje poprzez CRL i zwraca status certyfikatu na zadany czas.
     *  
     * @param cert certyfikat klucza publicznego, status którego ma być określony
     * @param queryTime data weryfikacji
     * @param currentDate bieżąca data
     * @return status certyfikatu
     */
    public abstract CertStatus verifyOnGivenTime(X509Certificate cert,
				                         Date queryTime,
				                         Date currentDate,
				                         EnuRevReq revReq,
				                         EnuRevReq revReqIssuer)
    				 throws UniCRLException, CertificateException;
    
}
