/*
 * Implements the UniETSI service for CMS signatures: signing, adding signatures, countersigning,
 * reading content and type, validating, verifying and listing signatures. Each signing method
 * first checks its arguments and the key/certificate pair. It then picks a policy: the one set
 * through setSignaturePolicy if present, otherwise a bundled default or qualified policy, which is
 * read from the classpath on first use and cached in static fields. It checks the certificate and
 * passes everything, with the current signProperties, to a fresh SignatureCreator. Validation and
 * verification go through a fresh SignatureVerifier, which verification calls give the current
 * verifyProperties. Library exceptions are logged and wrapped in PKIException or UniETSIException.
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
 * Implementacja serwisu pozwalajacego wykonywac operacje na podpisie
 */

class UniETSIServiceImpl implements UniETSI {

	/**
	 * Shared by every method; each catch block logs the original exception here before rethrowing
	 * a wrapped one, so the stack trace survives even when the wrapper drops it.
	 */
	private static final Logger logger = LoggerFactory.getLogger(UniETSIServiceImpl.class);

	/**
	 * Parsed policy from setSignaturePolicy. When non-null it overrides both bundled policies in
	 * every signing method, the qualified ones included.
	 */
	SignaturePolicy signaturePolicy = null;
	/**
	 * Encoded form of the policy last parsed successfully by setSignaturePolicy(byte[]). It is
	 * assigned only after parsing succeeds and is returned unchanged by getSignaturePolicy.
	 */
	byte[] signaturePolicyBytes = null;
	/**
	 * Classpath resources read by loadSignaturePolicy: this path for qualified signing and the
	 * next for ordinary signing.
	 */
	private static final String qualifiedPolicyPath = "policy/default_signing_qualified.spol";
	private static final String policyPath = "policy/default_signing.spol";
	/**
	 * Static caches shared by all instances of this class. Each is null until loadSignaturePolicy
	 * parses its resource, and after that it is reused without reading again.
	 */
	private static SignaturePolicy qualifiedPolicy = null;
	private static SignaturePolicy defaultPolicy = null;
	/**
	 * Passed by reference to every SignatureCreator call, so changes made to the object returned
	 * by getSignProperties affect later signing.
	 */
	private SignProperties signProperties = new SignProperties();
	/**
	 * Passed by reference to SignatureVerifier.verify in both the plain and the qualified
	 * verification paths.
	 */
	private VerifyProperties verifyProperties = new VerifyProperties();

	/**
	 * Passes the signature data in is, the ts stream and the signer to SignatureCreator.addSign
	 * with the qualified flag false. Its policy is the instance policy or, failing that, the
	 * bundled default.
	 */
	@Override
	public void addSign( InputStream is, InputStream ts, X509Certificate cert, PrivateKey key, OutputStream os )
			throws IOException, PKIException {

		// These checks sit outside the try, so IllegalArgumentException reaches the caller
		// unwrapped and before any policy is loaded.
		if( null == is )
			throw new IllegalArgumentException( "is is null" );
		if( null == cert )
			throw new IllegalArgumentException( "cert is null" );
		if( null == os )
			throw new IllegalArgumentException( "os is null" );
		// KeyUtils.isKeyPair decides whether the private key belongs to the certificate; a
		// mismatch stops signing before any stream is read.
		if( !KeyUtils.isKeyPair( key, cert.getPublicKey() ) )
			throw new IllegalArgumentException( "Signing key and certificate public key are not pair" );

		try {

			SignaturePolicy _signaturePolicy;

			// An instance policy set through setSignaturePolicy wins; only when it is null is the
			// bundled non-qualified policy loaded (argument false).
			if( this.signaturePolicy != null )
				_signaturePolicy = this.signaturePolicy;
			else
				_signaturePolicy = loadSignaturePolicy( false );

			// Rejects certificates not usable for digital signatures, putting the subject and
			// serial number in the error, before SignatureCreator reads any input.
			if( false == CertificateUsage.isForDigitalSignature( cert ) )
				throw new UniETSIException( PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
						CertificateInfoUtil.getSubjectAndSerialNumberString( cert ) );

			new SignatureCreator().addSign( is, ts, cert, key, _signaturePolicy, false, signProperties, os );

		} catch( CMSException e ) {

			// Each of the three catch blocks logs the error and wraps it as EXTERNAL_EXCEPTION
			// with the exception class name. The UniETSIException thrown above is not caught by
			// them and propagates.
			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( CertificateException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		}

	}

	/**
	 * Same flow as addSign, with two differences. When no instance policy is set, the qualified
	 * bundled policy is used. The certificate must also pass the qualified-path check, and the
	 * qualified flag passed to SignatureCreator is true.
	 */
	@Override
	public void addSignQualified( InputStream is, InputStream ts, X509Certificate cert, PrivateKey key, OutputStream os )
			throws IOException, PKIException {

		if( null == is )
			throw new IllegalArgumentException( "is is null" );
		if( null == cert )
			throw new IllegalArgumentException( "cert is null" );
		if( null == os )
			throw new IllegalArgumentException( "os is null" );
		if( !KeyUtils.isKeyPair( key, cert.getPublicKey() ) )
			throw new IllegalArgumentException( "Signing key and certificate public key are not pair" );

		try {

			SignaturePolicy _signaturePolicy;

			// The instance policy is used for qualified signing too; true selects the qualified
			// bundled resource only when none is set.
			if( this.signaturePolicy != null )
				_signaturePolicy = this.signaturePolicy;
			else
				_signaturePolicy = loadSignaturePolicy( true );

			// The result is not examined, so this check works only by throwing when the
			// certificate fails it; this replaces the digital-signature usage check used by
			// addSign.
			CertificateUsage.checkIsInQualifiedPath( cert );

			new SignatureCreator().addSign( is, ts, cert, key, _signaturePolicy, true, signProperties, os );

		} catch( CMSException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( CertificateException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		}

	}

	/**
	 * Countersigns the signature picked by countersignIdentifier with the non-qualified policy.
	 * The identifier must be a decimal integer string, such as "2", which becomes the int 2 passed
	 * to SignatureCreator.counterSign.
	 */
	@Override
	public void counterSign( InputStream is, String countersignIdentifier, X509Certificate cert, PrivateKey key,
			OutputStream os ) throws IOException, PKIException {

		if( null == is )
			throw new IllegalArgumentException( "is is null" );
		if( null == cert )
			throw new IllegalArgumentException( "cert is null" );
		if( null == os )
			throw new IllegalArgumentException( "os is null" );
		if( !KeyUtils.isKeyPair( key, cert.getPublicKey() ) )
			throw new IllegalArgumentException( "Signing key and certificate public key are not pair" );

		try {

			SignaturePolicy _signaturePolicy;

			if( this.signaturePolicy != null )
				_signaturePolicy = this.signaturePolicy;
			else
				_signaturePolicy = loadSignaturePolicy( false );

			// The same usage check as addSign, done before the identifier is parsed.
			if( false == CertificateUsage.isForDigitalSignature( cert ) )
				throw new UniETSIException( PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
						CertificateInfoUtil.getSubjectAndSerialNumberString( cert ) );

			// Integer.parseInt runs only after the policy load and certificate check pass. A null
			// or non-numeric identifier such as "a1" then raises a NumberFormatException, which
			// none of the catch blocks handle.
			new SignatureCreator().counterSign( is, cert, key, _signaturePolicy, false,
					Integer.parseInt( countersignIdentifier ), signProperties, os );

		} catch( CMSException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( CertificateException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		}

	}

	/**
	 * Qualified counterpart of counterSign: it uses the qualified bundled policy when no instance
	 * policy is set, the qualified-path certificate check, and qualified flag true.
	 */
	@Override
	public void counterSignQualified( InputStream is, String countersignIdentifier, X509Certificate cert, PrivateKey key,
			OutputStream os ) throws IOException, PKIException {
		if( null == is )
			throw new IllegalArgumentException( "is is null" );
		if( null == cert )
			throw new IllegalArgumentException( "cert is null" );
		if( null == os )
			throw new IllegalArgumentException( "os is null" );
		if( !KeyUtils.isKeyPair( key, cert.getPublicKey() ) )
			throw new IllegalArgumentException( "Signing key and certificate public key are not pair" );

		try {

			SignaturePolicy _signaturePolicy;

			if( this.signaturePolicy != null )
				_signaturePolicy = this.signaturePolicy;
			else
				_signaturePolicy = loadSignaturePolicy( true );

			// Must come before counterSign, so that a certificate outside a qualified path fails
			// before any output is written.
			CertificateUsage.checkIsInQualifiedPath( cert );

			new SignatureCreator().counterSign( is, cert, key, _signaturePolicy, true,
					Integer.parseInt( countersignIdentifier ), signProperties, os );

		} catch( CMSException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( CertificateException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		}
	}

	/**
	 * Parses is as CMS SignedData and streams the encapsulated content to os. Input that fails CMS
	 * parsing becomes UNI_ETSI_SIGNATURE_NOT_SIGNED.
	 */
	@Override
	public void getContent( InputStream is, OutputStream os ) throws UniETSIException, IOException {

		if( null == is )
			throw new IllegalArgumentException( "signature is null" );
		if( null == os )
			throw new IllegalArgumentException( "os is null" );

		try {

			SignedDataStream sigData = new SignedDataStream( new ASN1InputStream( is ) );
			// Detached (explicit) signatures carry no content to return, so they are refused with
			// IllegalArgumentException after parsing.
			if( sigData.getMode() != SignedDataStream.IMPLICIT )
				throw new IllegalArgumentException( "wymagany podpis wewnętrzny" );
			// Copies until the content stream ends; os is neither flushed nor closed here, so the
			// caller keeps ownership of it.
			IOUtils.copy( sigData.getInputStream(), os );

		} catch( CMSParsingException e ) {

			logger.error( "Błąd podczas wczytywania podpisu", e );
			throw new UniETSIException( PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED );

		}
	}

	/**
	 * Returns null until setSignaturePolicy has parsed bytes successfully; the bundled policies
	 * loaded lazily are never reported here.
	 */
	@Override
	public byte[] getSignaturePolicy() {
		return signaturePolicyBytes;
	}

	/**
	 * Reads only the SignedData header to decide the mode: IMPLICIT maps to IMPLICIT and any other
	 * mode to EXPLICIT. The stream is left partly consumed.
	 */
	@Override
	public SignatureType getSignatureType( InputStream is ) throws UniETSIException, IOException {

		if( null == is )
			throw new IllegalArgumentException( "signature is null" );

		try {
			SignedDataStream sd = new SignedDataStream( new ASN1InputStream( is ) );

			if( SignedDataStream.IMPLICIT == sd.getMode() )
				return SignatureType.IMPLICIT;
			else
				return SignatureType.EXPLICIT;

		} catch( CMSParsingException e ) {

			logger.error( "Błąd podczas wczytywania podpisu", e );
			throw new UniETSIException( PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED );

		}

	}

	/**
	 * Metoda pobiera z pliku polityke podpisu
	 * 
	 * @param qualified
	 *            czy pobrac polityke dla podpisu kwalifikowanego
	 * @return polityka podpisu.
	 * @throws IOException
	 *             wyrzucane jesli wystapi problem z wczytaniem polityki
	 * @throws UniETSIException
	 *             wyrzucane jesli wystapi problem deserializacja polityki
	 */
	private synchronized SignaturePolicy loadSignaturePolicy( boolean qualified )
			throws IOException, UniETSIException {
		// Body of the loader: the chosen branch fills its static cache if needed, and the cached
		// object is returned.
		SignaturePolicy policy = null;
		if( true == qualified ) {
			// Loaded lazily. If parsing throws, the cache stays null and the next call tries the
			// resource again.
			if( qualifiedPolicy == null ) {

				// Resolved through this class's class loader, so the policy file must sit on the
				// same classpath as this class.
				InputStream is = getClass().getClassLoader().getResourceAsStream( qualifiedPolicyPath );

				try {
					// Decodes the resource as ASN.1 and builds the policy from the decoded object.
					// A CodingException from either step is logged and turned into
					// UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED.
					ASN1 _p = new ASN1( is );
					qualifiedPolicy = new SignaturePolicy( _p.toASN1Object() );
				} catch( CodingException e ) {
					logger.error( "Błąd podczas ustawiania polityki podpisu", e );
					throw new UniETSIException( PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED );
				} finally {
					// Closes the resource stream quietly whether parsing succeeds or fails; close
					// errors are ignored.
					IOUtils.closeQuietly( is );
				}
			}
			policy = qualifiedPolicy;
		} else {
			// Same lazy load as the qualified branch, for the default resource and the
			// defaultPolicy cache.
			if( defaultPolicy == null ) {
				InputStream is = getClass().getClassLoader().getResourceAsStream( policyPath );
				try {
					ASN1 _p = new ASN1( is );
					defaultPolicy = new SignaturePolicy( _p.toASN1Object() );
				} catch( CodingException e ) {
					logger.error( "Błąd podczas ustawiania polityki podpisu", e );
					throw new UniETSIException( PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED );
				} finally {
					IOUtils.closeQuietly( is );
				}
			}
			policy = defaultPolicy;
		}

		// The guard avoids building the message, which calls PolicyInfoUtil and walks the policy
		// info, when debug logging is off.
		if( logger.isDebugEnabled() )
			logger.debug( "Ustawiono politykę podpisu: " + PolicyInfoUtil.getPolicyURL( policy ) + " ("
					+ policy.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")" );

		return policy;
	}

	/**
	 * A null argument clears the instance policy, so later signing falls back to the bundled
	 * policies. Otherwise the bytes are parsed into a SignaturePolicy that overrides those bundled
	 * policies from then on.
	 */
	@Override
	public void setSignaturePolicy( byte[] signaturePolicyBytes ) throws UniETSIException {

		if( null == signaturePolicyBytes ) {
			// nie ustawiamy polityki
			signaturePolicy = null;
			return;
		}

		try {
			// Both fields are assigned only after decoding and construction succeed, so a
			// CodingException leaves the previous policy and bytes unchanged.
			ASN1 _p = new ASN1( signaturePolicyBytes );
			this.signaturePolicy = new SignaturePolicy( _p.toASN1Object() );
			this.signaturePolicyBytes = signaturePolicyBytes;

			if( logger.isDebugEnabled() )
				logger.debug( "Ustawiono politykę podpisu: " + PolicyInfoUtil.getPolicyURL( signaturePolicy ) + " ("
						+ signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")" );

		} catch( CodingException e ) {
			// The policy is logged and wrapped as UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED; the
			// error does not say which part of the bytes failed.
			logger.error( "Błąd podczas ustawiania polityki podpisu", e );
			throw new UniETSIException( PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED );
		}
	}

	/**
	 * Reads the whole stream into memory and reuses the byte-array overload for parsing and
	 * storing. IOUtils.copy does not close signaturePolicyIs, so the caller must close it.
	 */
	@Override
	public void setSignaturePolicy( InputStream signaturePolicyIs ) throws UniETSIException, IOException {
		if( null == signaturePolicyIs ) {
			// nie ustawiamy polityki
			signaturePolicy = null;
			return;
		}
		// Buffering here is needed because getSignaturePolicy later returns the encoded bytes,
		// which a stream cannot provide twice.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		IOUtils.copy( signaturePolicyIs, os );
		setSignaturePolicy( os.toByteArray() );
	}

	/**
	 * Creates a new non-qualified signature over the data in is. Unlike the addSign methods it
	 * also rejects a null key explicitly, and it maps sigType to the CMS mode before calling
	 * SignatureCreator.sign.
	 */
	@Override
	public void sign( InputStream is, X509Certificate cert, PrivateKey key, SignatureType sigType, OutputStream os )
			throws IOException, UniETSIException, PKIException {

		if( null == is )
			throw new IllegalArgumentException( "is is null" );
		if( null == cert )
			throw new IllegalArgumentException( "cert is null" );
		if( null == os )
			throw new IllegalArgumentException( "os is null" );
		if( null == key )
			throw new IllegalArgumentException( "privateKey is null" );
		if( !KeyUtils.isKeyPair( key, cert.getPublicKey() ) )
			throw new IllegalArgumentException( "Signing key and certificate public key are not pair" );

		try {

			SignaturePolicy _signaturePolicy;

			// Same policy choice as the other non-qualified methods: the instance policy if set,
			// otherwise the bundled default.
			if( this.signaturePolicy != null )
				_signaturePolicy = this.signaturePolicy;
			else
				_signaturePolicy = loadSignaturePolicy( false );

			if( false == CertificateUsage.isForDigitalSignature( cert ) )
				throw new UniETSIException( PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
						CertificateInfoUtil.getSubjectAndSerialNumberString( cert ) );

			// IMPLICIT is the default, and only SignatureType.EXPLICIT switches to detached mode.
			// A null sigType fails with NullPointerException at equals, after the policy and
			// certificate checks.
			int signMode = SignedDataStream.IMPLICIT;
			if( sigType.equals( SignatureType.EXPLICIT ) )
				signMode = SignedDataStream.EXPLICIT;

			// The content is read from is and the result written to os by SignatureCreator. This
			// method does not close either stream.
			new SignatureCreator().sign( is, cert, key, signMode, _signaturePolicy, false, signProperties, os );

		} catch( CMSException e ) {

			// SignatureCreator.sign declares more checked exceptions than addSign, so there are
			// seven catch blocks here. Each wraps its exception the same way, as
			// EXTERNAL_EXCEPTION with the class name.
			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( InvalidKeyException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( NoSuchProviderException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( KeyStoreException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( CodingException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( CertificateException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		}
	}

	/**
	 * Qualified counterpart of sign: the qualified bundled policy when no instance policy is set,
	 * the qualified-path check instead of the usage check, and qualified flag true.
	 */
	@Override
	public void signQualified( InputStream is, X509Certificate cert, PrivateKey key, SignatureType sigType,
			OutputStream os ) throws IOException, UniETSIException, PKIException {

		if( null == is )
			throw new IllegalArgumentException( "data is null" );
		if( null == cert )
			throw new IllegalArgumentException( "cert is null" );
		if( null == os )
			throw new IllegalArgumentException( "os is null" );
		if( !KeyUtils.isKeyPair( key, cert.getPublicKey() ) )
			throw new IllegalArgumentException( "Signing key and certificate public key are not pair" );

		try {

			SignaturePolicy _signaturePolicy;

			if( this.signaturePolicy != null )
				_signaturePolicy = this.signaturePolicy;
			else
				_signaturePolicy = loadSignaturePolicy( true );

			CertificateUsage.checkIsInQualifiedPath( cert );

			// Same mapping as in sign: EXPLICIT gives a detached signature and everything else an
			// implicit one.
			int signMode = SignedDataStream.IMPLICIT;
			if( sigType.equals( SignatureType.EXPLICIT ) )
				signMode = SignedDataStream.EXPLICIT;

			new SignatureCreator().sign( is, cert, key, signMode, _signaturePolicy, true, signProperties, os );

		} catch( CMSException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( InvalidKeyException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( NoSuchProviderException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( KeyStoreException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( CodingException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( CertificateException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas podpisywania", e );
			throw new PKIException( e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() );

		}
	}

	@Override
	public void validate( InputStream signature, InputStream data ) throws IOException, UniETSIException {
		// The null third argument can only match the three-stream overload, since a String
		// parameter cannot take an InputStream. This is therefore a validation without a content
		// output stream.
		validate( signature, data, null );
	}

	/**
	 * Validates against the given policy identifier with no output stream. A PKIException from the
	 * verifier is wrapped without adding an error code, unlike the three-stream overload below.
	 */
	@Override
	public void validate( InputStream is, String policyIdentifier, InputStream data )
			throws IOException, UniETSIException {
		if( null == is )
			throw new IllegalArgumentException( "signature is null" );

		try {

			// A null data stream is not rejected here; it is passed to SignatureVerifier.validate
			// as is.
			new SignatureVerifier().validate( is, data, null, policyIdentifier );

		} catch( CMSParsingException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( CMSException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( CodingException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( PKIException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e );

		}
	}

	/**
	 * Validates with no policy identifier, passing os to SignatureVerifier.validate, which may be
	 * null as the two-argument overload shows. Every failure becomes
	 * UNI_ETSI_SIGNATURE_VERIFICATION_ERROR.
	 */
	@Override
	public void validate( InputStream is, InputStream toVerify, OutputStream os ) throws IOException, UniETSIException {

		if( null == is )
			throw new IllegalArgumentException( "signature is null" );

		try {

			new SignatureVerifier().validate( is, toVerify, os, null );

		} catch( CMSParsingException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( CMSException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( CodingException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( PKIException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		}

	}

	@Override
	public void verify( InputStream signature, InputStream data, ValidationDataFormat validationDataFormat,
			OutputStream os ) throws IOException, PKIException {
		// Resolves to the five-argument overload with two streams, which reaches verifyWithFormat
		// with a null policy identifier and no signature type output.
		verify( signature, data, validationDataFormat, os, null );

	}

	@Override
	public void verify( InputStream is, String policyIdentifier, InputStream toVerify,
			ValidationDataFormat validationDataFormat, OutputStream os ) throws IOException, PKIException {
		// Keeps the caller's policy identifier but writes no signature type information.
		verifyWithFormat( is, policyIdentifier, toVerify, validationDataFormat, os, null );
	}

	@Override
	public void verify( InputStream is, InputStream toVerify, ValidationDataFormat validationDataFormat, OutputStream os,
			OutputStream signatureTypeInfo ) throws IOException, PKIException {
		verifyWithFormat( is, null, toVerify, validationDataFormat, os, signatureTypeInfo );
	}

	/**
	 * Shared body of the non-qualified verify overloads and public in its own right. is,
	 * validationDataFormat and os are required; toVerify, signatureTypeInfo and policyIdentifier
	 * are passed on unchecked, and the qualified flag is false.
	 */
	public void verifyWithFormat( InputStream is, String policyIdentifier, InputStream toVerify,
			ValidationDataFormat validationDataFormat, OutputStream os, OutputStream signatureTypeInfo )
			throws IOException, PKIException {
		if( null == is )
			throw new IllegalArgumentException( "signature is null" );
		if( null == validationDataFormat )
			throw new IllegalArgumentException( "validationDataFormat is null" );
		if( null == os )
			throw new IllegalArgumentException( "os is null" );

		try {
			// Any exception other than those caught below, including a PKIException, propagates
			// unwrapped, as the throws clause allows.
			new SignatureVerifier().verify( is, toVerify, validationDataFormat, false, verifyProperties, os,
					signatureTypeInfo, policyIdentifier );

		} catch( CMSParsingException e ) {

			logger.error( "Błąd podczas weryfikacji podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( CMSException e ) {

			logger.error( "Błąd podczas weryfikacji podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas weryfikacji podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( CertificateExpiredException e ) {

			logger.error( "Błąd podczas weryfikacji podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		}
	}

	@Override
	public void verifyQualified( InputStream is, InputStream toVerify, ValidationDataFormat validationDataFormat,
			OutputStream os ) throws PKIException, IOException {
		// Qualified verification with neither a policy identifier nor a signature type output.
		verifyQualified( is, null, toVerify, validationDataFormat, os, null );

	}

	@Override
	public void verifyQualified( InputStream is, String policyIdentifier, InputStream toVerify,
			ValidationDataFormat validationDataFormat, OutputStream os ) throws PKIException, IOException {
		verifyQualified( is, policyIdentifier, toVerify, validationDataFormat, os, null );

	}

	/**
	 * Shared body of the qualified verify overloads. It checks the same arguments as
	 * verifyWithFormat but passes true as the qualified flag to SignatureVerifier.verify.
	 */
	@Override
	public void verifyQualified( InputStream is, String policyIdentifier, InputStream toVerify,
			ValidationDataFormat validationDataFormat, OutputStream os, OutputStream signatureTypeInfo )
			throws PKIException, IOException {

		if( null == is )
			throw new IllegalArgumentException( "signature is null" );
		if( null == validationDataFormat )
			throw new IllegalArgumentException( "validationDataFormat is null" );
		if( null == os )
			throw new IllegalArgumentException( "os is null" );

		try {

			new SignatureVerifier().verify( is, toVerify, validationDataFormat, true, verifyProperties, os,
					signatureTypeInfo, policyIdentifier );

		} catch( CMSParsingException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( CMSException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( NoSuchAlgorithmException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		} catch( CertificateExpiredException e ) {

			logger.error( "Błąd podczas sprawdzania integralności podpisu", e );
			throw new UniETSIException( e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR );

		}
	}

	@Override
	public void verifyQualified( InputStream is, InputStream toVerify, ValidationDataFormat validationDataFormat,
			OutputStream os, OutputStream signatureTypeInfo ) throws PKIException, IOException {
		// Passes the signature type output through and leaves the policy identifier null.
		verifyQualified( is, null, toVerify, validationDataFormat, os, signatureTypeInfo );
	}

	/**
	 * Returns the signature list built by SignatureVerifier.getSignatures. A CodingException
	 * becomes an IOException with only its message, dropping the cause, and a CMSException is
	 * wrapped in PKIException.
	 */
	@Override
	public List<SignatureInfo> getSignatures( InputStream signature ) throws IOException, PKIException {
		if( null == signature )
			throw new IllegalArgumentException( "signature is null" );

		SignatureInfoList siginfoList = new SignatureInfoList();
		try {
			return new SignatureVerifier().getSignatures( signature );
		} catch( CodingException e ) {
			logger.error( "Błąd podczas tworzenia drzewa sygnatur", e );
			throw new IOException( e.getMessage() );
		} catch( CMSException e ) {
			logger.error( "Błąd podczas tworzenia drzewa sygnatur", e );
			throw new PKIException( e );
		}

	}

	@Override
	public void setSignProperties( SignProperties signProperties ) {
		// Stores the reference without copying; a null value is accepted here and handed to later
		// SignatureCreator calls.
		this.signProperties = signProperties;
	}

	@Override
	public SignProperties getSignProperties() {
		return signProperties;
	}

	@Override
	public VerifyProperties getVerifyProperties() {
		return verifyProperties;
	}

	@Override
	public void setVerifyProperties( VerifyProperties verifyProperties ) {
		// Stores the reference; it takes effect on the next verify or verifyQualified call, not on
		// validate, which does not use it.
		this.verifyProperties = verifyProperties;
	}

	/**
	 * Both streams are required; UniETSIUtils.checkContentDigest compares the document against the
	 * signature's content digest. A NoSuchAlgorithmException is wrapped in PKIException.
	 */
	@Override
	public void checkDataAndSignature( InputStream signature, InputStream document ) throws IOException, PKIException {
		if( null == signature )
			throw new IllegalArgumentException( "signature is null" );
		if( null == document )
			throw new IllegalArgumentException( "document is null" );
		try {
			UniETSIUtils.checkContentDigest( signature, document );
		} catch( NoSuchAlgorithmException e ) {
			throw new PKIException( e );
		}

	}

}
