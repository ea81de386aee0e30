/*
 * Performs the checks of a CMS signed message as hooks called while a SignedDataStream is being
 * encoded. Before signatures are computed, it checks the signer digests when there are several
 * signers and compares an externally computed data digest with the first signer's signed digest.
 * Afterwards it verifies either every signer with its countersignatures or only the signature
 * picked by id. Content written through the listener's output stream also passes into a SHA-1
 * digest that is handed to each signature verifier. The hooks may throw only CMSException, so the
 * real cause is stored in the inherited exception field for the caller to read.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Weryfikacja podpisu bezpieczeństwa
 *
 */
class VerifyListener extends UniSDSEncodeListener
{
	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory.getLogger(VerifyListener.class);

	/**
	 * Czy weryfikować kwalifikowanie
	 */
	protected boolean verifyQualified;

	/**
	 * Parametry weryfikacji
	 */
	protected VerifyProperties verifyProperties;

	/**
	 * Format danych walidacyjnych testowanego podpisu
	 */
	protected ValidationDataFormat validationDataFormat;

	/**
	 * Który podpis ma zostać zwalidowany
	 */
	protected String id = null;

	/**
	 * Wraps whatever stream setOutputStream last received, so content written to it is also hashed
	 * into md.
	 */
	private DigestOutputStream contentDigestOS = null;
	/**
	 * SHA-1 digest shared by every stream installed through setOutputStream and never reset in
	 * this class, so it accumulates all bytes written through them; it is passed to each verifier.
	 */
	private MessageDigest md = null;

	/**
	 * Listener używany w procesie weryfikacji
	 *
	 * @param verifyQualified
	 * @throws NoSuchAlgorithmException
	 */
	public VerifyListener(boolean verifyQualified, VerifyProperties verifyProperties, ValidationDataFormat
	validationDataFormat, String id) throws NoSuchAlgorithmException
	{
		this.verifyQualified = verifyQualified;
		this.verifyProperties = verifyProperties;
		this.validationDataFormat = validationDataFormat;
		this.id = id;

		// SHA1 is fixed here whatever digest algorithm the message uses; a JCA setup without it
		// makes the constructor throw NoSuchAlgorithmException.
		md = MessageDigest.getInstance("SHA1");
		contentDigestOS = new DigestOutputStream(new NullOutputStream(), md);
		// Calls the superclass directly to install a null sink by default, so md still receives
		// content when no caller stream is ever set.
		super.setOutputStream(contentDigestOS);
	}

	@Override
	protected void afterComputeSignature(SignedDataStream signedData) throws CMSException
	{
		log.debug("Weryfikacja podpisów");

		// A blank id means every top-level SignerInfo is verified, each with its whole
		// countersignature tree; otherwise only the signature with that number is verified.
		if (StringUtils.isBlank(id))
		{
			log.info("Weryfikacja wszystkich podpisów");

			try
			{
				SignerInfo[] signerInfos = signedData.getSignerInfos();

				for (int i = 0; i < signerInfos.length; i++)
				{
					SignerInfo signerInfo = signerInfos[i];
					// A null parent and false mark a top-level signer whose countersignatures are
					// verified as well.
					this.verifySignature(signedData, signerInfo, null, false);
				}
			}
			catch (Exception e)
			{
				// Keeps the original exception for the caller, because only CMSException can leave
				// this hook.
				exception = e;
				throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
			}
		}
		else
		{
			log.info("Weryfikacja podpisu o id = " + id);

			log.debug("Wyszukiwanie podpisującego o id = " + id);
			// Integer.parseInt throws NumberFormatException for a non-numeric id, and this call
			// sits outside any try.
			Object signer = UniETSIUtils.searchForSignById(signedData, Integer.parseInt(id));

			if (signer == null)
			{
				// The specific error is recorded for the caller while an unchecked exception stops
				// the encoding.
				UniETSIException ee = new UniETSIException(PKIErrorCode.UNI_ETSI_SPECIFIED_SIGNATURE_ID_NOT_FOUND,id);
				exception = ee;
				throw new IllegalArgumentException("Brak podpisu o id = " + id);
			}

			try
			{
				// Passing true limits the check to this one signature, so its countersignatures
				// are not verified.
				this.verifySignature(signedData, signer, null, true);
			}
			catch (Exception e)
			{
				exception = e;
				throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
			}
		}

		//wyliczenie skrótów z atrybutu listy kontrolnej oraz wyliczenie
		//skrótu z EncapsulatedContentInfo i wymaganie zgodności
		SignerInfo[] signerInfos = signedData.getSignerInfos();

		// The cross-signer digest check applies only with more than one SignerInfo;
		// beforeComputeSignature runs the same check.
		if (signerInfos.length > 1)
		{
			try
			{
				UniETSIUtils.checkSignerInfoDigests(signedData);
			}
			catch (UniETSIException e)
			{
				exception = e;
				throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
			}
		}

		log.info("Weryfikacja zakończona");
	}

	/**
	 * Weryfikacja podpisu
	 *
	 * @param signedData
	 * @param signer
	 * @param parent - dla podpisów zagnieżdżonych
	 * @param onlySpecifiedSignature - weryfikować tylko podpisy o id
	 * @throws UniCertificateStoreManagerException
	 * @throws PKIException
	 * @throws CertificateException
	 * @throws SignatureException
	 * @throws CodingException
	 * @throws IOException
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 */
	private void verifySignature(SignedDataStream signedData, Object signer, Object parent, boolean onlySpecifiedSignature)
	throws UniCertificateStoreManagerException, PKIException, CertificateException, SignatureException,
	CodingException, IOException, CMSException, NoSuchAlgorithmException
	{
		// pobranie certyfikatu podpisującego z "bazy" certyfikatów
		log.debug("Pobranie certyfikatu podpisującego");

		// The signer certificate is first looked up among the certificates carried in the message.
		// If the library throws CMSException, the certificate store manager is asked instead. Not
		// finding it there either gives CERTIFICATE_NOT_FOUND with the signer identifier.
		X509Certificate signerCert = null;

		try
		{
			if (signer instanceof SignerInfo)
			{
				signerCert = signedData.getCertificate(((SignerInfo) signer).getSignerIdentifier());
			}
			else if (signer instanceof CounterSignature)
			{
				signerCert = signedData.getCertificate(((CounterSignature) signer).getSignerIdentifier());
			}
			else
			{
				throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
			}
		}
		catch (CMSException e)
		{
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();

			java.security.cert.X509Certificate jCert = null;

			if (signer instanceof SignerInfo)
			{
				jCert = csm.getCertificate(((SignerInfo) signer).getSignerIdentifier());
			}
			else if (signer instanceof CounterSignature)
			{
				jCert = csm.getCertificate(((CounterSignature) signer).getSignerIdentifier());
			}

			if (null == jCert)
			{
				if (signer instanceof SignerInfo)
				{
					throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, ((SignerInfo) signer).getSignerIdentifier
					().toString());
				}
				else if (signer instanceof CounterSignature)
				{
					throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, ((CounterSignature) signer).getSignerIdentifier
					().toString());
				}
				else
				{
					// nie powinno się zdarzyć
					throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
				}
			}
			// The store returns a JCA certificate, which is converted to the IAIK type used for
			// logging and by the verifier.
			signerCert = CertificateUtils.convert(jCert);
		}

		//utworzenie weryfikatora
		SignatureVerifier verifier = SignatureVerifierFactory.getInstance(validationDataFormat, verifyProperties,
		verifyQualified);

		log.info("Weryfikacja podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));

		// When a specific id is checked and no parent was given, the parent is looked up by that
		// same id, so a countersignature selected by id can be verified against its parent.
		if ((parent == null) && !StringUtils.isBlank(id))
		{
			parent = UniETSIUtils.searchForSignParentById(signedData, Integer.parseInt(id));
		}

		// With the debug property on, the Base64 encoding of each verified signer's certificate is
		// written to a system property, which therefore ends up holding the last one verified.
		if (BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.debug", "false")))
		{
			System.setProperty("pl.pelritec.procertum.etsi.lastVerifiedSigner", Base64.encode(signerCert.toByteArray()));
		}

		// md carries the SHA-1 of the content written so far through the listener's output stream.
		try
		{
			//weryfikacja
			verifier.verify(signedData, signer, parent, signerCert, md);
		}
		catch (InvalidContentHashException e)
		{
			// All three failure kinds map to the same integrity error code, tagged with the id, or
			// with * when all signatures are checked.
			log.error("Negatywna weryfikacja integralności podpisu", e);

			throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(id)
			? id : "*");
		}
		catch (InvalidSignatureValueException e)
		{
			log.error("Negatywna weryfikacja integralności podpisu", e);

			throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(id)
			? id : "*");
		}
		catch (SignatureException e)
		{
			log.error("Negatywna weryfikacja integralności podpisu", e);

			throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(id)
			? id : "*");
		}

		log.info("Weryfikacja sygnatury: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert) + " zakończona");

		//sprawdzenie kontrasygnatur
		if (!onlySpecifiedSignature)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Weryfikacja kontrasygnat podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert)
				);
			}

			CertificateIdentifier certificateIdentifier = null;
			X509Certificate counterCert = null;
			// Works for both SignerInfo and CounterSignature signers; a null or empty result means
			// the signature has no countersignatures.
			Attribute[] counterSignatureAttrs = SignerInfoBuilder.getUnsignedAttributes(signer, ObjectID.countersignature);
			CounterSignature counterSignature = null;

			// dla każdego unsigned attribute zawierającego kontrasygnaturę
			if (counterSignatureAttrs != null && counterSignatureAttrs.length > 0)
			{
				log.debug("Podpis jest kontrasygnowany");

				for (int j = 0; j < counterSignatureAttrs.length; j++)
				{
					counterSignature = (CounterSignature) counterSignatureAttrs[j].getAttributeValue();
					certificateIdentifier = counterSignature.getSignerIdentifier();

					counterCert = null;

					try
					{
						// A KeyStoreException is only logged and then treated like a missing
						// certificate. counterCert serves only as a presence check; the recursive
						// call below resolves the certificate again, with the current signer as
						// parent.
						counterCert = UniETSIUtils.getCertificate(signedData, certificateIdentifier);
					}
					catch (KeyStoreException e)
					{
						log.error("", e);
					}

					if (null == counterCert)
					{
						throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, certificateIdentifier.toString());
					}

					//weryfikacja kontrasygnatury
					this.verifySignature(signedData, counterSignature, signer, false);

					//odtworzenie atrybutu z kontrasygnatury
					counterSignatureAttrs[j] = new Attribute(counterSignature);
				}

				//ponowne dodanie kontrasygnatur
				if (signer instanceof SignerInfo)
				{
					// Once every countersignature has verified, each attribute has been rebuilt
					// from its CounterSignature object, and all countersignature attributes on the
					// signer are replaced by the rebuilt ones.
					SignerInfo si = (SignerInfo) signer;
					si.removeUnSignedAttribute(ObjectID.countersignature);
					si.addUnsignedAttributes(counterSignatureAttrs);
				}
				else if (signer instanceof CounterSignature)
				{
					CounterSignature cs = (CounterSignature) signer;
					// A CounterSignature's attributes are removed through SignerInfoBuilder, while
					// SignerInfo has its own removal method.
					SignerInfoBuilder.removeUnSignedAttribute(cs, ObjectID.countersignature);
					cs.addUnsignedAttributes(counterSignatureAttrs);
				}
			}
			else
			{
				log.debug("Podpis nie jest kontrasygnowany");
			}
		}
	}

	/**
	 * Runs the multi-signer digest check and, when a data digest was set, ties the message to the
	 * data the caller supplied; a mismatch records SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA before a
	 * CMSException stops the encoding.
	 */
	protected void beforeComputeSignature(SignedDataStream signedData) throws CMSException
	{
		//wyliczenie skrótów z atrybutu listy kontrolnej oraz wyliczenie
		//skrótu z EncapsulatedContentInfo i wymaganie zgodności
		SignerInfo[] signerInfos = signedData.getSignerInfos();

		if (signerInfos.length > 1)
		{
			try
			{
				UniETSIUtils.checkSignerInfoDigests(signedData);
			}
			catch (UniETSIException e)
			{
				exception = e;
				throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
			}
		}

		//weryfikacja mocująca dane podpisane do danych przekazanych do weryfikacji
		if (dataDigest != null)
		{
			// Only the first SignerInfo's signed digest is compared, so dataDigest must use that
			// signer's algorithm (validateSignedData hashes with the message's first digest
			// algorithm). A null dataDigest skips the comparison.
			byte[] firstHash = signedData.getSignerInfos()[0].getSignedDigest();
			log.debug("Podpisany skrót:                             {}", HexUtil.bytesToHex(firstHash));
			log.debug("Skrót z danych przekazanych do weryfikacji:  {}", HexUtil.bytesToHex(dataDigest));

			if (!Arrays.equals(firstHash, dataDigest))
			{
				exception = new UniETSIVerifyException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
				throw new CMSException("Content hash of document does not equals hash stored in signature");
			}
		}
	}

	@Override
	public void setOutputStream(OutputStream os)
	{
		// Each call wraps the new stream around the same md, so the caller's stream still receives
		// the bytes while md keeps hashing them; the previous wrapper is dropped.
		contentDigestOS = new DigestOutputStream(os, md);
		super.setOutputStream(contentDigestOS);
	}
}
