/*
 * Signs, co-signs, counter-signs, validates, verifies and inspects CMS signed-data streams. Every
 * signing entry point first checks its arguments and that the private key matches the certificate.
 * It then picks a signature policy: the one set through setSignaturePolicy, or else a default
 * parsed from a class-path resource and cached statically (a qualified or a non-qualified
 * variant). After checking that the certificate may be used, it hands the work to a new
 * SignatureBuilder. Verification and inspection go through a new VerificationFacade on each call.
 * The configured policy and the sign and verify property objects are per-instance state passed
 * into every call, and library exceptions are logged and rethrown wrapped as PKIException or
 * UniETSIException.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.key.KeyUtils;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;

/**
 * Implementacja interfejsu UniETSI.
 */
class UniETSIImpl implements UniETSI {
	private static final Logger log = LoggerFactory.getLogger(UniETSIImpl.class);

	/**
	 * Parsed form of the policy set by setSignaturePolicy. Null means each signing call falls back
	 * to the cached default matching its qualified flag. Both setters keep it in step with
	 * signaturePolicyBytes.
	 */
	SignaturePolicy signaturePolicy = null;
	/**
	 * Raw encoding the caller passed to setSignaturePolicy, stored by reference and returned
	 * unchanged by getSignaturePolicy. It is null whenever signaturePolicy is null.
	 */
	byte[] signaturePolicyBytes = null;

	/**
	 * Class-loader resource paths, resolved from the class-path root rather than relative to this
	 * package.
	 */
	private static final String DEFAULT_QUALIFIED_POLICY_FILE_NAME = "policy/default_signing_qualified.spol";
	private static final String DEFAULT_NON_QUALIFIED_POLICY_FILE_NAME = "policy/default_signing.spol"; 
	/**
	 * Static caches filled on first use by getDefaultSignaturePolicy and shared by all instances.
	 * They stay null until a parse succeeds.
	 */
	private static SignaturePolicy defaultQualifiedSignaturePolicy = null;
	private static SignaturePolicy defaultNonQualifiedSignaturePolicy = null;

	/**
	 * Passed by reference to every SignatureBuilder call, so changes made to the returned object
	 * affect later signatures. setSignProperties replaces it without a null check.
	 */
	private SignProperties signProperties = new SignProperties();
	/**
	 * Passed by reference to every verifySignedData call; validate does not use it.
	 */
	private VerifyProperties verifyProperties = new VerifyProperties();

	/**
	 * Dodaje kolejna sygnature do podpisanego dokumentu stworzonego przez metody
	 * <tt>sign()</tt> lub <tt>signQualified()</tt>, korzystajac z ustawionej lub domyslnej polityki podpisu.
	 *
	 * @param is
	 *            strumien z podpisanym dokumentem
	 * @param externalData
	 *            dane podpisane jezeli podpis niejawny
	 * @param cert
	 *            certyfikat podpisujacego
	 * @param privateKey
	 *            klucz prywatny podpisujacego
	 * @param os
	 *            strumien wyjsciowy
	 *
	 * @throws java.io.IOException
	 * @throws PKIException
	 */
	@Override
	public void addSign(InputStream is, InputStream externalData, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException,
			PKIException {
		// The key-pair check below runs before any policy loading or stream reading, so bad
		// arguments fail without consuming the input streams.
		if (null == is)
			throw new IllegalArgumentException("is is null");
		if (null == cert)
			throw new IllegalArgumentException("cert is null");
		if (null == os)
			throw new IllegalArgumentException("os is null");

		// Rejects a key that does not belong to the certificate's public key before anything is
		// signed, so the produced signature would otherwise not verify against the embedded
		// certificate.
		if (!KeyUtils.isKeyPair(privateKey, cert.getPublicKey()))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");

		// Only the library exceptions caught below are wrapped. IOException and the
		// UniETSIException thrown by policy loading or the usage check propagate unchanged.
		try {
			SignaturePolicy sp;
			// An explicitly configured policy wins. Otherwise the non-qualified default is loaded,
			// or taken from the static cache.
			if (this.signaturePolicy != null)
				sp = this.signaturePolicy;
			else
				sp = getDefaultSignaturePolicy(false); // domyslna polityka

			// A certificate without digital-signature usage is refused with an error carrying its
			// subject and serial number, before the input is read.
			if (!CertificateUsage.isForDigitalSignature(cert)) 
				throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, 
						                   CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			
			SignatureBuilder signer = new SignatureBuilder();
			// The false flag marks a non-qualified signature. The builder reads the existing
			// signed data from is and, for a detached signature, the signed content from
			// externalData.
			signer.addSign(is, externalData, cert, privateKey, sp, false, this.signProperties, os);
		} catch (CMSException e) {
			log.error("Błąd podczas podpisywania", e);
			// Every wrapped failure gets EXTERNAL_EXCEPTION with the original exception's class
			// name as detail; the original stays reachable as the cause.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	/**
	 * Dodaje kolejna sygnature do dokumentu stworzonego przez metody
	 * <tt>sign()</tt> lub <tt>signQualified()</tt> z wykorzystaniem certyfikatu
	 * kwalifikowanego, korzystajac z ustawionej lub domyslnej polityki podpisu.
	 *
	 * @param is
	 *            strumien z podpisanym dokumentem
	 * @param externalData
	 *            dane podpisane jezeli podpis niejawny
	 * @param cert
	 *            certyfikat kwalifikowany podpisujacego
	 * @param privateKey
	 *            klucz prywatny podpisujacego
	 * @param os
	 *            strumien wyjsciowy
	 * @throws java.io.IOException
	 * @throws PKIException
	 */
	@Override
	public void addSignQualified(InputStream is, InputStream externalData, X509Certificate cert, PrivateKey privateKey, OutputStream os)
			throws IOException, PKIException {
		if (null == is)
			throw new IllegalArgumentException("is is null");
		if (null == cert)
			throw new IllegalArgumentException("cert is null");
		if (null == os)
			throw new IllegalArgumentException("os is null");

		if (!KeyUtils.isKeyPair(privateKey, cert.getPublicKey()))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");

		// Same flow as addSign, but with the qualified default policy, a qualified-path check
		// instead of the usage check, and the qualified flag set to true.
		try {
			SignaturePolicy sp;  
			if (this.signaturePolicy != null)
				sp = this.signaturePolicy;
			else
				sp = getDefaultSignaturePolicy(true); // domyslna polityka
			
			// Signals rejection by throwing rather than returning a value. A certificate outside a
			// qualified path therefore stops the call before any output is written.
			CertificateUsage.checkIsInQualifiedPath(cert);
			SignatureBuilder signer = new SignatureBuilder();
			// The true flag tells the builder to produce a qualified signature.
			signer.addSign(is, externalData, cert, privateKey, sp, true, this.signProperties, os);
		} catch (CMSException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	@Override
	public void counterSign(InputStream is, String id, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, PKIException {				
			// Same argument and key-pair checks as addSign. Afterwards the certificate usage is
			// checked before the id is parsed.
			if (null == is)
				throw new IllegalArgumentException("is is null");
			if (null == cert)
				throw new IllegalArgumentException("cert is null");
			if (null == os)
				throw new IllegalArgumentException("os is null");
			
			if (!KeyUtils.isKeyPair(privateKey, cert.getPublicKey()))
				throw new IllegalArgumentException("Signing key and certificate public key are not pair");

			try {
				SignaturePolicy sp;
				if (this.signaturePolicy != null)
					sp = this.signaturePolicy;
				else
					sp = getDefaultSignaturePolicy(false); // domyslna polityka
				if (!CertificateUsage.isForDigitalSignature(cert)) 
					throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, 
					                   CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				
				SignatureBuilder signer = new SignatureBuilder();
				// The id string is parsed with Integer.parseInt only at this point, after policy
				// loading. A null or non-numeric id raises NumberFormatException, which none of
				// the catch blocks below handle, so it reaches the caller unwrapped. For example,
				// "1" becomes 1.
				signer.counterSign(is, cert, privateKey,sp, false, Integer.parseInt(id), this.signProperties, os);
			} catch (CMSException e) {
				log.error("Błąd podczas podpisywania", e);
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (CertificateException e) {
				log.error("Błąd podczas podpisywania", e);
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (NoSuchAlgorithmException e) {
				log.error("Błąd podczas podpisywania", e);
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
		}
	
	@Override
	public void counterSignQualified(InputStream is, String id, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, PKIException {				
		// Qualified counterpart of counterSign: qualified default policy, qualified-path check and
		// a true flag, with the same id parsing.
		if (null == is)
			throw new IllegalArgumentException("is is null");
		if (null == cert)
			throw new IllegalArgumentException("cert is null");
		if (null == os)
			throw new IllegalArgumentException("os is null");
		
		if (!KeyUtils.isKeyPair(privateKey, cert.getPublicKey()))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");

		try {
			SignaturePolicy sp;
			if (this.signaturePolicy != null)
				sp = this.signaturePolicy;
			else
				sp = getDefaultSignaturePolicy(true); // domyslna polityka
			CertificateUsage.checkIsInQualifiedPath(cert);
			SignatureBuilder signer = new SignatureBuilder();
			// As in counterSign, a non-numeric id surfaces here as an unwrapped
			// NumberFormatException.
			signer.counterSign(is, cert, privateKey,sp, true, Integer.parseInt(id), this.signProperties, os);
		} catch (CMSException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	/**
	 * Metoda zwraca dane zawarte w podpisanym dokumencie.
	 *
	 * @param signature
	 *            strumien z podpisanym dokumentem (wymagany podpis wewnetrzny)
	 * @param os
	 *            strumien wyjsciowy
	 * @throws UniETSIException
	 * @throws java.io.IOException
	 */
	@Override
	public void getContent(InputStream signature, OutputStream os) throws UniETSIException, IOException {
		if (null == signature)
			throw new IllegalArgumentException("signature is null");
		if (null == os)
			throw new IllegalArgumentException("os is null");
		// Only parses the structure and copies the embedded content. No signer verification is
		// invoked, so the output is not proven authentic.
		try {
			SignedDataStream signedData = new SignedDataStream(new ASN1InputStream(signature));
			// A detached (explicit) signature carries no content to return, so it is rejected with
			// IllegalArgumentException rather than producing empty output.
			if (signedData.getMode() != SignedDataStream.IMPLICIT)
				throw new IllegalArgumentException("wymagany podpis wewnętrzny");

			// The content is streamed straight to os without buffering. os is left open for the
			// caller.
			IOUtils.copy(signedData.getInputStream(), os);

		} catch (CMSParsingException e) {
			log.error("Błąd podczas wczytywania podpisu", e);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}

	}

	/**
	 * Metoda zwraca aktualnie ustawiona polityke podpisu.
	 *
	 * @return polityka podpisu
	 */
	@Override
	public byte[] getSignaturePolicy() {
		// Returns the same array the caller passed in, so later changes to that array show up here
		// but not in the parsed policy.
		return this.signaturePolicyBytes;
	}

	/**
	 * Metoda zwraca rodzaj przekazanego podpisu
	 *
	 * @param signature
	 *            strumien z podpisanym dokumentem
	 * @return jaki to mode podpisu
	 * @throws UniETSIException
	 * @throws java.io.IOException
	 */
	@Override
	public SignatureType getSignatureType(InputStream signature) throws UniETSIException, IOException {
		if (null == signature)
			throw new IllegalArgumentException("signature is null");
		try {
			SignedDataStream signedData = new SignedDataStream(new ASN1InputStream(signature));
			// Any mode other than IMPLICIT is reported as EXPLICIT, so there is no third outcome.
			if (signedData.getMode() == SignedDataStream.IMPLICIT)
				return SignatureType.IMPLICIT;
			else
				return SignatureType.EXPLICIT;

		} catch (CMSParsingException e) {
			log.error("Błąd podczas wczytywania podpisu", e);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
	}

	/**
	 * Lazily parses and caches one default policy per qualified flag. The synchronized lock is
	 * held on this instance while the resource is read and parsed.
	 */
	private synchronized SignaturePolicy getDefaultSignaturePolicy(boolean qualified) throws IOException, UniETSIException {
		SignaturePolicy sp = null;
		// qualified selects the qualified resource and cache, otherwise the non-qualified pair is
		// used. The two branches differ only in those names.
		if(true == qualified) {
			if (defaultQualifiedSignaturePolicy == null){ 
				// Loaded through the class loader, so the path resolves from the class-path root.
				InputStream is = getClass().getClassLoader().getResourceAsStream(DEFAULT_QUALIFIED_POLICY_FILE_NAME);
				 try {
					 ASN1 asn1 = new ASN1(is);
					 // The cache is assigned only after a successful parse. A CodingException
					 // leaves it null, so the next call tries the resource again instead of
					 // reusing a broken value.
					 defaultQualifiedSignaturePolicy = new SignaturePolicy(asn1.toASN1Object());
				 } catch (CodingException e) {
					 log.error("Błąd podczas ustawiania polityki podpisu", e);
					 throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
				} finally {
					 // Runs on success and failure alike, and closeQuietly swallows close errors
					 // so they cannot mask the parse result.
					 IOUtils.closeQuietly(is);
				}
			}
			sp = defaultQualifiedSignaturePolicy;
		} else {
			if (defaultNonQualifiedSignaturePolicy == null){ 
				InputStream is = getClass().getClassLoader().getResourceAsStream(DEFAULT_NON_QUALIFIED_POLICY_FILE_NAME);
				 try {
					 ASN1 asn1 = new ASN1(is);
					 defaultNonQualifiedSignaturePolicy = new SignaturePolicy(asn1.toASN1Object());
				 } catch (CodingException e) {
					 log.error("Błąd podczas ustawiania polityki podpisu", e);
					 throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
				} finally {
					 IOUtils.closeQuietly(is);
				}
			}
			// Reached with a non-null value, because any parse failure above has already thrown.
			sp = defaultNonQualifiedSignaturePolicy;			
		}

		// The guard avoids building the message and calling PolicyInfoUtil when debug logging is
		// off.
		if (log.isDebugEnabled())
			log.debug("Ustawiono politykę podpisu: "+ PolicyInfoUtil.getPolicyURL(sp)+" ("+sp.getSignPolicyInfo().getSignPolicyIdentifier().getID()+")");
		
		return sp;
	}

	/**
	 * Ustawia polityke podpisu. Jezeli nie ustawiono korzystana jest polityka
	 * domyslna. Uzywana jest tylko podczas podpisywania. Jezeli <tt>null</tt>
	 * do podpisu uzywana jest polityka domyslna
	 *
	 * @param signaturePolicy
	 *            polityka podpisu
	 * @throws UniETSIException
	 */
	@Override
	public void setSignaturePolicy(byte[] signaturePolicy) throws UniETSIException {
		// A null argument clears both fields, which makes later signing calls use the defaults
		// again.
		if (null == signaturePolicy) {
			this.signaturePolicy = null;
			this.signaturePolicyBytes = null;
			return;
		}
		try {
			// The argument is parsed first and the fields are assigned only afterwards. A
			// CodingException therefore leaves the previously set policy and bytes in place.
			ASN1 asn1 = new ASN1(signaturePolicy);
			this.signaturePolicy = new SignaturePolicy(asn1.toASN1Object());			
			// Assigned after the parsed object, so both fields change together once parsing has
			// succeeded.
			this.signaturePolicyBytes = signaturePolicy;
			if (log.isDebugEnabled())log.debug("Ustawiono politykę podpisu: "+ PolicyInfoUtil.getPolicyURL(this.signaturePolicy)+" ("+this.signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier().getID()+")");
		} catch (CodingException e) {
			log.error("Błąd podczas ustawiania polityki podpisu", e);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
		}
	}

	/**
	 * Ustawia polityke podpisu. Jezeli nie ustawiono korzystana jest polityka
	 * domyslna. Uzywana jest tylko podczas podpisywania. Jezeli <tt>null</tt>
	 * do podpisu uzywana jest polityka domyslna
	 *
	 * @param signaturePolicy
	 *            polityka podpisu
	 * @throws UniETSIException
	 * @throws java.io.IOException
	 */
	@Override
	public void setSignaturePolicy(InputStream signaturePolicy) throws UniETSIException, IOException {
		if (null == signaturePolicy) {
			this.signaturePolicy = null;
			this.signaturePolicyBytes = null;
			return;
		}
		// The whole stream is buffered in memory and then parsed by the byte[] overload. The
		// stream is read to its end but not closed here.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		IOUtils.copy(signaturePolicy, baos);
		setSignaturePolicy(baos.toByteArray());
	}

	/**
	 * Podpisuje przekazane dane
	 *
	 * @param is
	 *            strumien z danymi
	 * @param cert
	 *            certyfikat podpisujacego
	 * @param privateKey
	 *            klucz prywatny podpisujacego
	 * @param signatureType
	 *            typ podpisu ({@link SignatureType#EXPLICIT} - jesli ma byc
	 *            niejawny lub {@link SignatureType#IMPLICIT} jesli ma byc jawny)
	 * @param os
	 *            strumien wyjsciowy
	 * @throws java.io.IOException
	 * @throws UniETSIException
	 * @throws PKIException
	 */
	@Override
	public void sign(InputStream is, X509Certificate cert, PrivateKey privateKey, SignatureType signatureType, OutputStream os) throws IOException,
			UniETSIException, PKIException {
		if (null == is)
			throw new IllegalArgumentException("is is null");
		if (null == cert)
			throw new IllegalArgumentException("cert is null");
		if (null == os)
			throw new IllegalArgumentException("os is null");
		// sign also rejects a null private key explicitly before the key-pair check.
		if (null == privateKey)
			throw new IllegalArgumentException("privateKey is null");
		if (!KeyUtils.isKeyPair(privateKey, cert.getPublicKey()))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		try {
			SignaturePolicy sp;
			if (this.signaturePolicy != null)
				sp = this.signaturePolicy;
			else
				sp = getDefaultSignaturePolicy(false); // domyslna polityka
			if (!CertificateUsage.isForDigitalSignature(cert)) 
				throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, 
				                   CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			// IMPLICIT embeds the data in the output. Only EXPLICIT switches to a detached
			// signature, and any other value keeps IMPLICIT. Because equals is called on
			// signatureType, a null type raises NullPointerException.
			int mode = SignedDataStream.IMPLICIT;
			if (signatureType.equals(SignatureType.EXPLICIT))
				mode = SignedDataStream.EXPLICIT;
			SignatureBuilder signer = new SignatureBuilder();
			// The false flag marks a non-qualified signature. The builder reads the data to be
			// signed from is and writes the CMS structure to os.
			signer.sign(is, cert, privateKey,mode, sp, false, this.signProperties, os);
		} catch (CMSException e) {
			log.error("Błąd podczas podpisywania", e);
			// All seven catch blocks log and wrap in the same way: EXTERNAL_EXCEPTION with the
			// exception class name as detail.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchProviderException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CodingException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Podpisuje dane certyfikatem kwalifikowanym
	 *
	 * @param data
	 *            strumien z danymi
	 * @param cert
	 *            certyfikat kwalifikowany podpisujacego
	 * @param privateKey
	 *            klucz prywatny podpisujacego
	 * @param signatureType
	 *            typ podpisu ({@link SignatureType#EXPLICIT} - jesli ma byc
	 *            niejawny lub {@link SignatureType#IMPLICIT} jesli ma byc jawny)
	 * @param os
	 *            strumien wyjsciowy
	 * @throws java.io.IOException
	 * @throws UniETSIException
	 * @throws PKIException
	 */
	@Override
	public void signQualified(InputStream data, X509Certificate cert, PrivateKey privateKey, SignatureType signatureType, OutputStream os)
			throws IOException, UniETSIException, PKIException {
		if (null == data)
			throw new IllegalArgumentException("data is null");
		if (null == cert)
			throw new IllegalArgumentException("cert is null");
		if (null == os)
			throw new IllegalArgumentException("os is null");

		if (!KeyUtils.isKeyPair(privateKey, cert.getPublicKey()))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");

		try {
			SignaturePolicy sp;
			if (this.signaturePolicy != null)
				sp = this.signaturePolicy;
			else
				sp = getDefaultSignaturePolicy(true); // domyslna polityka
			// As in addSignQualified, the qualified-path check throws instead of returning a
			// result, and it runs after the qualified default policy is loaded.
			CertificateUsage.checkIsInQualifiedPath(cert);
			// Same mode mapping as sign: only EXPLICIT gives a detached signature, and a null
			// signatureType raises NullPointerException.
			int mode = SignedDataStream.IMPLICIT;
			if (signatureType.equals(SignatureType.EXPLICIT))
				mode = SignedDataStream.EXPLICIT;

			SignatureBuilder signer = new SignatureBuilder();
			// The true flag requests a qualified signature.
			signer.sign(data, cert, privateKey,mode, sp, true, this.signProperties, os);
		} catch (CMSException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchProviderException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CodingException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas podpisywania", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	@Override
	public void validate(InputStream signature, InputStream explicitData) throws IOException, UniETSIException {
		// Second argument is an InputStream, so this resolves to the overload with an OutputStream
		// content parameter. Passing null there means the signed content is not written out.
		validate(signature, explicitData, null);
	}
	
	@Override
	public void validate(InputStream signature, String id, InputStream explicitData) throws IOException, UniETSIException {		
		// explicitData is not checked and may be null. Content output is always null in this
		// overload, and id is forwarded as given.
		if (null == signature)
			throw new IllegalArgumentException("signature is null");
		try {
			VerificationFacade verifier = new VerificationFacade();
			// Unlike verify, validate passes no verify properties and no validation-data format.
			// It only checks the signed data and reports failure by exception.
			verifier.validateSignedData(signature, explicitData, null, id);
		} catch (CMSParsingException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CMSException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CodingException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (PKIException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu", e);
			throw new UniETSIException(e);
		}
	}
	
	@Override
	public void validate(InputStream signature, InputStream explicitData, OutputStream content) throws IOException, UniETSIException {
		if (null == signature)
			throw new IllegalArgumentException("signature is null");
		// id is null, so the facade is not asked to pick one signature by identifier.
		try {
			
			VerificationFacade verifier = new VerificationFacade();
			verifier.validateSignedData(signature, explicitData, content, null);
		} catch (CMSParsingException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu",e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CMSException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu",e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CodingException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu",e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu",e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (UniETSIException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu",e);
			throw e;
		} catch (PKIException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		}		
	}

	
	@Override
	public void verify(InputStream signature, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os) throws IOException,
			PKIException {
		// Second argument is an InputStream, so this resolves to the five-argument overload taking
		// content. That overload then supplies a null id.
		verify(signature, explicitData, validationDataFormat, os, null);
	}
	
	@Override
	public void verify(InputStream signature, String id, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os) throws IOException,
			PKIException {
		// Forwards to the full overload with content set to null, so no signed content is written.
		verify(signature, id, explicitData, validationDataFormat, os, null);
	}

	@Override
	public void verify(InputStream signature, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os, OutputStream content)
			throws IOException, PKIException {
		verify(signature,null,explicitData,validationDataFormat,os,content);
	}

	/**
	 * Full form to which every verify overload leads. explicitData, content and id may each be
	 * null, while os receives the validation data in the requested format.
	 */
	public void verify(InputStream signature, String id, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os, OutputStream content)
			throws IOException, PKIException {
		if (null == signature)
			throw new IllegalArgumentException("signature is null");
		if (null == validationDataFormat)
			throw new IllegalArgumentException("validationDataFormat is null");
		if (null == os)
			throw new IllegalArgumentException("os is null");
		try {
			VerificationFacade verifier = new VerificationFacade();
			// The false flag selects non-qualified verification. this.verifyProperties is read at
			// call time, so an earlier setVerifyProperties applies here.
			verifier.verifySignedData(signature, explicitData, validationDataFormat, false, this.verifyProperties, os, content, id);
		} catch (CMSParsingException e) {
			log.error("Błąd podczas weryfikacji podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CMSException e) {
			log.error("Błąd podczas weryfikacji podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas weryfikacji podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CertificateExpiredException e) {
			log.error("Błąd podczas weryfikacji podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		}
	}

	@Override
	public void verifyQualified(InputStream signature, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os) throws PKIException,IOException {
		// Fills id and content with null and goes to the full qualified overload.
		verifyQualified(signature, null, explicitData, validationDataFormat, os,null);
	}

	@Override
	public void verifyQualified(InputStream signature, String id, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os) throws PKIException,IOException {
		verifyQualified(signature, id, explicitData, validationDataFormat, os,null);
	}	
		
	@Override
	public void verifyQualified(InputStream signature, String id, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os, OutputStream content)
			throws PKIException,IOException {
		if (null == signature)
			throw new IllegalArgumentException("signature is null");
		if (null == validationDataFormat)
			throw new IllegalArgumentException("validationDataFormat is null");
		if (null == os)
			throw new IllegalArgumentException("os is null");
		try {
			VerificationFacade verifier = new VerificationFacade();
			// Same as verify, but with the qualified flag set to true. The catch blocks map
			// failures to the same verification-error code.
			verifier.verifySignedData(signature, explicitData, validationDataFormat, true, this.verifyProperties, os, content, id);			
		} catch (CMSParsingException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu", e);
			throw new UniETSIException(e,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CMSException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu",e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu",e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CertificateExpiredException e) {
			log.error("Błąd podczas sprawdzania integralności podpisu",e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		}
	}
	
	@Override
	public void verifyQualified(InputStream signature, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os, OutputStream content)
			throws PKIException,IOException {
		// Supplies a null id, leaving the facade to work on the signatures without selecting one
		// by identifier.
		verifyQualified(signature,null,explicitData,validationDataFormat,os,content);
	}

	/**
	 * Metoda pobiera informacje o podpisach z podanej przez uzytkownika
	 * struktury.
	 *
	 * @param signature
	 *            strumien do weryfikacji
	 * @return lista informacji o podpisach
	 * @throws java.io.IOException
	 * @throws PKIException
	 *             {@link PKIException#getCause()} zwraca oryginalny
	 *             wyjatek, ktory zostal rzucony
	 * @see UniETSI#getSignatures(java.io.InputStream)
	 */
	@Override
	public List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException {
		if (null == signature)
			throw new IllegalArgumentException("signature is null");
		// This placeholder is replaced by the facade's result on success, and any exception leaves
		// the method before the return. The returned list always comes from the facade.
		SignatureInfoList list = new SignatureInfoList();
		try {
			VerificationFacade verifier = new VerificationFacade();
			list = verifier.getSignatures(signature);
		} catch (CodingException e) {
			log.error("Błąd podczas tworzenia drzewa sygnatur",e);
			// A CodingException becomes a plain IOException carrying only the message; the
			// original exception is not attached as the cause.
			throw new IOException(e.getMessage());
		} catch (CMSException e) {
			log.error("Błąd podczas tworzenia drzewa sygnatur",e);
			// A CMSException is wrapped without an error code, unlike the signing methods, which
			// attach EXTERNAL_EXCEPTION.
			throw new PKIException(e);
		}
		return list;
	}

	@Override
	public void setSignProperties(SignProperties props) {
		// No null check. A null value is stored as is and passed on to every later signing call.
		this.signProperties = props;
	}

	/**
	 * @return the signProperties
	 */
	@Override
	public SignProperties getSignProperties() {
		return this.signProperties;
	}

	/**
	 * @return the verifyProperties
	 */
	@Override
	public VerifyProperties getVerifyProperties() {
		return this.verifyProperties;
	}

	/**
	 * @param props
	 *            the verifyProperties to set
	 */
	@Override
	public void setVerifyProperties(VerifyProperties props) {
		// Stored without a null check and read by every later verify or verifyQualified call.
		this.verifyProperties = props;
	}
	/**
	 * Metoda sprawdza zgodnosc skrotu z dokumentem i skrotu z podpisem
	 * 
	 * @param signature
	 *            podpis
	 * @param document
	 *            dokument
	 * @throws IOException
	 *             problem z odczytem danych
	 * @throws PKIException
	 *             problem z weryfikacja
	 */
	@Override
	    public void checkDataAndSignature(InputStream signature, InputStream document) throws IOException, PKIException {
		  
		  // Both streams are required. Whatever is inside them is left to
		  // UniETSIUtils.checkContentDigest, which compares the digest held in the signature with
		  // one computed over the document.
		  if (null == signature) {
	            throw new IllegalArgumentException("signature is null");
	        }
	        if (null == document) {
	            throw new IllegalArgumentException("document is null");
	        }

	        try {
	            UniETSIUtils.checkContentDigest(signature, document);
	        } catch (NoSuchAlgorithmException e) {
	            // A missing digest algorithm is wrapped without an error code. Any PKIException
	            // from the digest check passes through unchanged.
	            throw new PKIException(e);
	        }
	    }

}
