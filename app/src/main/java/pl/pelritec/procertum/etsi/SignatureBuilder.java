/*
 * Builds CMS signatures in three ways: a first signature over a stream, one more independent
 * signer added to an existing SignedData, and a countersignature on a chosen signer. Each method
 * checks the certificate, converts it to an IAIK certificate, attaches a signer-specific
 * UniSDSEncodeListener to a SignedDataStream and then writes the ContentInfo to the output, which
 * runs the listener. Failures during writing are mapped the same way in all three: an exception
 * kept by the listener is rethrown when its type is one of five known ones. Otherwise the caught
 * exception is rethrown or wrapped as a PKIException.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;

/**
 * Klasa zawierająca procedury tworzenia podpisu elektronicznego CMS.
 * <br>Dostępne warianty:<br>
 * <ul>
 *  <li>pierwszy podpis dokumentu,</li>
 *  <li>dodanie kolejnego, niezależnego podpisu,</li>
 *  <li>złożenie kontrasygnaty.</li>
 * </ul>
 */
class SignatureBuilder
    {
    private static final Logger log = LoggerFactory.getLogger(SignatureBuilder.class);

    private boolean addPolicyId = true;
    /**
     * Block size applied to every SignedDataStream built here before it is written.
     */
    private final int  DEFAULT_BLOCK_SIZE = 2048;

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

    void sign(InputStream is, X509Certificate jCert, PrivateKey privateKey, int mode, SignaturePolicy signaturePolicy,
    		boolean qualified, SignProperties signProperties, OutputStream os)
	throws CMSException, IOException, CertificateException, PKIException, NoSuchAlgorithmException,
	InvalidKeyException, NoSuchProviderException, KeyStoreException, CodingException {

        // A first signature needs a policy; a null one is rejected before any stream is read.
        if (null == signaturePolicy)
            throw new IllegalArgumentException("signaturePolicy");

        // Certificate check done before any signing work; an exception from it ends the method.
        CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(jCert);

        // The IAIK signing classes take their own certificate type, so the JCA certificate is
        // re-parsed from its DER encoding.
        iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(jCert.getEncoded());
        SignedDataStream signedData = new SignedDataStream(is, mode);
        // The digest algorithm name comes from the sign properties and falls back to SHA256 when
        // the key is absent.
        String alg = signProperties.getProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256");
        AlgorithmID digestAlgID = AlgorithmID.getAlgorithmID(alg);

        // The listener gets the same digest algorithm that is declared below, so the declared
        // digest and the one used for signing agree.
        UniSDSEncodeListener encodeListener = new FirstSignatureListener(cert, privateKey, mode, signaturePolicy, qualified, digestAlgID);

        // Exactly one digest algorithm is declared for the new SignedData.
        AlgorithmID [] digestAlgIDs = new AlgorithmID[] { digestAlgID };
        encodeListener.setDigestAlgorithms(digestAlgIDs);
        encodeListener.setSignProperties(signProperties);

        // Attached before writeTo, which invokes the listener while encoding.
        signedData.setSDSEncodeListener(encodeListener);

        // jezeli to podpis w trybie ZEWNETRZNYM (EXPLICIT), dane sa
        // odczytywane wprost do NullOutputStream, tak by wyliczyc skrot.
        if (SignedDataStream.EXPLICIT == mode)
            IOUtils.copy(signedData.getInputStream(), new NullOutputStream());
        
        signedData.setBlockSize(DEFAULT_BLOCK_SIZE);     

        ContentInfoStream contentInfo = new ContentInfoStream(signedData);
        try {
        	log.info("Rozpoczęcie procesu podpisu");
            // The whole signature, including the content in IMPLICIT mode, is streamed to os here.
            contentInfo.writeTo(os);
            log.info("Zakończenie procesu podpisu");
        } catch (Exception e) {
			// The listener's own exception is checked first and, when it has one of the listed
			// types, it is rethrown in place of the caught one.
			if (encodeListener.getException() != null) {
				// zwracamy wszystkie rzucone błędy
				log.error("Błąd podczas generowania podpisu", encodeListener.getException());
				// A listener exception of none of these five types is only logged, and handling
				// falls through to the caught exception below.
				if (encodeListener.getException() instanceof UniTSTException) {
					throw (UniTSTException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof UniETSIException) {
					throw (UniETSIException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof UniCertificateStoreManagerException) {
					throw (UniCertificateStoreManagerException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof PKIException) {
					throw (PKIException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof IOException) {
					throw (IOException) encodeListener.getException();
				}
            }
			// A PKIException is rethrown unchanged. Anything else is wrapped with
			// UNEXPECTED_EXCEPTION and uses its simple class name and message as parameters; for
			// example, a NullPointerException with no message gives the parameters
			// "NullPointerException" and null.
			log.error("Błąd podczas generowania podpisu", e );
			if(e instanceof PKIException){
				throw (PKIException)e;
			}
			throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
		}

    }

    /**
     * Adds an independent signer to an existing SignedData read from is. explicitData is required
     * in both modes because the new signer's content digest is taken from it.
     */
    void addSign(InputStream is, InputStream explicitData, X509Certificate jCert, PrivateKey privateKey,
				 SignaturePolicy signaturePolicy, boolean qualified, SignProperties signProperties, OutputStream os)
            throws CMSException, IOException, CertificateException, NoSuchAlgorithmException, PKIException {

		if (null == signaturePolicy) {
            throw new IllegalArgumentException("signaturePolicy");
		}

		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(jCert);

        iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(jCert.getEncoded());

		// Input that cannot be parsed as SignedData, at either the CMS or the DER level, is
		// reported as UNI_ETSI_SIGNATURE_NOT_SIGNED.
		SignedDataStream signedData = null;
		try {
			signedData = new SignedDataStream(new ASN1InputStream(is));
		} catch (CMSParsingException e) {
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		catch (DerInputException e) {
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}

        // The new signer reuses the first digest algorithm already declared in the existing
        // signature instead of the configured one.
        AlgorithmID digestAlgID = signedData.getDigestAlgorithms()[0];

    	// The listener gets the mode of the parsed signature, so the new signer follows the
    	// existing IMPLICIT or EXPLICIT form.
    	UniSDSEncodeListener encodeListener = new IndependentSignatureListener(cert, privateKey,
				signedData.getMode(), signaturePolicy, qualified, digestAlgID);
    	
    	signedData.setSDSEncodeListener(encodeListener);
    	encodeListener.setSignProperties(signProperties);

        byte[] nextDigest = null;

        // For a detached signature, the external data becomes the content of the SignedData and is
        // read once through a digesting stream into a null sink.
        if (SignedDataStream.EXPLICIT==signedData.getMode()) { // odczytac dokument i zliczyc skrot

        	if (null == explicitData) {
				throw new IllegalArgumentException("explicitData can't be null in explicit signature");
        	}

            signedData.setInputStream(explicitData);

            // The JCA digest is looked up by the IAIK algorithm name, so that name has to be one
            // that the installed providers accept.
            MessageDigest digest = MessageDigest.getInstance(digestAlgID.getName());
			DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), digest);
			IOUtils.copy(signedData.getInputStream(), dos);
			// digest() returns the hash and resets the digest; it is called once, after the whole
			// content has been copied.
			nextDigest = digest.digest();
        }
        else { // odczytac dokument i zliczyc digest (tu dodajemy X-ty podpis)

			// For embedded content the digest is still taken from explicitData, not from the
			// content inside the signature, so the caller has to pass the same document bytes.
			if (null == explicitData) {
				throw new IllegalArgumentException("explicitData can't be null when adding another signature");
			}

            nextDigest=Digest.digest( explicitData, digestAlgID );
        }

        // Set before writeTo so that the listener has the content digest when it is called during
        // encoding.
        encodeListener.setDataDigest( nextDigest );
        signedData.setBlockSize(DEFAULT_BLOCK_SIZE);

        ContentInfoStream contentInfo = new ContentInfoStream(signedData);
        try {
        	log.info("Rozpoczęcie procesu podpisu");
            contentInfo.writeTo(os);
            log.info("Zakończenie procesu podpisu");
        }
        catch (Exception e) {
			if (encodeListener.getException() != null) {
				// zwracamy wszystkie rzucone błędy
				log.error("Błąd podczas dodawania podpisu", encodeListener.getException());
				if (encodeListener.getException() instanceof UniTSTException) {
					throw (UniTSTException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof UniETSIException) {
					throw (UniETSIException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof UniCertificateStoreManagerException) {
					throw (UniCertificateStoreManagerException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof PKIException) {
					throw (PKIException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof IOException) {
					throw (IOException) encodeListener.getException();
				} 
            }
			log.error("Błąd podczas generowania podpisu", e);
			if(e instanceof PKIException){
				throw (PKIException)e;
			}
			throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
		}
    }


    /**
     * Adds a countersignature to the signer selected by id in the SignedData read from is. The
     * signed content itself is not read or digested here.
     */
    void counterSign(InputStream is, X509Certificate jCert, PrivateKey privateKey, SignaturePolicy signaturePolicy,
    			boolean qualified, int id, SignProperties signProperties, OutputStream os)
	throws CMSException, IOException, CertificateException, NoSuchAlgorithmException, PKIException {

		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(jCert);

 	iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(jCert.getEncoded());

		// Only a DER decoding failure is mapped to UNI_ETSI_SIGNATURE_NOT_SIGNED here; a
		// CMSParsingException from the constructor leaves the method uncaught.
		SignedDataStream signedData = null;
		try {
        	signedData = new SignedDataStream(new ASN1InputStream(is));
    	} catch (DerInputException e) {
    		throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
    	}
    	
	 	// Unlike addSign, the countersignature's digest algorithm comes from the sign properties
	 	// (default SHA256), independent of the algorithms in the existing signature.
	 	String alg = signProperties.getProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256");
		AlgorithmID digestAlgID = AlgorithmID.getAlgorithmID(alg);
	 	// The listener receives id together with the key, policy and digest algorithm. No mode is
	 	// passed, unlike the listeners of the other two methods.
	 	UniSDSEncodeListener encodeListener = new CounterSignatureListener(cert, privateKey, signaturePolicy,
				qualified, digestAlgID, id);
	 	encodeListener.setSignProperties(signProperties);
        signedData.setSDSEncodeListener(encodeListener);

        signedData.setBlockSize(DEFAULT_BLOCK_SIZE);
        ContentInfoStream contentInfo = new ContentInfoStream(signedData);
        
        try {
        	log.info("Rozpoczęcie procesu podpisu");
            contentInfo.writeTo(os);
            log.info("Zakończenie procesu podpisu");
        }
		catch (Exception e) {
			if (encodeListener.getException() != null) {
				// zwracamy wszystkie rzucone błędy
				log.error("Błąd podczas generowania kontrasygnaty", encodeListener.getException());
				if (encodeListener.getException() instanceof UniTSTException) {
					throw (UniTSTException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof UniETSIException) {
					throw (UniETSIException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof UniCertificateStoreManagerException) {
					throw (UniCertificateStoreManagerException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof PKIException) {
					throw (PKIException) encodeListener.getException();
				} else if (encodeListener.getException() instanceof IOException) {
					throw (IOException) encodeListener.getException();
				}
            }
			log.error("Błąd podczas generowania kontrasygnaty", e);
			if(e instanceof PKIException){
				throw (PKIException)e;
			}
			throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
		}
	}



    public boolean isAddPolicyId() {
        return addPolicyId;
    }

    public void setAddPolicyId(boolean addPolicyId) {
        this.addPolicyId = addPolicyId;
    }

}
