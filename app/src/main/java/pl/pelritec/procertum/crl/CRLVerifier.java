package pl.pelritec.procertum.crl;

import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.HoldInstructionCode;
import iaik.x509.extensions.InvalidityDate;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.CumulativeExceptionRegister;
import pl.pelritec.procertum.exception.ExceptionRegister;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.PropertiesUtil;
import pl.pelritec.procertum.util.PropertiesUtilException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;
import pl.pelritec.procertum.util.ocsp.OCSPInfoUtil;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Klasa implementująca algorytm weryfikacji certyfikatu na CRL zgodnie z PKIX.
 */
class CRLVerifier implements ICRLVerifier {
	private static final Logger log = LoggerFactory
			.getLogger(CRLVerifier.class);

	// determinuje miejsce przechowywania list CRL pobranych w wyniku
	// weryfikacji
	protected CRLStore crlStoreCache = null;

	// determinuje magazyn przechowujący stałe listy CRL (dostarczane w
	// konfiguracji)
	protected CRLStore crlStoreMain;

	// czy korzystać z Delta CRL (nieobsługiwane)
	protected boolean useDeltas = false;

	// certyfikat podlegający weryfikacji
	protected X509Certificate certVerified = null;

	// status weryfikowanego certyfikatu
	protected CertStatus certStatus = CertStatus.UNREVOKED;

	// maska powodów
	protected ReasonsMask reasonsMask = new ReasonsMask();

	// czy będzie pobierała na żywo listy CRL brakujące w storze
	protected boolean onLineAllowed = false;

	protected UniCertificateStoreManager certStoreManager = null; // implementacja
																	// magazynu
																	// certyfikatów

	protected UniX509 uniX509 = UniX509Factory.getInstance(); // implementacja
																// obsługi
																// certyfikatów

	// wymagania sprawdzenia unieważnienia dla certyfikatu wystawcy CRL
	private EnuRevReq crlIssuerEndRevReq = EnuRevReq.clrCheck;
	// wymagania sprawdzenia unieważnienia dla certyfikatów CA w ścieżce
	// wystawcy CRL
	private EnuRevReq crlIssuerCaRevReq = EnuRevReq.clrCheck;
	// wymuszone wymagania sprawdzenia unieważnienia, gdy certyfikat wystawcy
	// CRL jest certyfikatem weryfikowanym (unikanie pętli w weryfikacji)
	private static final EnuRevReq CRL_ISSUER_SELF_REV_REQ = EnuRevReq.noCheck;

	/**
	 * Set once any CRL has passed the date, issuer and scope checks for the current certificate.
	 */
	private boolean atLeastOneCrlChecked = false;
	/**
	 * True once a revocation is found or every reason is covered. All loops stop when it becomes
	 * true.
	 */
	private boolean certStatusDetermined;
	private Collection<X509CRL> crlsUsed = new ArrayList<X509CRL>();
	private Date date = null; // zakładany czas weryfikacji certyfikatu,
								// wykorzystywany m.in. podczas doboru list
								// CRL
	private Date cautionDate;
	private Date revValsVerDate = null; // data, na którą należy weryfikować
										// dane o unieważnieniach

	// dane podane do weryfikacji

	private List<java.security.cert.X509Certificate> givenCertVals = null;
	private List<Collection<X509CRL>> givenCrlVals = null;
	private List<Collection<byte[]>> givenOcspVals = null;

	private boolean useGivenData = false;

	private final ExceptionRegister<UniCRLStatusUNDETERMINEDException> statusUndeterminedExceptionRegister = new CumulativeExceptionRegister<UniCRLStatusUNDETERMINEDException>();

	/**
	 * Inicjalizuje obiekt magazynami, z których będą pobierane certyfikaty i
	 * listy CRL.
	 * 
	 * @param certStoreManager
	 *            magazyn certyfikatow
	 * @param crlStoreCache
	 *            kolekcja pobranych list CRL
	 * @param crlStoreMain
	 *            kolekcja stalych list CRL
	 * @param onLineAllowed
	 *            czy wolno pobierać listy CRL na żywo
	 * @param useDeltas
	 *            czy korzystać z Delta CRL
	 */
	CRLVerifier(final UniCertificateStoreManager certStoreManager,
			final CRLStore crlStoreCache, final CRLStore crlStoreMain,
			final boolean onLineAllowed, final boolean useDeltas) {
		this.certStoreManager = certStoreManager;
		this.crlStoreCache = crlStoreCache;
		this.crlStoreMain = crlStoreMain;
		this.useDeltas = useDeltas;
		this.onLineAllowed = onLineAllowed;
	}

	/**
	 * Czysci cache trzymajacy CRL
	 */
	void clearCache() {
		if (log.isDebugEnabled()) {
			log.debug("Próba wyczyszczenia Cache CRL");

		}

		// The cache is optional; with no cache, this is a no-op.
		if (crlStoreCache != null) {
			crlStoreCache.clear();
		}
	}

	/**
	 * Pobiera punkty dystrybucji dla weryfikowanego certyfikatu. Pobiera je z
	 * certyfikatu oraz z konfiguracji.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat.
	 * @return zbiór DistributionPoints do sprawdzenia list CRL.
	 * @throws UniCRLException
	 */
	Set<DistributionPoint> getCrlDistrPoints(final X509Certificate cert)
			throws UniCRLException {
		// LinkedHashSet keeps configured points ahead of those from the certificate. It drops
		// duplicates as judged by DistributionPoint.equals, so a point given in both places is
		// checked once.
		final Set<DistributionPoint> dpCollection = new LinkedHashSet<DistributionPoint>();

		// najpierw szukamy punktów dystrybucji w konfiguracji
		dpCollection.addAll(getCrlDistrPointsFromConfig(cert));

		// potem szukamy punktów dystrybucji w certyfikacie
		dpCollection.addAll(getCrlDistrPointsFromCert(cert));

		return dpCollection;
	}

	/**
	 * Pobiera punkty dystrybucji dla weryfikowanego certyfikatu z certyfikatu
	 * 
	 * @param cert
	 *            weryfikowany certyfikat.
	 * @return zbiór DistributionPoints do sprawdzenia list CRL.
	 */
	Set<DistributionPoint> getCrlDistrPointsFromCert(final X509Certificate cert) {
		if (log.isDebugEnabled()) {
			log.debug("Pobieranie punktów dystrybucji z certyfikatu ("
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
					+ ")");
		}
		// The returned set is fresh and mutable. Callers add a synthetic DP to it. If the
		// extension is absent or unreadable, the set is empty.
		final Set<DistributionPoint> dpSet = new LinkedHashSet<DistributionPoint>();
		try {
			final CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints) cert
					.getExtension(CRLDistributionPoints.oid);
			if (crlDistributionPoints != null) {
				for (final Enumeration<?> e = crlDistributionPoints
						.getDistributionPoints(); e.hasMoreElements();) {
					final DistributionPoint dpCurr = (DistributionPoint) e
							.nextElement();
					dpSet.add(dpCurr);
					if (log.isDebugEnabled()) {
						log.debug("Dodano punkt dystrybucji do wynikowej kolekcji ("
								+ dpCurr.toString() + ")");
					}
				}
			}
		} catch (final X509ExtensionInitException e) {
			log.warn(
					"Nie można odczytać rozszerzenia CRLDistributionPoints z certyfikatu ( "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ ")", e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Pobrano " + dpSet.size()
					+ " punktów dystrybucji z certyfikatu");
		}

		return dpSet;
	}

	/**
	 * Pobiera punkty dystrybucji dla weryfikowanego certyfikatu z konfiguracji
	 * 
	 * @param cert
	 *            weryfikowany certyfikat.
	 * @return zbiór DistributionPoints do sprawdzenia list CRL.
	 * @throws UniCRLException
	 */
	Set<DistributionPoint> getCrlDistrPointsFromConfig(
			final X509Certificate cert) throws UniCRLException {
		if (log.isDebugEnabled()) {
			log.debug("Pobieranie punktów dystrybucji dla certyfikatu z konfiguracji (weryfikowany certyfikat: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
					+ ")");
		}
		final Set<DistributionPoint> dpSet = new LinkedHashSet<DistributionPoint>();
		int urlCount = 0;
		try {
			// klucz konfiguracji zależy od odcisku wystawcy certyfikatu
			final String crlUrlsPropertyKey = PropertiesUtil
					.getPropertyKeyForCertByIssuerFingerPrint(
							"pl.pelritec.procertum.crl.distributionPoint.urls.forCertsIssuedBy",
							cert);
			final String urlsStr = CommonProperties.getInstance().getProperty(
					crlUrlsPropertyKey, "");
			// An empty property means no configured points. A malformed URL is a configuration
			// error and is not skipped.
			if (!"".equals(urlsStr)) {
				try {
					final Set<URL> urls = PropertiesUtil.parseUrls(urlsStr);
					for (final URL url : urls) {
						dpSet.add(new DistributionPoint(new String[] { url
								.toString() }));
					}
					urlCount = urls.size();
				} catch (final MalformedURLException e) {
					log.error(
							"Błąd w konfiguracji adresu URL dla CRL ("
									+ crlUrlsPropertyKey + ")", e);
					throw new UniCRLException(e,
							PKIErrorCode.UNI_CRL_CONFIG_ERROR,
							crlUrlsPropertyKey);
				}
			}
		} catch (final PropertiesUtilException e) {
			log.error("Błąd podczas odczytywania konfiguracji CRL", e);
			throw new UniCRLException(e, PKIErrorCode.UNI_CRL_CONFIG_ERROR,
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		if (log.isDebugEnabled()) {
			log.debug("Odczytano " + urlCount
					+ " różnych adresów URL z konfiguracji");
		}

		return dpSet;
	}

	/**
	 * Sprawdza, czy w zbiorze CRL DistributionPoint znajduje się choć jeden
	 * obiekt z nazwą URI.
	 * 
	 * @param completeCrlDPoints
	 *            kolekcja obiektów DistributionPoint, przeglądana w poszukiwaniu
	 *            URI do CRL.
	 * @return true jeśli w kolekcji znajduje się URI, z którego można pobrać
	 *         CRL
	 */
	boolean hasCrlDistributionPointNameURI(
			final Collection<DistributionPoint> completeCrlDPoints) {
		if (log.isDebugEnabled()) {
			log.debug("Sprawdzam czy w kolekcji DistributionPoint znajduje się URI do CRL");
		}
		// An empty collection, or points without URIs, yields false, and the caller then falls
		// back to searching the stores by issuer.
		for (final DistributionPoint dp : completeCrlDPoints) {
			if (!ArrayUtils.isEmpty(dp.getDistributionPointNameURIs())) {
				if (log.isDebugEnabled()) {
					log.debug("Znaleziono URI do CRL");
				}
				return true;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Brak URI do CRL");
		}

		return false;
	}

	/**
	 * 
	 * @param dp
	 *            DistributionPoint na podstawie którego pobrano CRL
	 * @param completeCrl
	 * @param cert
	 *            certyfikat weryfikowany
	 * @return czy wystawca CRL został dopasowany
	 * @throws UniCRLStatusUNDETERMINEDException
	 */
	private boolean checkCompleteCrlIssuer(final DistributionPoint dp,
			final iaik.x509.X509CRL completeCrl, final X509Certificate cert)
			throws UniCRLStatusUNDETERMINEDException {
		// RFC 5280 6.3.3 (b)
		// (1) If the DP includes cRLIssuer, then verify that the issuer
		// field in the complete CRL matches cRLIssuer in the
		// DP and that the complete CRL contains an
		// issuing distribution point extension with the indirectCRL
		// boolean asserted.
		// Otherwise, verify that the CRL issuer matches the certificate
		// issuer.

		if (null == completeCrl) {
			throw new IllegalArgumentException("completeCrl is null");
		}

		if (log.isDebugEnabled()) {
			log
					.debug("Sprawdzanie dopasowania wystawcy CRL do certyfikatu i DistributionPoint(DP: "
							+ dp
							+ "; CRL: "
							+ CRLInfoUtil.getIssuerAndThisUpdate(completeCrl)
							+ "; cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ ")");
		}

		boolean theSameIssuer = false;

		final GeneralNames dpIssuer = dp.getCrlIssuer();
		final Principal completeCrlIssuer = completeCrl.getIssuerDN();
		// With cRLIssuer present, the CRL issuer must equal that directoryName and the CRL must be
		// marked indirect. Otherwise the CRL issuer must equal the certificate issuer.
		if (dpIssuer != null) {
			final GeneralName[] dpIssuerDirectoryNames = dpIssuer
					.getNames(GeneralName.directoryName);
			// Zero or several directoryNames are not handled. The method only logs and returns
			// false, without throwing.
			if (dpIssuerDirectoryNames != null
					&& dpIssuerDirectoryNames.length == 1) {
				final GeneralName dpIssuerDirectoryName = dpIssuerDirectoryNames[0];
				final Name name = (Name) dpIssuerDirectoryName.getName();
				try {
					if (!PrincipalUtils.equals(name.toString(),
							completeCrlIssuer.toString())
							|| !completeCrl.isIndirectCRL()) {
						throw new UniCRLStatusUNDETERMINEDException(
								PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
								CRLInfoUtil.getIssuerAndThisUpdate(completeCrl),
								CertificateInfoUtil
										.getSubjectAndSerialNumberString(cert));
					}
					theSameIssuer = true;
				} catch (final CodingException e) {
					log.error(
							"Błąd podczas sprawdzania zgodności CRL Issuer z certyfikatu i listy CRL",
							e);
					throw new UniCRLStatusUNDETERMINEDException(
							PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
							CRLInfoUtil.getIssuerAndThisUpdate(completeCrl),
							CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert));
				}
			} else {
				log.warn("Nieobsługiwana struktura cRLIssuer w weryfikowanym certyfikacie. Brak lub więcej niż jedna wartość directoryName");
			}
		} else {
			// wystawca certyfikatu i wystawca CRL muszą być zgodne
			if (!completeCrlIssuer.equals(cert.getIssuerDN())) {
				throw new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl),
						CertificateInfoUtil
								.getSubjectAndSerialNumberString(cert));
			}
			theSameIssuer = true;
		}
		return theSameIssuer;
	}

	/**
	 * Weryfikuje zgodność rozszerzenia IssuingDistributionPoint listy CRL z
	 * punktem dystrybucji i certyfikatem.<br>
	 * Błąd odczytu rozszerzenia BasicConstraints certyfikatu jest zgłaszany jako
	 * java.security.cert.CertificateException.
	 * 
	 * @param dp
	 *            DistributionPoint na podstawie którego pobrano CRL
	 * @param completeCrl
	 *            kompletna CRL
	 * @param cert
	 *            certyfikat weryfikowany
	 * 
	 * @throws UniCRLException
	 * @throws CertificateException
	 */
	protected void checkCompleteCrlIdp(final DistributionPoint dp,
			final iaik.x509.X509CRL completeCrl, final X509Certificate cert)
			throws UniCRLException, CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("Weryfikacja IssuingDistributionPoint dla CRL");
		}
		boolean idpMatchesDP = false;

		// Without an IDP extension, the CRL covers the full scope and none of the checks below
		// apply.
		final IssuingDistributionPoint idp = getIssuingDistributionPoint(completeCrl);
		if (idp != null) {
			final ASN1Type idpDistrPointName = idp.getDistributionPointName();
			final ASN1Type dpDistrPointName = dp.getDistributionPointName();
			// If the IDP has no distribution point name, idpMatchesDP stays false and the CRL is
			// rejected as not matching.
			if (idpDistrPointName != null) {
				if (dpDistrPointName != null) {
					if ((dpDistrPointName instanceof GeneralNames)
							&& (idpDistrPointName instanceof GeneralNames)) {
						idpMatchesDP = atLeastOneMatches(
								(GeneralNames) idpDistrPointName,
								(GeneralNames) (dp.getDistributionPointName()));
					} else {
						// obsługiwane są tylko nazwy w postaci GeneralNames
						throw new UnsupportedOperationException();
					}
				} else {
					// brak nazwy w DP - dopasowanie nazwy z IDP do cRLIssuer
					// z DP
					final GeneralNames dpIssuer = dp.getCrlIssuer();
					idpMatchesDP = atLeastOneMatches(dpIssuer,
							(GeneralNames) idpDistrPointName);
				}
			}
			if (!idpMatchesDP) {
				throw new UniCRLException(
						PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl),
						CertificateInfoUtil
								.getSubjectAndSerialNumberString(cert));
			}
			BasicConstraints bc;
			// A BasicConstraints decoding error is reported as CertificateException, and the
			// caller maps it to COULD_NOT_PROCESS_CRL. A missing extension is treated as not a CA.
			try {
				bc = (BasicConstraints) cert
						.getExtension(BasicConstraints.oid);
			} catch (final X509ExtensionInitException e) {
				// patrz komentarz do metody
				throw new CertificateException(e);
			}
			// If the onlyContainsUserCerts boolean is asserted in the
			// IDP CRL extension in the CRL, then the certificate's basic
			// constraints extension MUST NOT have the cA boolean set.
			if (idp.getOnlyContainsUserCerts() && bc != null && bc.ca()) {
				throw new UniCRLException(
						PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl),
						CertificateInfoUtil
								.getSubjectAndSerialNumberString(cert));
			}
			// If the onlyContainsCACerts boolean is asserted in the IDP
			// CRL extension in the CRL, then the certificate's basic
			// constraints extension MUST have the cA boolean set to true.
			if (idp.getOnlyContainsCaCerts()
					&& (bc == null || !bc.ca())) {
				throw new UniCRLException(
						PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl),
						CertificateInfoUtil
								.getSubjectAndSerialNumberString(cert));
			}
			// lista zawierająca wyłącznie certyfikaty atrybutów nie dotyczy
			// weryfikowanego certyfikatu
			if (idp.getOnlyContainsAttributeCerts()) {
				throw new UniCRLException(
						PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl),
						CertificateInfoUtil
								.getSubjectAndSerialNumberString(cert));
			}
		}
	}

	private IssuingDistributionPoint getIssuingDistributionPoint(
			final iaik.x509.X509CRL completeCrl) throws UniCRLException {
		try {
			return (IssuingDistributionPoint) completeCrl
					.getExtension(IssuingDistributionPoint.oid);
		} catch (final X509ExtensionInitException e) {
			throw new UniCRLException(e,
					PKIErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR,
					CRLInfoUtil.getIssuerAndThisUpdate(completeCrl));
		}
	}

	private boolean atLeastOneMatches(final GeneralNames gn1,
			final GeneralNames gn2) {
		if (log.isDebugEnabled()) {
			log.debug("Sprawdzanie dopasowania nazw (gn1: " + gn1 + "; gn2: "
					+ gn2 + ")");
		}
		for (final Enumeration<?> gn1Enum = gn1.getNames(); gn1Enum
				.hasMoreElements();) {
			final GeneralName n1 = (GeneralName) gn1Enum.nextElement();
			for (final Enumeration<?> gn2Enum = gn2.getNames(); gn2Enum
					.hasMoreElements();) {
				final GeneralName n2 = (GeneralName) gn2Enum.nextElement();
				// Returns true on the first equal pair across both sets; with either set empty it
				// returns false.
				if (n2.equals(n1)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Weryfikacja wystawcy i zakresu Delta CRL - nieobsługiwana.
	 * 
	 * @param deltaCrl
	 *            DeltaCRL do sprawdzenia
	 * @param baseCrl
	 *            base CRL dla deltaCRL
	 * @param cert
	 *            weryfikowany certyfikat
	 * @throws PKIException
	 */
	protected void verifyDeltaCrlIssuerAndScope(
			final iaik.x509.X509CRL deltaCrl, final iaik.x509.X509CRL baseCrl,
			final java.security.cert.X509Certificate cert) throws PKIException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Wyznacza maskę powodów unieważnień (interim_reasons_mask) dla danej CRL
	 * na podstawie punktu dystrybucji i rozszerzenia IssuingDistributionPoint
	 * listy CRL.
	 * 
	 * @param dp
	 *            punkt dystrybucji
	 * @param crl
	 *            lista CRL
	 * @return wyznaczona maska powodów
	 * @throws UniCRLException
	 *             błąd w odczycie rozszerzenia X509v3
	 */
	protected ReasonsMask computeInterimReasonsMask(final DistributionPoint dp,
			final iaik.x509.X509CRL crl) throws UniCRLException {
		if (log.isDebugEnabled()) {
			log.debug("Wyznaczanie interim_reasons_mask ((DP: " + dp + "CRL: "
					+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
		}
		ReasonsMask result;
		result = new ReasonsMask();
		final IssuingDistributionPoint idp = getIssuingDistributionPoint(crl);
		// A flag value of -1 means the reason flags are absent. The result is the intersection of
		// the DP and IDP flags, or whichever one is present, or all reasons when neither is.
		if (idp == null || idp.getReasonFlags() == -1) {
			if (dp.getReasonFlags() != -1) {
				// powody z DP
				result.setReasonsMask(dp.getReasonFlags());
			} else {
				// ani DP, ani IDP nie ograniczają powodów - wszystkie powody
				result.setReasonsMask(ReasonsMask.ALL_REASONS);
			}
		} else if (dp.getReasonFlags() != -1) {
			// część wspólna powodów z IDP i DP
			result.setReasonsMask(idp.getReasonFlags());
			result.setIntersection(dp.getReasonFlags());

		} else {
			result.setReasonsMask(idp.getReasonFlags());
		}

		return result;
	}

	/**
	 * Wyszukuje certyfikat wystawcy CRL i weryfikuje jego ścieżkę certyfikacji.
	 * 
	 * @param crl
	 *            sprawdzana crl.
	 * @param indirect
	 *            czy jest to indirect CRL.
	 * @return certyfikat wystawcy CRL
	 * @throws UniCRLException
	 */
	protected X509Certificate validateCrlIssuerCertPath(
			final iaik.x509.X509CRL crl, final boolean indirect)
			throws UniCRLException {
		if (log.isDebugEnabled()) {
			log.debug("Weryfikacja ścieżki wystawcy CRL (CRL: "
					+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
		}

		X509Certificate crlIssuer = null;

		if (!indirect) {
			if (log.isDebugEnabled()) {
				log.debug("Szukanie wystawcy CRL będącego wystawcą certyfikatu sprawdzanego");
			}
			if (useGivenData) {
				// wystawca musi pochodzić z podanych certyfikatów
				try {
					crlIssuer = new X509Certificate(certStoreManager
							.getIssuerCertificate(givenCertVals, certVerified)
							.getEncoded());
				} catch (final Exception e) {
					throw new UniCRLException(e,
							PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}
				// The issuer found from the given data must also be one of the given certificates.
				// This keeps given-data verification from relying on certificates outside
				// certVals.
				if (!givenCertVals.contains(crlIssuer)) {
					throw new UniCRLException(
							PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}
			} else {
				try {
					// Only issuers listed by SHA-1 fingerprint in the configuration may have CRLs
					// signed by a certificate other than the certificate issuer's own.
					if (isDifferentCrlCertForIssuerAllowed(certVerified)) {
						crlIssuer = this.findTrustedCrlIssuerCertAllowDiffCaCert(certVerified, crl);
					} else {
						crlIssuer = new X509Certificate(certStoreManager
								.getIssuerCertificate(certVerified).getEncoded());						
					}
				} catch (final Exception e) {
					throw new UniCRLException(e,
							PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Szukanie wystawcy CRL po AKI");
			}

			AuthorityKeyIdentifier aki;
			try {
				aki = (AuthorityKeyIdentifier) crl
						.getExtension(AuthorityKeyIdentifier.oid);
			} catch (final X509ExtensionInitException e) {
				throw new UniCRLException(e,
						PKIErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR,
						CRLInfoUtil.getIssuerAndThisUpdate(crl));
			}

			if (null == aki) {
				throw new UniCRLException(
						PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
						CRLInfoUtil.getIssuerAndThisUpdate(crl));
			}

			if (useGivenData) {
				// wystawca musi pochodzić z podanych certyfikatów
				try {
					crlIssuer = new X509Certificate(certStoreManager
							.getCertificate(givenCertVals, aki).getEncoded());

				} catch (final Exception e) {
					throw new UniCRLException(e,
							PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}
				if (!givenCertVals.contains(crlIssuer)) {
					throw new UniCRLException(
							PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}

			} else {
				try {
					crlIssuer = new X509Certificate(certStoreManager
							.getCertificate(aki).getEncoded());
				} catch (final Exception e) {
					throw new UniCRLException(e,
							PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}
			}
		}
		// nie znaleziono wystawcy CRL
		if (null == crlIssuer) {
			throw new UniCRLException(
					PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CRLInfoUtil.getIssuerAndThisUpdate(crl));
		}

		if (!CertificateUsage.isForCRLSign(crlIssuer)) {
			throw new UniCRLException(
					PKIErrorCode.UNI_CRL_CERT_NOT_FOR_CRL_SIGNING,
					CertificateInfoUtil
							.getSubjectAndSerialNumberString(crlIssuer));
		}

		try {
			EnuRevReq endRevReq = crlIssuerEndRevReq;
			EnuRevReq caRevReq = crlIssuerCaRevReq;

			// When the CRL issuer is the certificate being verified, validating its path with
			// revocation checks would recurse back into this CRL. Forcing noCheck breaks that
			// loop.
			if (crlIssuer.equals(certVerified)) {
				// unikanie pętli w weryfikacji, gdy certyfikat wystawcy CRL
				// jest certyfikatem weryfikowanym
				endRevReq = CRL_ISSUER_SELF_REV_REQ;
				caRevReq = CRL_ISSUER_SELF_REV_REQ;
				if (log.isDebugEnabled()) {
					log
							.debug("Certyfikat wystawcy CRL jest certyfikatem sprawdzanym. Przyjmuję: endRevReq: "
									+ endRevReq
									+ "; caRevReq: "
									+ caRevReq);
				}
			}

			if (useGivenData) {
				uniX509.verifyCertificationPathOnGivenData(crlIssuer, endRevReq,
						caRevReq, date, revValsVerDate, cautionDate,
						givenCertVals, givenCrlVals, givenOcspVals);
			} else {
				uniX509.verifyCertificationPath(crlIssuer, endRevReq, caRevReq,
						date, cautionDate);
			}
			return crlIssuer;
		} catch (final RuntimeException e) {
			throw e;
		} catch (final Exception e) {
			throw new UniCRLException(e,
					PKIErrorCode.UNI_CRL_CERT_PATH_ERROR,
					CRLInfoUtil.getIssuerAndThisUpdate(crl),
					CertificateInfoUtil.getSubjectAndSerialNumberString(crlIssuer));
		}
	}

	/**
	 * Weryfikuje podpis na danej crl, przy zadanym certyfikacie.
	 * 
	 * @param crl
	 *            weryfikowana crl
	 * @param cert
	 *            certyfikat do przetestowania.
	 * @throws UniCRLException
	 *             gdy podpis jest nieprawidłowy lub nie można go sprawdzić
	 */
	protected void validateSignature(final iaik.x509.X509CRL crl,
			final X509Certificate cert) throws UniCRLException {
		if (log.isDebugEnabled()) {
			log.debug("Weryfikacja podpisu CRL (CRL: "
					+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
		}
		// Every failure, including provider and encoding errors, is reported as a signature error.
		try {
			crl.verify(cert.getPublicKey());
		} catch (final InvalidKeyException e) {
			throw new UniCRLException(e,
					PKIErrorCode.UNI_CRL_SIGNATURE,
					CRLInfoUtil.getIssuerAndThisUpdate(crl));
		} catch (final SignatureException e) {
			throw new UniCRLException(e,
					PKIErrorCode.UNI_CRL_SIGNATURE,
					CRLInfoUtil.getIssuerAndThisUpdate(crl));
		} catch (final NoSuchProviderException e) {
			throw new UniCRLException(e,
					PKIErrorCode.UNI_CRL_SIGNATURE,
					CRLInfoUtil.getIssuerAndThisUpdate(crl));
		} catch (final NoSuchAlgorithmException e) {
			throw new UniCRLException(e,
					PKIErrorCode.UNI_CRL_SIGNATURE,
					CRLInfoUtil.getIssuerAndThisUpdate(crl));
		} catch (final CRLException e) {
			throw new UniCRLException(e,
					PKIErrorCode.UNI_CRL_SIGNATURE,
					CRLInfoUtil.getIssuerAndThisUpdate(crl));
		}
	}

	/**
	 * Aktualizuje status certyfikatu na podstawie danej CRL.
	 * 
	 * @param cs
	 *            dotychczasowy status certyfikatu.
	 * @param crl
	 *            crl, do sprawdzenia.
	 * @param cert
	 *            certyfikat weryfikowany
	 * @param date
	 *            data, na którą sprawdzane jest unieważnienie
	 * @return nowy status certyfikatu
	 * @throws UniCRLException
	 *             błąd odczytu rozszerzenia ReasonCode
	 */
	protected CertStatus updateCertStatus(CertStatus cs,
			final iaik.x509.X509CRL crl, final X509Certificate cert, final Date date)
			throws UniCRLException {

		final RevokedCertificate revCert = crl.containsCertificate(cert);
		final Date revDate = revCert == null ? null : revCert
				.getRevocationDate();
		// An entry whose revocation date is later than the checked date is ignored, and the status
		// passes through unchanged. For example, a certificate revoked on the 10th and checked for
		// the 5th stays UNREVOKED. revDate is read only when revCert is non-null.
		if (null != revCert && !revDate.after(date)) {

			// rozszerzenia InvalidityDate i HoldInstructionCode są tylko
			// logowane
			if (log.isDebugEnabled()) {
				try {
					final InvalidityDate invalidityDate = (InvalidityDate) revCert
							.getExtension(InvalidityDate.oid);
					if (invalidityDate != null) {
						log.debug("Invalidity date: {}", invalidityDate
								.toString());
					}
				} catch (final X509ExtensionInitException e) {
					log
							.error(
									"Błąd podczas odczytu rozszerzenia InvalidityDate",
									e);
				}
			}

			if (log.isDebugEnabled()) {
				try {
					final HoldInstructionCode hic = (HoldInstructionCode) revCert
							.getExtension(HoldInstructionCode.oid);
					if (hic != null) {
						log.debug("Hold instruction code: {}", hic
								.getHoldInstructionCode().toString());
					}
				} catch (final X509ExtensionInitException e) {
					log
							.error(
									"Błąd podczas odczytu rozszerzenia HoldInstructionCode",
									e);
				}
			}

			// A CRL entry dated after the CRL's own thisUpdate is treated as inconsistent.
			// RuntimeException is not caught by the UniCRLException handler in
			// verifyOnCrlInternal, so it escapes verification entirely.
			if (revCert.getRevocationDate().after(crl.getThisUpdate())) {
				throw new RuntimeException(
						"revocationDate > thisUpdate (cert: "
								+ CertificateInfoUtil
										.getSubjectAndSerialNumberString(cert)
								+ "CRL: "
								+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
			}

			if (log.isDebugEnabled()) {
				log
						.debug("Certyfikat znajduje się na CRL (cert: "
								+ CertificateInfoUtil
										.getSubjectAndSerialNumberString(cert)
								+ "; CRL: "
								+ CRLInfoUtil.getIssuerAndThisUpdate(crl)
								+ "; revocationDate: "
								+ revCert.getRevocationDate() + ")");
			}

			try {
				final ReasonCode rc = (ReasonCode) revCert
						.getExtension(ReasonCode.oid);
				cs = CertStatus.fromReasonCode(rc);

				if (log.isDebugEnabled()) {
					log.debug("Zmieniono CertStatus: " + cs);
				}
				return cs;

			} catch (final X509ExtensionInitException e) {
				throw new UniCRLException(e,
						PKIErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR,
						CRLInfoUtil.getIssuerAndThisUpdate(crl));
			}

		}

		if (log.isDebugEnabled()) {
			log.debug("Certyfikat nie znajduje się na CRL lub revocationDate > date (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ ", CRL: "
							+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
		}

		return cs;

	}

	/**
	 * Sprawdza status weryfikowanego certyfikatu na danej kompletnej CRL i
	 * aktualizuje stan weryfikacji (status, maskę powodów, użyte listy CRL).
	 * 
	 * @param completeCrl
	 *            kompletna lista CRL
	 * @param dp
	 *            punkt dystrybucji, dla którego sprawdzana jest lista
	 * 
	 * @throws UniCRLStatusUNDETERMINEDException
	 */
	private void verifyOnCrlInternal(final iaik.x509.X509CRL completeCrl,
			final DistributionPoint dp)
			throws UniCRLStatusUNDETERMINEDException {
		if (null == completeCrl) {
			throw new IllegalArgumentException("completeCrl is null");
		}

		try {
			// The CRL must be issued before the certificate expired, and after cautionDate when
			// one is given.
			if (!CRLUtil.isCrlIssuedBeforeCertExpiration(completeCrl,
					certVerified)) {
				final UniCRLStatusUNDETERMINEDException e = new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_THIS_UPDATE_OUT_OF_CERT_VALIDITY,
						CertificateInfoUtil
								.getSubjectAndSerialNumberString(certVerified),
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl));
				log.warn(e.getMessage());
				throw e;
			}

			// lista musi być wydana po dacie karencji
			if (null != cautionDate
					&& !CRLUtil.isCrlIssuedAfter(completeCrl, cautionDate)) {
				final UniCRLStatusUNDETERMINEDException e = new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_THIS_UPDATE_BEFORE_CAUTION_PERIOD,
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl));
				log.warn(e.getMessage());
				throw e;
			}

			// przy weryfikacji na chwilę bieżącą lista musi być aktualna
			if (null == date) {
				if (!CRLUtil.isCurrentCrl(completeCrl)) {
					final UniCRLStatusUNDETERMINEDException e = new UniCRLStatusUNDETERMINEDException(
							PKIErrorCode.UNI_CRL_NOT_CURRENT,
							CRLInfoUtil
									.getIssuerThisUpdateNextUpdate(completeCrl));
					log.warn(e.getMessage());
					throw e;
				}
			}
		} catch (final CRLException e) {
			log.warn("Błąd w używanej CRL podczas sprawdzania jej daty ważnośći",
					e);
			throw new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		}

		X509Certificate certIaik;
		boolean isIndirect = false;

		try {
			certIaik = new X509Certificate(certVerified.getEncoded());
		} catch (final Exception e) {
			log.warn("Błąd dekodowania weryfikowanego certyfikatu", e);
			throw new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.CODING_ERROR);
		}

		try {
			// checkCompleteCrlIssuer throws on any mismatch. It returns false only when the DP has
			// a cRLIssuer without exactly one directoryName. Whenever the DP has a cRLIssuer, the
			// CRL is handled as indirect and its signer is looked up by AKI instead of by the
			// certificate issuer.
			isIndirect = !checkCompleteCrlIssuer(dp, completeCrl, certIaik)
					|| dp.getCrlIssuer() != null;
			checkCompleteCrlIdp(dp, completeCrl, certIaik);
		} catch (final UniCRLException e) {
			log.warn("Negatywna weryfikacja wystawcy lub zakresu kompletnej CRL ("
							+ CRLInfoUtil.getIssuerAndThisUpdate(completeCrl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(e);
		} catch (final CertificateException e) {
			log.warn("Negatywna weryfikacja wystawcy lub zakresu kompletnej CRL ("
							+ CRLInfoUtil.getIssuerAndThisUpdate(completeCrl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		}

		// This flag is set only after the issuer and IDP scope checks pass. A CRL rejected on
		// dates, issuer or scope therefore does not count as checked, and sumUp reports
		// NO_CRL_AVAILABLE.
		atLeastOneCrlChecked = true;

		// UnsupportedOperationException is unchecked. No loop in this class catches it, so it ends
		// the whole verification instead of being collected in the register.
		if (useDeltas) {
			log.error("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
			throw new UnsupportedOperationException(
					"Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
		}

		// RFC 5280 6.3.3 (d) - Compute interim_reasons_mask.
		ReasonsMask interimReasonsMask;
		try {
			interimReasonsMask = computeInterimReasonsMask(dp, completeCrl);
		} catch (final UniCRLException e) {
			if (log.isWarnEnabled()) {
				log
						.warn(
								"Błąd w wyznaczaniu interim_reason_mask",
								e);
			}
			throw new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		}

		// powody z tej listy zostały już sprawdzone na wcześniejszych listach
		if (reasonsMask.containsAll(interimReasonsMask.getReasonsMask())) {
			return;
		}

		final X509Certificate crlSignerCert;
		try {
			// The signer's path is validated before the signature, so the public key used below
			// comes from a certificate that passed path validation. Any failure here makes this
			// CRL undetermined.
			crlSignerCert = validateCrlIssuerCertPath(completeCrl, isIndirect);
		} catch (final UniCRLException e) {
			if (log.isDebugEnabled()) {
				log
						.debug("Błąd w weryfikacji ścieżki certyfikacji wystawcy CRL", e);
			}
			throw new UniCRLStatusUNDETERMINEDException(e);
		}

		try {
			completeCrl.verify(crlSignerCert.getPublicKey());
		} catch (final InvalidKeyException e) {
			log.warn("Nieprawidłowy format klucza publicznego (certyfikat:" +
						CertificateInfoUtil.getSubjectAndSerialNumberString(crlSignerCert) + "; CRL: " +
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		} catch (final SignatureException e) {
			log.warn("Naruszona integralność podpisu CRL (certyfikat:" +
						CertificateInfoUtil.getSubjectAndSerialNumberString(crlSignerCert) + "; CRL: " +
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_SIGNATURE,
					CRLInfoUtil.getIssuerAndThisUpdate(completeCrl));
		} catch (final NoSuchAlgorithmException e) {
			log.warn("Nieobsługiwany algorytm podpisu (certyfikat:" +
						CertificateInfoUtil.getSubjectAndSerialNumberString(crlSignerCert) + "; CRL: " +
						CRLInfoUtil.getIssuerAndThisUpdate(completeCrl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		} catch (final CRLException e) {
			log.warn("Błąd kodowania CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(completeCrl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		} catch (final NoSuchProviderException e) {
			log.error("Błąd w konfiguraracji środowiska", e);
			throw new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		}

		if (useDeltas) {
			log.error("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
			throw new UnsupportedOperationException(
					"Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
		}

		// Status is only updated while it is still UNREVOKED, so the first revocation found sticks
		// and later CRLs cannot overwrite it. Reasons and the used CRL are still recorded below.
		if (certStatus == CertStatus.UNREVOKED) {
			try {
				// A null date means the current time. Revocations dated later than the check time
				// are ignored.
				if (null == date) {
					certStatus = updateCertStatus(certStatus, completeCrl,
							certIaik, new Date());
				} else {
					certStatus = updateCertStatus(certStatus, completeCrl,
							certIaik, date);
				}
			} catch (final UniCRLException e) {
				log.error("Błąd w czasie określania statusu certyfikatu", e);
				throw new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
			}
		}

		// certyfikat zdjęty z listy (removeFromCRL) jest traktowany jako
		// nieunieważniony
		if (certStatus == CertStatus.removeFromCRL) {
			certStatus = CertStatus.UNREVOKED;
		}

		// dołączenie sprawdzonych powodów do maski skumulowanej
		reasonsMask.addReasons(interimReasonsMask.getReasonsMask());
		crlsUsed.add(completeCrl);

		// Verification stops once either every reason is covered or a CRL has shown a status other
		// than UNREVOKED. If a CRL leaves the certificate UNREVOKED with only some reasons
		// covered, certStatusDetermined stays false and sumUp later turns that into UNDETERMINED.
		if (!reasonsMask.isAllReasonsSet() && certStatus == CertStatus.UNREVOKED) {
			return;
		}
		certStatusDetermined = true;
	}

	@Override
	public CertStatus verify(final java.security.cert.X509Certificate cert,
			final Date date, final Date cautionDate)
			throws UniCRLException, CertificateException {
		return verifyOnGivenTime(cert, date, cautionDate, EnuRevReq.clrCheck, EnuRevReq.clrCheck);
	}

	/**
	 * Weryfikuje certyfikat na listach CRL z podanego magazynu.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat
	 * @param store
	 *            magazyn list CRL
	 * @param crlSelector
	 *            aktualny selektor
	 * @param dp
	 *            aktualna CRL dp
	 * @param date
	 *            data weryfikacji
	 */	
	private void verifyOnIssuerCrlsFromStoreInternal(
			final java.security.cert.X509Certificate cert, final CRLStore store,
			final CRLSelector crlSelector, final DistributionPoint dp, final Date date)
			throws CertificateException, UniCRLException {
		if (null == dp) {
			throw new IllegalArgumentException("dp is null");
		}

		if (store == null) {
			return;
		}
		
		// CRLs read from the cache are not written back to the cache itself. CRLs read from the
		// main store are copied into the cache when a cache exists.
		boolean cacheNeedsUpdating = crlStoreCache != null && store != crlStoreCache;

		final Set<String> keys = store.getKeys();
		for (final String key : keys) {

			iaik.x509.X509CRL crl = null;
			try {
				crl = store.getNewestCrl(key, crlSelector, date);
				// A key with no CRL matching the selector and date is recorded as not matching.
				// The loop then moves on, so one key never stops the others from being tried.
				if (null == crl) {
					statusUndeterminedExceptionRegister.register(new UniCRLStatusUNDETERMINEDException(
							PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT, key, 
							cert.getSubjectX500Principal().toString()));
				continue;
				}
			} catch (final Exception e) {
				statusUndeterminedExceptionRegister.register(new UniCRLStatusUNDETERMINEDException(e));
	
				continue;
			}

			try {
				// A failure on one CRL is registered rather than thrown, so the remaining keys are
				// still tried. The CRL is cached below even when its verification failed.
				verifyOnCrlInternal(crl, dp);
			} catch (final UniCRLStatusUNDETERMINEDException e) {
				statusUndeterminedExceptionRegister.register(e);
			}
			
			if (cacheNeedsUpdating) {
				updateCache(key, crl);
			}
			
			if (certStatusDetermined) {
				break;
			}
		}
	}

	private void sumUp() throws UniCRLStatusUNDETERMINEDException {
		// Any verification that did not reach a final state ends as UNDETERMINED. That includes
		// the case where no CRL covered all reasons.
		if (!certStatusDetermined) {
			certStatus = CertStatus.UNDETERMINED;
		}

		if (!atLeastOneCrlChecked) {
			log.warn("Nie znaleziono żadnej odpowiedniej listy CRL dla certyfikatu ("
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(certVerified)
							+ ")");
			statusUndeterminedExceptionRegister.register(new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.UNI_CRL_NO_CRL_AVAILABLE, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified)));
		}

		if (log.isDebugEnabled()) {
			log.debug("Status certyfikatu: " + certStatus + " (cert: " 
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified)
						+ ", użyte listy CRL: " 
						+ SystemUtils.LINE_SEPARATOR + crlsUsed + ")");
		}
		// The thrown exception carries every error collected for the individual CRLs. This lets
		// the caller see why no CRL gave a result.
		if (CertStatus.UNDETERMINED.equals(certStatus)) {
			// wyjątek zawiera zebrane błędy przetwarzania list CRL
			throw new UniCRLStatusUNDETERMINEDException(
					PKIErrorCode.UNI_CRL_STATUS_UNDETERMINED, 
					statusUndeterminedExceptionRegister.getMessage());
		}
	}

	private static iaik.x509.X509CRL getNewestCrlFromStore(CRLStore store,
			DistributionPoint dp, CRLSelector crlSelector, Date date) 
			throws CRLException, MalformedURLException, IOException {
		
		if (store == null || dp == null || crlSelector == null) {
			throw new IllegalArgumentException(
					"store, dp or crlSelector is null");
		}
		
		iaik.x509.X509CRL result = null;
		
		// The first URI that yields a CRL wins. Later URIs of the same DP are not queried.
		for (String uri: dp.getDistributionPointNameURIs()) {
			
			// punkty dystrybucji LDAP mogą być wyłączone w konfiguracji
			final boolean disableLdap = BooleanUtils.toBoolean( 
					CommonProperties.getInstance().getProperty(
							"pl.pelritec.procertum.crl.disableLdapDistributionPoint", "false"));
			if (! uri.startsWith("ldap") || ! disableLdap) {
				try {	
					result = store.getNewestCrl(uri, crlSelector, date);
				} catch (UniCRLException e) {
					log.error("Błąd podczas pobierania listy CRL",e);
					Throwable cause;
					// The cause is unwrapped so callers can tell malformed URLs and I/O failures
					// apart from other CRL errors. Each of these is recorded with its own error
					// code.
					if ((cause = e.getCause()) instanceof MalformedURLException) {
						throw (MalformedURLException)cause;
					} else if (cause instanceof IOException) {
						throw (IOException)cause;
					} else {
						throw new CRLException("Błąd podczas pobierania listy CRL",e);
					}
				}
				if (result != null) {
					return result;
				}
			}
			
		}
		
		return result;
	}

	/**
	 * Pobiera najnowszą CRL z crlStoreCache, gdy nie udało się jej pobrać, szuka 
	 * jej w crlStoreMain, a gdy i tam jej nie ma, ściąga ją on line (o ile jest
	 * to dozwolone).
	 * 
	 * @param dp
	 *            punkt dystrybucji, na podstawie którego zostaje dobrana CRL.
	 * @param crlSelector
	 *            selektor list CRL.
	 * @param date
	 *            data, z którą testowane są listy.
	 * @return pierwsza pasująca do selektora CRL.
	 * @throws UniCRLException
	 * @throws IOException 
	 * @throws MalformedURLException 
	 * @throws CRLException 
	 */
	private iaik.x509.X509CRL getNewestCrl(final DistributionPoint dp,
			final CRLSelector crlSelector, final Date date) 
			throws CRLException, MalformedURLException, IOException, UniCRLException {

		iaik.x509.X509CRL result = null;
		if (crlStoreCache != null) {
			result = getNewestCrlFromStore(crlStoreCache, dp, crlSelector, date);
		}
		// crlStoreMain must be non-null here. getNewestCrlFromStore rejects a null store with
		// IllegalArgumentException.
		if (result == null) {
		    result = getNewestCrlFromStore(crlStoreMain, dp, crlSelector, date);
		}
		if (result == null && onLineAllowed) {
			if (dp.containsUriDpName()) {
				final X509CRL crl = CRLUtil.download(dp.getDistributionPointNameURIs());
				// A downloaded CRL is used only if it matches the selector and the date. A
				// non-matching download is neither stored nor returned.
				if (crlSelector.match(crl) && CRLUtil.matchDate(crl, date)) {
					// The downloaded CRL is stored in the main store under every URI of the DP,
					// each as its own decoded object. Later lookups through any of those URIs then
					// find it without another download.
					for (String uri : dp.getDistributionPointNameURIs()) {
						final iaik.x509.X509CRL iaikCrl = new iaik.x509.X509CRL(crl.getEncoded());
						crlStoreMain.add(uri, iaikCrl);
					}
					result = new iaik.x509.X509CRL(crl.getEncoded());
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("DistributionPoint nie zawiera URI - nie pobrano listy CRL");
				}
			}
		}
		if (result != null) {
			updateCache(dp, result);
		}
		
		return result;
	}

	/**
	 * Pobiera najnowszą CRL z crlURI (najpierw z magazynów, potem ściąga ją).
	 * 
	 * @param uri
	 *            URI CRL
	 * @param date
	 *            data, z którą testowane są listy.
	 * @return znaleziona CRL, lub null jeśli nie została znaleziona lub nie
	 *         pasuje do selektora
	 */
	private iaik.x509.X509CRL getNewestCrl(final String uri,
			final Date date) throws UniCRLException {
		final UniX509CRLSelector crlSelector = new UniX509CRLSelector();

		iaik.x509.X509CRL result = null;
		if (crlStoreCache != null) {
			result = crlStoreCache.getNewestCrl(uri, crlSelector, date);
		}

		if (result == null && crlStoreMain != null) {
			result = crlStoreMain.getNewestCrl(uri, crlSelector, date);
		}

		// This path downloads whenever neither store has a matching CRL. It does not consult
		// onLineAllowed.
		if (result == null) {
			try {
				final X509CRL crl = CRLUtil.download(new String[] { uri });
				if (crlSelector.match(crl) && CRLUtil.matchDate(crl, date)) {
					result = new iaik.x509.X509CRL(crl.getEncoded());
					crlStoreMain.add(uri, result);
				}
			} catch (final Exception e) {
				log.info("Nie udało się pobrać listy CRL z " + uri, e);
				throw new UniCRLException(e, PKIErrorCode.UNI_CRL_DOWNLOAD_ERROR, uri);
			}
		}

		if (result != null) {
			updateCache(uri, result);
		}
		return result;
	}

	private void updateCache(DistributionPoint dp, iaik.x509.X509CRL crl) throws UniCRLException {
		if (null == dp || null == crl) {
			throw new IllegalArgumentException("dp or crl is null");
		}
		if (crlStoreCache == null) {
			return;
		}
		for (String uri: dp.getDistributionPointNameURIs()) {
			crlStoreCache.add(uri, crl);
		}
	}

	// zapis CRL w cache pod podanym kluczem
	private void updateCache(final String uri, final iaik.x509.X509CRL crl)
			throws UniCRLException {
		if (null == crl) {
			throw new IllegalArgumentException("crl is null");
		}
		if (crlStoreCache == null) {
			return;
		}
		crlStoreCache.add(uri, crl);
	}

	private void resetStateVariables(final java.security.cert.X509Certificate cert,
			final Date certVerDate, final Date cautionDate) throws CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("Resetowanie zmiennych stanu weryfikacji");
		}
		// lokalna kopia certyfikatu w postaci obiektu IAIK
		certVerified = new X509Certificate(cert.getEncoded());
		date = certVerDate;
		this.cautionDate = cautionDate;

		// Clearing the cumulative reasons and the used-CRL list keeps results from a previous
		// certificate from leaking into this one.
		reasonsMask.clear();
		certStatus = CertStatus.UNREVOKED;
		atLeastOneCrlChecked = false;
		certStatusDetermined = false;
		crlsUsed.clear();
		
		statusUndeterminedExceptionRegister.reset();
	}

	/**
	 * verifyOnGivenData is the only caller that passes non-null given data. All other callers
	 * reset these fields to null and use clrCheck or the requested requirements.
	 */
	private void resetValidationData(final Date valsVerDate, final EnuRevReq endCertRevReq,
			final EnuRevReq caCertsRevReq, final List<java.security.cert.X509Certificate> certVals,
			final List<Collection<X509CRL>> crlVals, final List<Collection<byte[]>> ocspVals) {
		revValsVerDate = valsVerDate;
		crlIssuerEndRevReq = endCertRevReq;
		crlIssuerCaRevReq = caCertsRevReq;
		givenCertVals = certVals;
		givenCrlVals = crlVals;
		givenOcspVals = ocspVals;
	}

	@Override
	public CertStatus verify(final java.security.cert.X509Certificate cert,
			final Date date,final Date cautionDate, final iaik.x509.X509CRL crl) throws CertificateException,
			UniCRLException, CRLException {

		if (log.isDebugEnabled()) {
			log
					.debug("Weryfikacja certyfikatu na wskazanej CRL (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ "; date: " + date + "; CRL: "
							+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
		}

		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		if (null == crl) {
			throw new IllegalArgumentException("crl is null");
		}

		// kolekcja zawierająca tylko jedną CRL
		final Collection<X509CRL> crlsToUse = new ArrayList<X509CRL>();
		crlsToUse.add(crl);

		return this.verifyOnGivenCRLs(cert, crlsToUse, date, cautionDate);
	}

	private DistributionPoint getDPForDirectCRL(final java.security.cert.X509Certificate cert)
		throws CertificateException {

		if (log.isDebugEnabled()) {
			log.debug("Tworzenie punktu dystrybucji na podstawie wystawcy certyfikatu (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ ")");
		}

		if (cert == null) {
			throw new IllegalArgumentException("cert is null");
		}
		// The DP is named by the issuer as a directoryName and has no cRLIssuer. A CRL checked
		// through it must come directly from the certificate issuer, and an IDP on it must carry
		// that same name.
		final DistributionPoint dp = new DistributionPoint();
		try {
			final Name issuerName = new Name(cert.getIssuerX500Principal()
					.getEncoded());

			// 4 - directoryName
			final GeneralName issuerGN = new GeneralName(
					4, issuerName);
			final GeneralNames gNames = new GeneralNames();
			gNames.addName(issuerGN);
			dp.setDistributionPointName(gNames);
			return dp;
		} catch (final Exception e) {
			throw new CertificateException(
					"Błąd pobierania nazw wystawcy certyfikatu ("
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert) + ")",
					e);
		}

	}

	@Override
	public CertStatus verify(final java.security.cert.X509Certificate cert,
			final String uri, final Date cautionDate) throws CertificateException, UniCRLException,
			MalformedURLException, CRLException {
		if (null == cert || null == uri) {
			throw new IllegalArgumentException("cert or uri is null");
		}
		if (log.isInfoEnabled()) {
			log
					.info("Weryfikacja certyfikatu na CRL (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ "; uri: " + uri + ")");
		}
		resetStateVariables(cert, null, cautionDate);

		resetValidationData(null, EnuRevReq.clrCheck, EnuRevReq.clrCheck, null,
				null, null);

		useGivenData = false;
		final URL urlTemp = new URL(uri);

		iaik.x509.X509CRL crl = null;
		// A null date means the CRL is selected and checked for the current time.
		crl = getNewestCrl(urlTemp.toString(), null);
		// If no CRL was found, verify rejects the null CRL with IllegalArgumentException. The
		// delegated call resets state and runs sumUp itself, so the sumUp below evaluates the same
		// state again.
		verify(cert, null, cautionDate, crl);

		sumUp();
		return certStatus;
	}

	@Override
	public CertStatus verify(final java.security.cert.X509Certificate cert,
			final Date date, final Date cautionDate, final Collection<X509CRL> crlsUsed)
			throws UniCRLException, CertificateException {
		final CertStatus result = verify(cert, date, cautionDate);

		if (null != crlsUsed) {
			// this.crlsUsed is copied only after a determined result; an UNDETERMINED status
			// throws before this point.
			crlsUsed.addAll(this.crlsUsed);
		}

		if (log.isInfoEnabled()) {
			log
					.info("Zweryfikowano certyfikat na CRL (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ "; status: " + result + ")");
		}

		return result;
	}

	/**
	 * Metoda weryfikująca certyfikat na CRL.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat.
	 * @param date
	 *            data weryfikacji certyfikatu.
	 * @param cautionDate
	 *            data karencji (nie są używane CRL wydane przed tą datą)
	 * @param endCertRevReq
	 *            wymagania sprawdzenia unieważnienia certyfikatu wystawcy CRL.
	 * @param caCertsRevReq
	 *            wymagania sprawdzenia unieważnienia certyfikatów CA.
	 * @return status weryfikowanego certyfikatu.
	 * @throws UniCRLException
	 *             na błędy wewnętrzne.
	 * @throws CertificateException
	 */	
	@Override
	public CertStatus verifyOnGivenTime(
		final java.security.cert.X509Certificate cert, final Date date,
		final Date cautionDate, final EnuRevReq endCertRevReq, final EnuRevReq caCertsRevReq) throws UniCRLException, CertificateException {
		if (log.isInfoEnabled()) {
			log
					.info("Weryfikacja certyfikatu na CRL (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ "; date: " + date + ")");
		}
		resetStateVariables(cert, date, cautionDate);
		resetValidationData(null, endCertRevReq, caCertsRevReq, null, null,
				null);
		useGivenData = false;

		final Collection<DistributionPoint> completeCrlDPoints = getCrlDistrPoints(certVerified);

		final UniX509CRLSelector crlSelector = new UniX509CRLSelector();

		for (final DistributionPoint dp : completeCrlDPoints) {
			iaik.x509.X509CRL crl = null;
			try {
				crl = getNewestCrl(dp, crlSelector, date);
			} catch (final CRLException e1) {
				log.warn("Błąd w czasie pobierania CRL", e1);
				statusUndeterminedExceptionRegister.register(new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
				continue;
			} catch (final MalformedURLException e1) {
				log.warn("Błąd w czasie pobierania CRL", e1);
				statusUndeterminedExceptionRegister.register(new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_COULD_NOT_GET_VALID_CRL, FaultUtils.getFaultString(e1)));
				continue;
			} catch (final IOException e1) {
				log.warn("Błąd w czasie pobierania CRL", e1);
				statusUndeterminedExceptionRegister.register(new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_COULD_NOT_GET_VALID_CRL, FaultUtils.getFaultString(e1)));
				continue;
			}

			if (null != crl) {
				try {
					verifyOnCrlInternal(crl, dp);
				} catch (final UniCRLStatusUNDETERMINEDException e) {
					statusUndeterminedExceptionRegister.register(e);
				}
			}
			if (certStatusDetermined) {
				break;
			}
		}

		// brak URI w punktach dystrybucji - szukanie w magazynach list CRL
		// wydanych przez wystawcę certyfikatu
		if (!certStatusDetermined && !hasCrlDistributionPointNameURI(completeCrlDPoints)) {
			// The issuer list is cleared first, so the selector matches only the certificate's
			// issuer and no issuer left over from earlier use.
			crlSelector.setIssuers(null);
			crlSelector.addIssuer(certVerified.getIssuerX500Principal());

			final DistributionPoint dpDirect = getDPForDirectCRL(certVerified);

			// The cache is searched before the main store. The main store is tried only if the
			// cache leaves the status undetermined.
			verifyOnIssuerCrlsFromStoreInternal(cert, crlStoreCache, crlSelector, dpDirect, date);
			if (!certStatusDetermined) {
				verifyOnIssuerCrlsFromStoreInternal(cert, crlStoreMain, crlSelector, dpDirect, date);
			}
		}

		sumUp();

		return certStatus;
	}

	/**
	 * Weryfikuje certyfikat na podanej kolekcji list CRL.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat.
	 * @param crlsToUse
	 *            lista crl do weryfikacji.
	 * @param date
	 *            data weryfikacji.
	 * @param cautionDate
	 *            data karencji.
	 */	
	@Override
	public CertStatus verifyOnGivenCRLs(
			final java.security.cert.X509Certificate cert, final Collection<X509CRL> crlsToUse,
			final Date date, final Date cautionDate) throws CertificateException,
			UniCRLStatusUNDETERMINEDException {
		if (log.isDebugEnabled()) {
			log
					.debug("Weryfikacja certyfikatu na podanej kolekcji CRL (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ "; date: " + date + "; crlsToUse: "
							+ CRLInfoUtil.getIssuerAndThisUpdate(crlsToUse)
							+ ")");
		}
		if (cert == null || crlsToUse == null) {
			throw new IllegalArgumentException(
					"cert or crlsToUse is null");
		}

		resetStateVariables(cert, date, cautionDate);

		resetValidationData(null, EnuRevReq.clrCheck, EnuRevReq.clrCheck, null, null,
				null);
		useGivenData = false;

		for (final X509CRL crl : crlsToUse) {
			try {
				// CRLs that do not match the date are only logged. If every CRL is skipped this
				// way, sumUp reports NO_CRL_AVAILABLE.
				if (CRLUtil.matchDate(crl, date)) {
					// The DP set is rebuilt for each CRL because add below modifies it. It holds
					// the certificate's own DPs plus a DP named by the issuer, so a direct CRL
					// without a matching DP can still be checked.
					final Set<DistributionPoint> distrPoints = getCrlDistrPointsFromCert(certVerified);
					distrPoints.add(getDPForDirectCRL(certVerified));

					final iaik.x509.X509CRL iaikCRL = new iaik.x509.X509CRL(
							crl.getEncoded());
					for (final DistributionPoint dp : distrPoints) {
						// An undetermined result from one DP skips the remaining DPs of this CRL.
						// The outer catch registers it and moves on to the next CRL.
						verifyOnCrlInternal(iaikCRL, dp);
						if (certStatusDetermined) {
							break;
						}
					}
				} else {
					log.warn("Lista CRL nie jest aktualna ("
							+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
				}
			} catch (final CRLException e) {
				log.warn("Błąd w CRL", e);
				statusUndeterminedExceptionRegister.register(new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
			} catch (final UniCRLStatusUNDETERMINEDException e) {
				statusUndeterminedExceptionRegister.register(e);
			}
			if (certStatusDetermined) {
				break;
			}
		}

		sumUp();

		return certStatus;
	}

	/**
	 * Weryfikuje certyfikat wyłącznie na podstawie podanych danych.
	 *
	 * @param cert
	 *            weryfikowany certyfikat
	 * @param date
	 *            zakładana data weryfikacji certyfikatów i list CRL.
	 * @param valsVerDate
	 *            data weryfikacji danych o unieważnieniach.
	 * @param cautionDate
	 *            data karencji.
	 * @param endCertRevReq
	 *            warunki sprawdzania certyfikatu końcowego.
	 * @param caCertsRevReq
	 *            warunki sprawdzania revocation check dla certów CA.
	 * @param certVals
	 *            znane certyfikaty.
	 * @param crlVals
	 *            znane listy CRL.
	 * @param ocspVals
	 *            znane odpowiedzi OCSP.
	 */
	@Override
	public CertStatus verifyOnGivenData(
			final java.security.cert.X509Certificate cert, final Date date, final Date valsVerDate,
			final Date cautionDate, final EnuRevReq endCertRevReq, final EnuRevReq caCertsRevReq,
			final List<java.security.cert.X509Certificate> certVals,
			final List<Collection<X509CRL>> crlVals, final List<Collection<byte[]>> ocspVals)
			throws CertificateException, UniCRLStatusUNDETERMINEDException {
		if (log.isDebugEnabled()) {
			log
					.debug("Weryfikacja certyfikatu na podanych danych (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ "; date: " + date + ")");
		}
		if (cert == null || endCertRevReq == null) {
			throw new IllegalArgumentException(
					"cert or crlsToUse is null");
		}

		resetStateVariables(cert, date, cautionDate);

		resetValidationData(valsVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals,
				ocspVals);
		useGivenData = true;

		// With given data, only CRLs that crlVals holds for this exact certificate are used. If
		// the certificate is absent from certVals, nothing is checked and the result is
		// UNDETERMINED.
		final Collection<X509CRL> crlsToUse = getCrlsForCert(cert, certVals, crlVals);
		if (crlsToUse != null) {
			for (final X509CRL crl : crlsToUse) {
				try {
					if (CRLUtil.matchDate(crl, date)) {
						final Set<DistributionPoint> distrPoints = getCrlDistrPointsFromCert(certVerified);
						distrPoints.add(getDPForDirectCRL(certVerified));

						final iaik.x509.X509CRL iaikCRL = new iaik.x509.X509CRL(
								crl.getEncoded());
						for (final DistributionPoint dp : distrPoints) {
							verifyOnCrlInternal(iaikCRL, dp);
							if (certStatusDetermined) {
								break;
							}
						}
					} else {
						log.warn("Lista CRL nie jest aktualna ("
								+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
					}
				} catch (final CRLException e) {
					statusUndeterminedExceptionRegister.register(new UniCRLStatusUNDETERMINEDException(
							PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
				} catch (final UniCRLStatusUNDETERMINEDException e) {
					statusUndeterminedExceptionRegister.register(e);
				}

				if (certStatusDetermined) {
					break;
				}
			}
		}

		sumUp();

		return certStatus;
	}

	private Collection<X509CRL> getCrlsForCert(
			final java.security.cert.X509Certificate cert,
			final List<java.security.cert.X509Certificate> certVals,
			final List<Collection<X509CRL>> crlVals) {
		// certVals and crlVals are parallel lists: crlVals.get(i) holds the CRLs for
		// certVals.get(i). Certificates are matched by equals.
		if (certVals.contains(cert)) {
			return crlVals.get(certVals.indexOf(cert));
		} else {
			return null;
		}
	}

	/**
	 * Weryfikuje certyfikat na CRL i dopisuje do podanych kolekcji użyte dane.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat.
	 * @param date
	 *            data weryfikacji.
	 * @param cautionDate
	 *            data karencji.
	 * @param endCertRevReq
	 *            warunki sprawdzania certyfikatu końcowego.
	 * @param caCertsRevReq
	 *            warunki sprawdzania revocation check dla certów CA.
	 * @param certVals
	 *            znane certyfikaty.
	 * @param crlVals
	 *            znane listy CRL.
	 * @param ocspVals
	 *            znane odpowiedzi OCSP.
	 */
	@Override
	public CertStatus verifyExt(final java.security.cert.X509Certificate cert,
			final Date date, final Date cautionDate, final EnuRevReq endCertRevReq,
			final EnuRevReq caCertsRevReq,
			final List<java.security.cert.X509Certificate> certVals,
			final List<Collection<X509CRL>> crlVals, final List<Collection<byte[]>> ocspVals) throws UniCRLException,
			CertificateException {
		if (log.isInfoEnabled()) {
			log
					.info("Weryfikacja certyfikatu na CRL ze zwracaniem użytych danych (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ "; date: "
							+ date
							+ "; endCertRevReq: "
							+ endCertRevReq
							+ "; caCertsRevReq: "
							+ caCertsRevReq
							+ "; certVals: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(certVals)
							+ "; crlVals: "
							+ CRLInfoUtil.getIssuerAndThisUpdate(crlVals)
							+ "; ocspVals: "
							+ OCSPInfoUtil
									.getResponderNameAndProducedAt(ocspVals)
							+ ")");
		}

		// certVals, crlVals i ocspVals muszą istnieć w całości lub w calości
		// być nullami
		if (null == certVals) {
			// All three collections must be null together or non-null together. A mix would break
			// the parallel indexing updated below.
			if (null != crlVals || null != ocspVals) {
				throw new IllegalArgumentException(
						"certVals, crlVals and ocspVals must all together be null or not null");
			}
		} else if (null == crlVals || null == ocspVals) {
			throw new IllegalArgumentException(
					"certVals, crlVals and ocspVals must all together be null or not null");
		}

		CertStatus result;
		// This call runs only if status was determined, because sumUp throws on UNDETERMINED. In
		// that case the lists below are left untouched.
		result = verifyOnGivenTime(cert, date, cautionDate, endCertRevReq, caCertsRevReq);

		if (null != crlVals && null != certVals) {
			final int ind = certVals.indexOf(cert);
			// New entries are appended to all three lists together, so certVals, crlVals and
			// ocspVals keep the same index alignment that getCrlsForCert relies on.
			if (-1 == ind) {
				certVals.add(cert);
				crlVals.add(new ArrayList<X509CRL>(crlsUsed));
				ocspVals.add(new ArrayList());
			} else {
				// Used CRLs are appended to an existing entry without removing duplicates.
				crlVals.get(ind).addAll(crlsUsed);
			}
		}

		if (log.isDebugEnabled()) {
			log
					.debug("Zweryfikowano certyfikat na CRL (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ "; status: "
							+ result
							+ "; date: "
							+ date
							+ "; endCertRevReq: "
							+ endCertRevReq
							+ "; caCertsRevReq: "
							+ caCertsRevReq
							+ "; certVals: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(certVals)
							+ "; crlVals: "
							+ CRLInfoUtil.getIssuerAndThisUpdate(crlVals)
							+ "; ocspVals: "
							+ OCSPInfoUtil
									.getResponderNameAndProducedAt(ocspVals)
							+ ")");
		}

		return result;
	}

	private X509Certificate findTrustedCrlIssuerCertAllowDiffCaCert(
			final X509Certificate certVerified, final iaik.x509.X509CRL crl) {
		if (null == certVerified) {
			throw new NullPointerException("'certVerified' can't be null");
		}
		if (null == crl) {
			throw new NullPointerException("'crl' can't be null");
		}

		final X500Principal crlIssuerPrincipal = crl.getIssuerX500Principal();

		X500Principal certVerifiedIssuerPrincipal;

		certVerifiedIssuerPrincipal = certVerified.getIssuerX500Principal();

		// The CRL must name the same issuer as the verified certificate, even when a different
		// signing certificate is allowed. Returning null makes the caller throw ISSUER_NOT_FOUND.
		if (!certVerifiedIssuerPrincipal.equals(crlIssuerPrincipal)) {
			log
					.warn("Nazwa wystawcy certyfikatu weryfikowanego i wystawcy CRL są różne (cert ");
			return null;
		}

		final AuthorityKeyIdentifier aki = CRLUtil.getAki(crl);

		java.security.cert.X509Certificate crlSignerByAkiCert = null;
		if (null != aki) {
			try {

				crlSignerByAkiCert = certStoreManager.getCertificate(aki);
				// The AKI names a signer that the store does not hold. The method gives up rather
				// than falling back to the issuer certificate. A lookup error, by contrast, does
				// fall back below.
				if (null == crlSignerByAkiCert) {
					log.debug("Nie znaleziono certyfikatu podpisującego CRL na podstawie AKI z CRL");
					return null;
				}
			} catch (final UniCertificateStoreManagerException e) {
				// w razie błędu certyfikat jest szukany dalej inaczej
				log
						.warn(
								"Błąd podczas szukania certyfikatu na podstawie AKI z CRL", e);
			} catch (final PKIException e) {
				log
						.warn(
								"Błąd podczas szukania certyfikatu na podstawie AKI z CRL", e);
			}
		} else {
			log.debug("Nie odczytano rozszerzenia AuthorityKeyIdentifier z CRL. (cert weryfikowany: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(certVerified)
							+ "; CRL: "
							+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
		}

		java.security.cert.X509Certificate crlSignerCert = null;
		// A certificate found by AKI is accepted only if its complete path ends in the same root
		// as the verified certificate. Otherwise the certificate issuer is used.
		if (null != crlSignerByAkiCert && isRootTheSame(certVerified, crlSignerByAkiCert)) {
			crlSignerCert = crlSignerByAkiCert;
		}

		if (null == crlSignerCert) {
			try {
				crlSignerCert = certStoreManager.getIssuerCertificate(certVerified);
			} catch (final UniCertificateStoreManagerException e) {
				log.warn("Błąd podczas szukania certyfikatu do weryfikacji CRL", e);
			} catch (final PKIException e) {
				log.warn("Błąd podczas szukania certyfikatu do weryfikacji CRL", e);
			}
		}

		X509Certificate iaikCrlSignerCert = null;
		try {
			iaikCrlSignerCert = CertificateUtils
					.convert(crlSignerCert);
		} catch (final CertificateException e) {
			log.error("Błąd konwertowania obiektu X509Certificate", e);
		}
		return iaikCrlSignerCert;
	}

	private boolean isRootTheSame(final java.security.cert.X509Certificate cert1,
			final java.security.cert.X509Certificate cert2) {
		if (null == cert1 || null == cert2) {
			throw new NullPointerException(
					"'cert1' nor 'cert2' can't be null");
		}
		try {
			CertificationPath certPath1;
			certPath1 = certStoreManager.getCertificationPath(cert1);
			// Both paths must be complete. Any store error also yields false, so an unresolvable
			// path never counts as a shared root.
			if (null == certPath1 || !certPath1.isComplete()) {
				return false;
			}

			CertificationPath certPath2;
			certPath2 = certStoreManager.getCertificationPath(cert2);
			if (null == certPath2 || !certPath2.isComplete()) {
				return false;
			}

			if (!certPath1.getRootCertificate().equals(certPath2.getRootCertificate())) {
				return false;
			}
			return true;
		} catch (final UniCertificateStoreManagerException e) {
			if (log.isDebugEnabled()) {
				log.debug("Bład podczas sprawdzania czy certyfikaty maj wspólny certyfikat root", e);
			}
		} catch (final PKIException e) {
			if (log.isDebugEnabled()) {
				log.debug("Bład podczas sprawdzania czy certyfikaty maj wspólny certyfikat root", e);
			}
		}
		return false;
	}

	private boolean isDifferentCrlCertForIssuerAllowed(final X509Certificate certVerified) {
		if (null == certVerified) {
			throw new NullPointerException("'certVerified' can't be null");
		}
		boolean res = false;
		try {
			final String allowedIssuerDigestsString = CommonProperties.getInstance().getProperty(
							"pl.pelritec.procertum.crl.differentCrlSignerCertAllowed.issuers", "");
			// A blank or missing property disables the feature. Configuration and store errors
			// below are logged and also yield false.
			if (StringUtils.isBlank(allowedIssuerDigestsString)) {
				return false;
			}
			
			final List<byte[]> issuerCertDigests = PropertiesUtil.parseSha1(allowedIssuerDigestsString);
		    final java.security.cert.X509Certificate issuerCert = certStoreManager.getIssuerCertificate(certVerified);
		    if (null == issuerCert) {
		    	log.warn("nie znaleziono certyfikatu wystawcy (cert: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) + ")"); 
		    	return false;
		    }
		    
		    final X509Certificate issuerCertIaik = CertificateUtils.convert(issuerCert);
		    // The fingerprint is compared byte for byte against the configured SHA-1 digests.
		    final byte[] issuerFingerprint = issuerCertIaik.getFingerprintSHA();
		    for (byte[] d: issuerCertDigests) {
		    	if (Arrays.equals(issuerFingerprint, d)) {
		    		res = true;
		    		break;
		    	}
		    }
		} catch (PropertiesUtilException e) {
			log.error("Błąd podczas odczytu ustawień z konfiguracji", e);
		} catch (UniCertificateStoreManagerException e) {
			log.error("Błąd podczas odczytu ustawień z konfiguracji", e);
		} catch (PKIException e) {
			// Every error is logged and treated as not allowed.
			log.error("Błąd podczas odczytu ustawień z konfiguracji", e);
		} catch (CertificateException e) {
			log.error("Błąd podczas odczytu ustawień z konfiguracji", e);
		}
		return res;
	}

	static class ValidationData {
	}
}
