/*
 * Adapts the ETSI extended-validation verifier to a signature stored in a PDF field. Each hook
 * first takes the base-class result from the CMS signer and falls back to the document.
 * Certificate and revocation values are then read from the document's DSS, and a missing signature
 * timestamp is replaced by the first valid document timestamp after the signature. When a stamper
 * is given, validation data collected by the base class is also written into the DSS under the
 * signature's name. Listeners added through addPropertyChangeListener are told when a document
 * timestamp has to be added.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.RevocationValues;
import pl.pelritec.itext.ext.PdfDSSObject;
import pl.pelritec.itext.ext.SignaturePDFUtil;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.etsi.ETSI_X_LVerifier;
import pl.pelritec.procertum.etsi.PolicyConditionsChecker;
import pl.pelritec.procertum.etsi.ValidationDataFormat;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * Weryfikator podpisu PAdES: podpis CAdES z pola podpisu dokumentu PDF. Integralność sprawdza iText
 * (zakres bajtów dokumentu), znacznik czasu dokumentu (DocTimeStamp) zastępuje atrybut
 * SignatureTimeStamp, a dane do walidacji (PAdES-LTV) są czytane z i zapisywane do słownika DSS.
 * Brakujący znacznik czasu zgłaszany jest zdarzeniem ADD_DOCUMENT_TIME_STAMP.
 */
class PAdES_LTV_Verifier extends ETSI_X_LVerifier {

	private static final Logger log = LoggerFactory.getLogger(PAdES_LTV_Verifier.class);

	/**
	 * Source of the document's fields, timestamps and DSS.
	 */
	private final PdfReader reader;
	/**
	 * When null, verification runs without writing, and addValues stores nothing in the document.
	 */
	private final PdfStamper stamper;
	/**
	 * Field name of the verified signature, used to find its DSS and the document timestamp that
	 * follows it.
	 */
	private final String signatureName;
	private final boolean verifyIntegrity;
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	PAdES_LTV_Verifier(PdfReader reader, PdfStamper stamper, String signatureName, boolean verifyIntegrity,
			boolean verifyQualified, VerifyProperties verifyProperties, ValidationDataFormat validationDataFormat, boolean extend) {
		super(verifyQualified, verifyProperties, validationDataFormat, extend);
		this.reader = reader;
		this.stamper = stamper;
		this.signatureName = signatureName;
		this.verifyIntegrity = verifyIntegrity;
	}

	/**
	 * Listeners receive the ADD_DOCUMENT_TIME_STAMP event fired by addSignatureTimeStamp.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	protected boolean isVerifyIntegrityEnabled() {
		return verifyIntegrity;
	}

	/**
	 * Podpisu PDF nie można uzupełnić o atrybut niepodpisany: znacznik czasu dokumentu dodaje UniPDF (po danych
	 * walidacyjnych). Powyżej poziomu T znacznik czasu podpisu od tego samego TSA dodawany jest tylko do struktury
	 * w pamięci (nie do dokumentu), aby jego certyfikat TSA został sprawdzony tak jak dla podpisu CAdES.
	 */
	@Override
	protected void addSignatureTimeStamp(Object signer) throws CodingException, PKIException, NoSuchAlgorithmException, IOException,
			CMSException, InvalidKeyException, CertificateException, KeyStoreException, SignatureException, NoSuchProviderException {
		log.debug("Brak znacznika czasu podpisu " + signatureName + " - zostanie dodany znacznik czasu dokumentu");
		// The old value false and the new value true differ, so the event is always delivered to
		// registered listeners.
		propertyChangeSupport.firePropertyChange("ADD_DOCUMENT_TIME_STAMP", false, true);
		// Levels are compared, not formats. ES_T has level 2, so ES and ES_T only fire the event,
		// while ES_C (level 3) and every higher format also add the in-memory timestamp.
		if (validationDataFormat.getLevel() > ValidationDataFormat.ES_T.getLevel()) {
			super.addSignatureTimeStamp(signer);
		}
	}

	/**
	 * Znacznik czasu podpisu z atrybutu niepodpisanego, a gdy go brak - pierwszy znacznik czasu dokumentu
	 * po podpisie (o ile jego podpis i certyfikat TSA są poprawne).
	 */
	@Override
	protected TimeStampToken getFirstValidSignatureTimeStampToken(Object signer, Date verifyTime) {
		// A timestamp found through the base class takes priority; the document timestamp is only
		// a fallback.
		TimeStampToken token = super.getFirstValidSignatureTimeStampToken(signer, verifyTime);
		if (token != null) {
			return token;
		}
		try {
			String name = PDFUtil.getFirstDocumentTimeStampName(reader, signatureName);
			// If no document timestamp follows the signature, there is no usable signature
			// timestamp.
			if (name == null) {
				return null;
			}
			// The timestamp's own PDF signature is checked through iText before its token is used.
			if (!reader.getAcroFields().verifySignature(name).verify()) {
				log.error("Niepoprawny znacznik czasu dokumentu " + name);
				return null;
			}
			// The token is fetched by the verified signature's name, like name above.
			token = PDFUtil.getFirstDocumentTimestampToken(reader, signatureName);
			// certyfikat TSA sprawdzany jak certyfikat znacznika czasu podpisu w ETSI_TVerifier
			PolicyConditionsChecker.checkTimestampTrustCondition(signaturePolicy, false, token);
			verifyTimeStampCertificate(UniTSTUtils.getSigningCertificate(token), signaturePolicy, false, verifyTime);
			// Reaching this line means both TSA checks above returned without an exception, so the
			// two check-list tasks are marked as succeeded.
			getCheckList().putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
			getCheckList().putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
			return token;
		} catch (Exception e) {
			log.error("Znacznik czasu dokumentu nie może być uznany za zaufany", e);
			return null;
		}
	}

	@Override
	protected CertificateValues getCertificateValues(Object signer) throws CodingException {
		CertificateValues values = super.getCertificateValues(signer);
		PdfDSSObject dss = getDSS();
		// Values held by the signer take precedence; the DSS is used only when they are absent and
		// a DSS could be read.
		if (values != null || dss == null) {
			return values;
		}
		try {
			// Every DSS certificate is decoded in list order, and one bad entry fails the whole
			// lookup with a CodingException.
			X509Certificate[] certs = new X509Certificate[dss.getCertList().size()];
			for (int i = 0; i < certs.length; i++) {
				certs[i] = new X509Certificate(dss.getCertList().get(i));
			}
			return new CertificateValues(certs);
		} catch (CertificateException e) {
			throw new CodingException(e.getMessage());
		}
	}

	@Override
	protected RevocationValues getRevocationValues(Object signer) throws CodingException {
		RevocationValues values = super.getRevocationValues(signer);
		PdfDSSObject dss = getDSS();
		if (values != null || dss == null) {
			return values;
		}
		try {
			Vector<X509CRL> crls = new Vector<X509CRL>();
			for (byte[] crl : dss.getCrlList()) {
				crls.add(new X509CRL(crl));
			}
			Vector<BasicOCSPResponse> ocsps = new Vector<BasicOCSPResponse>();
			for (byte[] ocsp : dss.getOcspList()) {
				// DSS entries hold full OCSPResponse structures, so each one is unwrapped to its
				// ResponseBytes octets to build the BasicOCSPResponse.
				OCSPResponse response = OCSPResponse.getInstance(ASN1Object.fromByteArray(ocsp));
				ocsps.add(new BasicOCSPResponse(response.getResponseBytes().getResponse().getOctets()));
			}
			return new RevocationValues(crls, ocsps);
		} catch (CRLException e) {
			throw new CodingException(e.getMessage());
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}

	/**
	 * Dane walidacyjne wyznaczone przez weryfikator ETSI zapisuje w DSS dokumentu (gdy otwarto stamper).
	 */
	@Override
	protected void addValues(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws InvalidKeyException,
			CertificateException, KeyStoreException, UniCertificateStoreManagerException, NoSuchAlgorithmException,
			NoSuchProviderException, IOException, PKIException, CodingException, SignatureException, CMSException {
		// The base class collects the validation data first; storing it in the PDF is an extra
		// step.
		super.addValues(signedData, signer, signaturePolicy);
		if (stamper == null) {
			return;
		}
		// The super getters are called, which bypasses this class's DSS fallback, so only the
		// values held by the signer are written.
		CertificateValues certificateValues = super.getCertificateValues(signer);
		RevocationValues revocationValues = super.getRevocationValues(signer);
		// A fresh DSS object is filled here, not the one read from the document.
		PdfDSSObject dss = new PdfDSSObject();
		if (certificateValues != null) {
			for (X509Certificate cert : certificateValues.getCertificates()) {
				dss.getCertList().add(cert.getEncoded());
			}
		}
		if (revocationValues != null) {
			try {
				for (X509CRL crl : revocationValues.getCRLs()) {
					dss.getCrlList().add(crl.getEncoded());
				}
			} catch (CRLException e) {
				throw new PKIException(e);
			}
			for (BasicOCSPResponse ocsp : revocationValues.getOCSPs()) {
				// Each basic response is wrapped back into a SUCCESSFUL OCSPResponse of type
				// id_pkix_ocsp_basic, the reverse of the unwrapping in getRevocationValues.
				OCSPResponse response = new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
						new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(ocsp.getEncoded())));
				dss.getOcspList().add(response.getEncoded());
			}
		}
		log.debug("Zapis danych walidacyjnych podpisu " + signatureName + " do DSS");
		SignaturePDFUtil.addDSSToPDF(stamper, signatureName, dss);
	}

	/**
	 * Any read error is logged and turned into null, which the getters treat like a document
	 * without a DSS.
	 */
	private PdfDSSObject getDSS() {
		try {
			return SignaturePDFUtil.getDSSFromPDF(reader, signatureName);
		} catch (Exception e) {
			log.error("Błąd podczas odczytu DSS dokumentu", e);
			return null;
		}
	}
}
