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
 * Interface reprezentujacy weryfikator certyfikatow.
 */
interface CertificateVerifier {

    /**
     * Metoda sprawdzająca poprawność certyfikatu.
     *
     * @param cert certyfikat, którego poprawność jest sprawdzana
     * @param validityDate data, w której certyfikat powinien być poprawny
     * @param verificationDate data weryfikacji
     * @return status certyfikatu
     * @throws UniCRLException w przypadku niepowodzenia weryfikacji
     * @throws CertificateException w przypadku posiadania
     *                              przez weryfikowany certyfikat błędnych danych
     */
    public CertStatus verifyCertificate(X509Certificate cert, Date validityDate, Date verificationDate) throws UniCRLException, CertificateException;

    /**
     * Metoda sprawdzająca poprawność certyfikatu na podstawie podanych list CRL.
     *
     * @param cert certyfikat, którego poprawność jest sprawdzana
     * @param validityDate data, w której certyfikat powinien być poprawny
     * @param assignedDate data weryfikacji
     * @param crls
     *            kolekcja list CRL do sprawdzenia statusu certyfikatu
     * @return status certyfikatu
     * @throws CertificateException w przypadku posiadania
     *                              przez weryfikowany certyfikat błędnych danych
     * @throws UniCRLException in case of verification error
     */
    public CertStatus verifyCertificate(X509Certificate cert, Date validityDate, Date assignedDate, Collection<java.security.cert.X509CRL> crls) throws UniCRLException, CertificateException;

    /**
     * Metoda sprawdzająca poprawność certyfikatu.
     *
     * @param cert certyfikat, którego poprawność jest sprawdzana
     * @param date data, w której certyfikat powinien byc poprawny
     * @param crlUrl adres listy CRL do wykorzystania
     * @return status certyfikatu
     * @throws UniCRLException w przypadku niepowodzenia weryfikacji
     */
    public CertStatus verifyCertificate(X509Certificate cert, String crlUrl, Date date) throws UniCRLException, CertificateException, MalformedURLException, CRLException;

    /**
     * Metoda sprawdzająca poprawność certyfikatu.
     *
     * @param cert certyfikat, którego poprawność jest sprawdzana
     * @param validityDate data, w której certyfikat powinien być poprawny
     * @param assignedDate data weryfikacji
     * @param crl lista CRL
     * @return status certyfikatu
     * @throws UniCRLException w przypadku niepowodzenia weryfikacji
     * @throws CertificateException w przypadku posiadania
     *                              przez weryfikowany certyfikat błędnych danych
     * @throws CRLException in case of parsing error
     */
    public CertStatus verifyCertificate(X509Certificate cert, Date validityDate, Date assignedDate, X509CRL crl) throws UniCRLException, CertificateException, CRLException;

    /**
     * Metoda sprawdzająca poprawność certyfikatu.
     *
     * @param cert certyfikat, którego poprawność jest sprawdzana
     * @param validityDate data, w której certyfikat powinien być poprawny
     * @param assignedDate data weryfikacji
     * @param crlRequestRevReq    tryb weryfikacji przez listy CRL
     * @param ocspRequestRevReq   tryb weryfikacji przez OCSP
     * @return status certyfikatu
     * @throws UniCRLException in case of verification error
     * @throws CertificateException in case of parsing error
     */
    public CertStatus verifyCertificate(X509Certificate cert, Date validityDate, Date assignedDate,
                                        EnuRevReq crlRequestRevReq, EnuRevReq ocspRequestRevReq) throws UniCRLException, CertificateException;


    /**
     * Metoda weryfikuje certyfikat na podstawie przekazanych list CRL.
     *
     * @param certificate certyfikat do weryfikacji
     * @param crls poszczególne listy CRL
     * @param revocationCheckTime czas na jaki ma zostać wykonana weryfikacja
     * @param certificateIssuenceTime czas wystawienia certyfikatu
     * @return status certyfikatu
     * @throws CertificateException in case of parsing error
     * @throws UniCRLStatusUNDETERMINEDException gdy nie udało się ustalić statusu certyfikatu
     */
    public CertStatus verifyCertificate(X509Certificate certificate, Collection<java.security.cert.X509CRL> crls, Date revocationCheckTime, Date certificateIssuenceTime) throws CertificateException, UniCRLStatusUNDETERMINEDException;

    /**
     * Metoda weryfikuje certyfikat na podstawie przekazanych danych.
     *
     * @param certificate certyfikat do weryfikacji
     * @param revocationCheckTime czas na jaki ma zostać wykonana weryfikacja
     * @param certificateVerificationTime czas na jaki ma zostać wykonana weryfikacja certyfikatu
     * @param certificateIssuenceTime czas wystawienia certyfikatu
     * @param externalCRLVerificationMode tryb weryfikacji przez listy CRL
     * @param externalOCSPVerificationMode tryb weryfikacji przez OCSP
     * @param crlResponses lista certyfikatów
     * @param crlCollections kolekcje list CRL
     * @param ocspResponses	kolekcje odpowiedzi OCSP
     * @return status certyfikatu
     * @throws CertificateException in case of parsing error
     * @throws UniCRLStatusUNDETERMINEDException gdy nie udało się ustalić statusu certyfikatu
     */
    public CertStatus verifyCertificate(X509Certificate certificate, Date revocationCheckTime, Date certificateVerificationTime, Date certificateIssuenceTime, EnuRevReq externalCRLVerificationMode, EnuRevReq externalOCSPVerificationMode, List<X509Certificate> crlResponses, List<Collection<java.security.cert.X509CRL>> crlCollections, List<Collection<byte[]>> ocspResponses) throws CertificateException, UniCRLStatusUNDETERMINEDException;


    /**
     * Metoda weryfikuje certyfikat.
     *
     * @param certificate certyfikat do weryfikacji
     * @param verificationTime czas na jaki ma zostać wykonana weryfikacja
     * @param certificateIssuenceTime czas wystawienia certyfikatu
     * @param crlRequestRevReq tryb weryfikacji przez listy CRL
     * @param ocspRequestRevReq tryb weryfikacji przez OCSP
     * @param crlResponses lista certyfikatów
     * @param crlCollections kolekcje list CRL
     * @param ocspResponses	kolekcje odpowiedzi OCSP
     * @return status certyfikatu
     * @throws UniCRLException in case of verification error
     * @throws CertificateException in case of parsing error
     */
    public CertStatus verifyCertificate(X509Certificate certificate, Date verificationTime, Date certificateIssuenceTime, EnuRevReq crlRequestRevReq, EnuRevReq ocspRequestRevReq, List<X509Certificate> crlResponses, List<Collection<java.security.cert.X509CRL>> crlCollections, List<Collection<byte[]>> ocspResponses) throws UniCRLException, CertificateException;

}
