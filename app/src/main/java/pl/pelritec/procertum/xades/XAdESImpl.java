/*
 * Signs, countersigns, verifies and inspects XAdES documents by checking each public call's
 * arguments and handing the work to a few private helpers. Every new signature goes through
 * createSignature, which takes this instance's custom policy or a cached class path default,
 * checks the signer's certification path against it, and lets XAdESDocument build and save the
 * output. Adding a signature and countersigning follow the same policy and path steps through the
 * two createSignatureFromStream overloads, working on a document parsed from the caller's stream.
 * Validation builds verifiers from XAdESVerifierFactory with no policy, while verify and
 * verifyQualified load a default verification policy and then write the verifier's document to the
 * destination. The four default policies are static and shared by all instances, while the custom
 * signing policy and both settings objects belong to one instance and are read on each call.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.dsig.XMLObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.ByteArrayReferenceDataSource;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.InputStreamReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.internet.URIUtils;
import pl.pelritec.procertum.util.key.KeyUtils;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.transport.HttpTransport;
import pl.pelritec.procertum.x509.UniX509Exception;

/**
 * Implementacja interfejsu UniXAdES.
 * 
 * 
 */

class XAdESImpl implements UniXAdES {

    private final String[] SUPPORTED_PROTOCOLS = { "http", "https" };

    /**
     * Class path locations of the four default policies. Each is read on first successful use and
     * kept for the life of the class.
     */
    private static final String QUALIFIED_SIGNING_POLICY_PATH = "policy/default_signing_qualified.xml";
    private static final String SIGNING_POLICY_PATH = "policy/default_signing.xml";
    /**
     * The verification paths are read only by loadVerificationPolicy and the signing paths only by
     * loadSigningPolicy, so each pair has its own loader, cache fields and log messages.
     */
    private static final String QUALIFIED_VERIFICATION_POLICY_PATH = "policy/default_bes_verification_qualified.xml";
    private static final String VERIFICATION_POLICY_PATH = "policy/default_bes_verification.xml";

    /**
     * Shared by all instances. Null until the first successful load of that variant.
     */
    private static XMLSignaturePolicy qualifiedSigningPolicy = null;
    /**
     * loadSigningPolicy fills the two signing fields and loadVerificationPolicy the two
     * verification fields, one field for each qualified or non-qualified variant, so the four
     * resources are parsed independently.
     */
    private static XMLSignaturePolicy signingPolicy = null;
    private static XMLSignaturePolicy qualifiedVerificationPolicy = null;
    private static XMLSignaturePolicy verificationPolicy = null;

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(XAdESImpl.class);

    /**
     * Custom signing policy of this instance, used for signing and countersigning only. Null
     * selects the class path default, and verification never reads this field.
     */
    private XMLSignaturePolicy signaturePolicy = null;

    /**
     * Each instance starts with its own default settings objects. The setters replace them but
     * never with null.
     */
    private SignProperties signProperties = new SignProperties();
    /**
     * Every verifier receives this object through getVerifyProperties at creation, so replacing it
     * affects only verifications that start after the replacement.
     */
    private VerifyProperties verifyProperties = new VerifyProperties();

    /**
     * The constructor is package-private and does no work. Both settings objects come from the
     * field initializers, and no policy is read until the first signing or verification call needs
     * one.
     */
    XAdESImpl() {

    }

    /**
     * Returns the default signing policy read from the class path, qualified or not. Each variant
     * is parsed on first use and then shared through a static field by every instance. A failed
     * parse leaves the field null, so the next call tries again.
     */
    XMLSignaturePolicy loadSigningPolicy(boolean qualified) throws UniXAdESException {

        XMLSignaturePolicy result = null;

        // The flag selects both the resource path and the cache field. True reads
        // QUALIFIED_SIGNING_POLICY_PATH into qualifiedSigningPolicy, and false reads
        // SIGNING_POLICY_PATH into signingPolicy.
        if (true == qualified) {
            // The cache is tested first. A policy that has already been parsed is reused, and the
            // resource is opened only while the field is still null.
            if (null == qualifiedSigningPolicy) {
                // The resource is looked up through the class loader. The path is therefore
                // relative to the class path root, not to the working directory.
                InputStream input = getClass().getClassLoader().getResourceAsStream(QUALIFIED_SIGNING_POLICY_PATH);
                try {
                    // The field is assigned only when the constructor returns normally.
                    // getResourceAsStream yields null when the resource is absent, and any
                    // exception the constructor raises for that ends in the catch below.
                    qualifiedSigningPolicy = new XMLSignaturePolicy(input);
                } catch (Exception e) {
                    // Any exception from building the policy is logged here and rethrown wrapped,
                    // with the original as cause, under UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED.
                    logger.error("Błąd podczas ustawiania polityki podpisu", e);
                    throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
                }
            }
            // Reached both after a fresh load and on a cache hit, so every later call for this
            // variant returns the same shared object.
            result = qualifiedSigningPolicy;
        } else {
            // The non-qualified variant follows exactly the same steps with its own path and cache
            // field. A failure here leaves signingPolicy null, so the next call retries the load.
            if (null == signingPolicy) {
                InputStream input = getClass().getClassLoader().getResourceAsStream(SIGNING_POLICY_PATH);
                try {
                    signingPolicy = new XMLSignaturePolicy(input);
                } catch (Exception e) {
                    logger.error("Błąd podczas ustawiania polityki podpisu", e);
                    throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
                }
            }
            result = signingPolicy;
        }

        // The policy summary is built only when debug logging is on. A failure while reading the
        // policy URL or id is logged and swallowed, so it never fails the load itself.
        if (logger.isDebugEnabled()) {
            // The wrapper is built only to read the policy URL and id for the debug message, and
            // it is discarded afterwards.
            PolicyInfo policyInfo = new XAdESPolicyInfo(result);

            try {
                logger.debug("Ustawiono politykę podpisu: " + policyInfo.getPolicyURL() + " (" + policyInfo.getPolicyId() + ")");
            } catch (PKIException e) {
                // The error is logged with an empty message. The loaded policy is still returned,
                // so a policy whose URL or id cannot be read can still be used for signing.
                logger.error("", e);
            }
        }

        // Never null at this point. Each branch either assigned a newly constructed policy or
        // threw before reaching here.
        return result;
    }

    /**
     * Same lazy, shared loading as loadSigningPolicy, for the two verification policies. This
     * method is synchronized on the instance. The returned policy goes to the verifier together
     * with the same qualified flag.
     */
    synchronized XMLSignaturePolicy loadVerificationPolicy(boolean qualified) throws UniXAdESException {
        XMLSignaturePolicy result = null;

        // The branch layout matches loadSigningPolicy. True selects the qualified verification
        // resource and field, and false selects the plain ones.
        if (true == qualified) {
            if (qualifiedVerificationPolicy == null) {
                InputStream input = getClass().getClassLoader().getResourceAsStream(QUALIFIED_VERIFICATION_POLICY_PATH);
                try {
                    // Assigned only on success. A failure throws with
                    // UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED, the same code as the signing
                    // loader, so callers cannot tell the two policy kinds apart by error code
                    // alone.
                    qualifiedVerificationPolicy = new XMLSignaturePolicy(input);
                } catch (Exception e) {
                    logger.error("Błąd podczas ustawiania polityki weryfikacji podpisu", e);
                    throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
                }
            }
            // Returned both after loading and on a cache hit. verifyWithFormat passes this object
            // to the verifier together with the same flag.
            result = qualifiedVerificationPolicy;
        } else {
            // Non-qualified verification variant. A failed load leaves the field null, so the next
            // verify call tries again.
            if (verificationPolicy == null) {
                InputStream input = getClass().getClassLoader().getResourceAsStream(VERIFICATION_POLICY_PATH);
                try {
                    verificationPolicy = new XMLSignaturePolicy(input);
                } catch (Exception e) {
                    logger.error("Błąd podczas ustawiania polityki weryfikacji podpisu", e);
                    throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
                }
            }
            // The plain verification policy is shared by every non-qualified verify and
            // verifyWithFormat call of every instance once it has loaded.
            result = verificationPolicy;
        }

        // As above, reading the policy URL and id only serves the debug message. Its failure does
        // not affect the returned policy.
        if (logger.isDebugEnabled()) {
            // The summary object exists only for the debug message below, exactly as in the
            // signing loader.
            PolicyInfo policyInfo = new XAdESPolicyInfo(result);

            try {
                logger.debug("Ustawiono politykę weryfikacji podpisu: " + policyInfo.getPolicyURL() + " (" + policyInfo.getPolicyId() + ")");
            } catch (PKIException e) {
                // The failure is only logged, so a policy whose URL or id cannot be read is still
                // used for verification.
                logger.error("", e);
            }
        }

        // Non-null for the same reason as in loadSigningPolicy, since every path that reaches here
        // has assigned a constructed policy.
        return result;
    }

    private InputStream openStream(URI uri) throws UnknownHostException, MalformedURLException, IOException, URISyntaxException {
        InputStream result = null;
        if (uri.getScheme() != null && (Arrays.binarySearch(SUPPORTED_PROTOCOLS, uri.getScheme()) >= 0)) {
            result = new ByteArrayInputStream(HttpTransport.doGET(new URL(uri.toString())));
        } else {
            String fullPath = uri.getPath();
            result = new FileInputStream(fullPath);
        }
        return result;
    }

    /**
     * Builds the ReferenceDataSource for one reference. A stream, when given, always supplies the
     * content, and the URI then only names the reference. A URI alone both locates the content and
     * names it. With neither, IllegalArgumentException is thrown. elementToSign and binaryData are
     * set on every source built here.
     */
    private ReferenceDataSource createDataSource(URI fileToSignURI, InputStream dataToSign, SignatureType signatureType, String elementToSign, boolean binaryData,
            boolean validation, boolean loadInMemory) throws IOException {
        ReferenceDataSource referenceDataSource = null;

        // Both the decoded and the escaped form are logged. The escaped ASCII form is the one used
        // below for remote URLs and for full-URI reference names.
        if (null != fileToSignURI) {
            logger.debug("Rozpoczęcie tworzenia źródła danych dla URI: " + fileToSignURI.toString() + " escaped: " + fileToSignURI.toASCIIString());
        } else {
            logger.debug("Rozpoczęcie tworzenia źródła danych bez podanej lokalizacji");
        }

        // The stream decides the branch. Example: a URI with no stream takes this branch and its
        // content comes from the location, while the same URI with a stream goes to the else
        // branch and serves only as the reference name.
        if (null == dataToSign) {
            logger.debug("Nie podano strumienia z danymi. Tworzymy źródło danych z lokalizacji");
            if (null != fileToSignURI) {

                // A URI without a scheme, such as a relative path, is read as a local file.
                // URIUtils derives the file path and the raw file name, and the name becomes the
                // reference URI.
                if (null == fileToSignURI.getScheme()) {
                    logger.debug("URI lokalizuje plik w lokalnym systemie plików");
                    referenceDataSource = new FileReferenceDataSource(new File(URIUtils.getFullPath(fileToSignURI)), URIUtils.getRawFileName(fileToSignURI), signatureType);
                    // Every successful branch sets elementsToSign and binary before returning, so
                    // both flags reach the source whatever its class. A null elementToSign is
                    // simply stored.
                    referenceDataSource.setElementsToSign(elementToSign);
                    referenceDataSource.setBinary(binaryData);
                    return referenceDataSource;
                } else if (URLReferenceDataSource.supportsProtocol(fileToSignURI)) {
                    logger.debug("Żródło danych pobiera dane ze zdalnego pliku");
                    referenceDataSource = new URLReferenceDataSource(new URL(fileToSignURI.toASCIIString()), fileToSignURI.toASCIIString(), signatureType);
                    referenceDataSource.setElementsToSign(elementToSign);
                    referenceDataSource.setBinary(binaryData);
                    return referenceDataSource;
                } else {
                    logger.debug("Protokół podanego URI (" + fileToSignURI.getScheme() + ") nie jest obsługiwany przez URLReferenceDataSource");
                    // The file scheme is reached only after URLReferenceDataSource has declined
                    // the URI, and the comparison is case-sensitive. Any other scheme ends in
                    // IllegalArgumentException.
                    if (fileToSignURI.getScheme().equals("file")) {
                        logger.debug("Protokuł URI to file (używamy FileReferenceDataSource)");
                        // The construction matches the scheme-less branch, so a file URI and a
                        // plain relative path give the same kind of source and the same style of
                        // reference name.
                        referenceDataSource = new FileReferenceDataSource(new File(URIUtils.getFullPath(fileToSignURI)), URIUtils.getRawFileName(fileToSignURI), signatureType);
                        referenceDataSource.setElementsToSign(elementToSign);
                        referenceDataSource.setBinary(binaryData);
                        return referenceDataSource;
                    } else {
                        // The exception is unchecked, so it leaves through a method that declares
                        // only IOException and reaches the public caller before any signing
                        // starts.
                        throw new IllegalArgumentException("Protokuł URI nie jest obsługiwany");
                    }
                }
            } else {
                // Reached when a Reference, or an element of a filesToSign array, carries neither
                // stream nor URI. The single-source public methods reject that case before calling
                // here.
                throw new IllegalArgumentException("Nie została określona lokalizacja określona lokalizacja");
            }
        } else {
            logger.debug("Tworzymy źródło danych ze strumienia");
            // Without a location, the choice depends on whether the source serves verification or
            // signing. The two use different constructors, and only the signing ones receive
            // signatureType.
            if (null == fileToSignURI) {
                logger.debug("Nie podana lokalizacja pliku");
                if (validation) {
                    logger.debug("Tworzymy źródło danych do użycia podczas weryfikacji");
                    if (loadInMemory) {
                        referenceDataSource = new InputStreamReferenceDataSource("", dataToSign);
                    } else {
                        referenceDataSource = new ByteArrayReferenceDataSource("", dataToSign);
                    }
                    referenceDataSource.setElementsToSign(elementToSign);
                    referenceDataSource.setBinary(binaryData);
                    return referenceDataSource;
                } else {
                    logger.debug("Tworzymy źródło danych do użycia podczas podpisu");
                    if (loadInMemory) {
                        // A signing stream with no location gets the fixed reference name
                        // DetachedReference. loadInMemory selects the byte-array source over the
                        // streaming one. The element-filtering signXML overloads pass true here.
                        referenceDataSource = new ByteArrayReferenceDataSource(dataToSign, "DetachedReference", signatureType);
                    } else {
                        referenceDataSource = new InputStreamReferenceDataSource(dataToSign, "DetachedReference", signatureType);
                    }
                    referenceDataSource.setElementsToSign(elementToSign);
                    referenceDataSource.setBinary(binaryData);
                    return referenceDataSource;
                }
            } else {
                logger.debug("Podana lokalizacja pliku");
                // Starts null and is always set by one of the two branches below before any source
                // is constructed.
                String referenceURI = null;
                // With a location beside the stream, the reference URI is the full ASCII URI for
                // schemes URLReferenceDataSource supports. For any other URI it is the raw file
                // name only. The content is always read from the stream, never fetched from the
                // URI.
                if (URLReferenceDataSource.supportsProtocol(fileToSignURI)) {
                    logger.debug("Pole ReferenceURI źródła danych zawiera kompletne URI");
                    referenceURI = fileToSignURI.toASCIIString();
                } else {
                    logger.debug("Pole ReferenceURI źródła danych zawiera nazwę pliku");
                    referenceURI = URIUtils.getRawFileName(fileToSignURI);
                }
                // Same class choice as the signing branch without a location, but with the derived
                // reference name instead of DetachedReference.
                if (loadInMemory) {
                    referenceDataSource = new ByteArrayReferenceDataSource(dataToSign, referenceURI, signatureType);
                } else {
                    referenceDataSource = new InputStreamReferenceDataSource(dataToSign, referenceURI, signatureType);
                }
                referenceDataSource.setElementsToSign(elementToSign);
                referenceDataSource.setBinary(binaryData);
                return referenceDataSource;
            }
        }
    }

    /**
     * Turns the public Reference objects into data sources in the same order. The combination
     * rules are enforced per reference just before its source is created. An empty array gives an
     * empty result, but sign and signQualified reject that earlier.
     */
    private ReferenceDataSource[] createDataSources(Reference[] references) throws IOException {
        // Allocated to the input length and filled by index, so dataSources[i] always corresponds
        // to references[i] and the reference order is kept in the signature.
        ReferenceDataSource[] dataSources = new ReferenceDataSource[references.length];
        // Counts the ENVELOPED references seen so far across the whole array, not only among
        // neighbouring entries.
        int numberOfOuterSignature = 0;
        for (int i = 0; i < references.length; i++) {
            // Only ENVELOPED references are counted and tested for binary content. Other types go
            // straight to the filter rule that applies to all references.
            if (references[i].getType() == SignatureType.ENVELOPED) {
                // The counter is incremented before the comparison. The first ENVELOPED reference
                // yields 1 and passes, and the second yields 2 and throws. Example: types
                // DETACHED, ENVELOPED, ENVELOPED fail at index 2. By then the data sources for
                // indexes 0 and 1 have already been created.
                if (++numberOfOuterSignature > 1) {
                    throw new IllegalArgumentException("XAdES signature must not contain more than one ENVELOPED reference");
                }
                // An ENVELOPED reference must carry XML. Binary content is refused here, matching
                // the ENVELOPED check in the signBinary overloads.
                if (references[i].isBinary()) {
                    throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
                }
            }
            // This rule holds for every reference type, not only ENVELOPED. A binary reference
            // must leave elementsToSign null because binary content is not filtered by element.
            if (references[i].isBinary() && null != references[i].getElementsToSign()) {
                throw new IllegalArgumentException("Binary data can not be filtered");
            }
            // Every reference is built with validation false and loadInMemory false. Stream
            // references therefore use the stream-backed source, and a stream with no location
            // gets the reference name DetachedReference.
            dataSources[i] = createDataSource(references[i].getFileToSignURI(), references[i].getDataToSign(), references[i].getType(), references[i].getElementsToSign(), references[i].isBinary(),
                    false, false);
        }
        // Returned only when every reference has passed its checks. Any violation throws, and the
        // partly filled array is discarded together with the sources it already holds.
        return dataSources;
    }

    /**
     * Shared path for every new signature that is not a countersignature. dataDigest is non-null
     * only when called from signDigest, which passes no data sources. Output reaches destination
     * only through document.save, after the path check and document construction have both
     * succeeded.
     */
    private void createSignature(boolean qualified, String baseDir, byte[] dataDigest, String elementToSign, X509Certificate XAdESCertificate, PrivateKey XAdESPrivateKey,
            OutputStream destination, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, PKIException {

        XMLSignaturePolicy policy = null;
        // A policy set through setSignaturePolicy takes precedence. Otherwise the cached default
        // matching qualified is used. The qualified argument also goes to the
        // certification path check and to the document.
        if (signaturePolicy != null) {
            policy = signaturePolicy;
        } else {
            // The loader may throw UniXAdESException here, before any certificate work starts and
            // before destination is touched.
            policy = loadSigningPolicy(qualified);
        }
        // Only UnknownHostException is caught by this try. Every other exception from path
        // building, the policy check, document construction or save propagates unchanged.
        try {

            // The signer's chain is built and checked against the policy before any document
            // exists. A signer the policy rejects therefore leaves destination untouched.
            CertificationPath certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(XAdESCertificate);
            // sprawdzenie ścieżki certyfikacji podpisującego względem polityki podpisu
            SignaturePolicyChecker.checkCertificationPath(policy, certPath, qualified);

            // The mode message is built only at debug level and has no effect on the signature
            // produced.
            if (logger.isDebugEnabled()) {
                if (qualified) {
                    logger.debug("Tworzenie podpisu kwalifikowanego.");
                } else {
                    logger.debug("Tworzenie podpisu niekwalifikowanego.");
                }
            }

            // signProperties is the instance's current settings object. Changes made through the
            // object returned by getSignProperties take effect on this call.
            XAdESDocument document = new XAdESDocument(baseDir, dataDigest, certPath, XAdESPrivateKey, policy, qualified, signProperties, dataSources);
            document.save(destination);

        } catch (UnknownHostException e) {
            // The exception is rewrapped as PKIException with EXTERNAL_EXCEPTION and the exception
            // class name as the extra argument, so callers see a PKI error instead of an
            // IOException.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Adds a further signature to an existing signed document read from source. baseDir and the
     * data sources, which may be an empty array, go to addSignature unchanged. Policy selection
     * and path check match createSignature, but UnknownHostException is not rewrapped here and
     * propagates as an IOException.
     */
    private void createSignatureFromStream(boolean qualified, InputStream source, String baseDir, X509Certificate XAdESCertificate, PrivateKey XAdESPrivateKey, OutputStream destination,
            ReferenceDataSource... dataSources) throws IOException, UniCertificateStoreManagerException, UniTSTException, UniXAdESException, PKIException {
        XMLSignaturePolicy policy = null;
        if (signaturePolicy != null) {
            policy = signaturePolicy;
        } else {
            // Same selection as createSignature. The custom policy wins, otherwise the cached
            // default for the qualified flag is used.
            policy = loadSigningPolicy(qualified);
        }

        // The certification path is checked before the source document is parsed. A rejected
        // signer therefore fails without reading the input stream.
        CertificationPath certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(XAdESCertificate);

        SignaturePolicyChecker.checkCertificationPath(policy, certPath, qualified);
        // The document is parsed with this instance's signProperties, which go to the document
        // constructor rather than to addSignature.
        XAdESDocument document = new XAdESDocument(source, signProperties);
        // Every public caller either checks baseDir for null or passes ".", so baseDir is non-null
        // here. The data sources may be an empty array or the caller's own array, which is passed
        // on unchecked.
        document.addSignature(baseDir, certPath, XAdESPrivateKey, policy, qualified, dataSources);
        document.save(destination);

    }

    /**
     * Countersigns a signature inside an existing document read from source. The result is saved
     * to destination only after the countersignature has been added.
     */
    private void createSignatureFromStream(boolean qualified, InputStream source, String baseDir, X509Certificate XAdESCertificate, PrivateKey XAdESPrivateKey, OutputStream destination)
            throws IOException, UniTSTException, UniX509Exception, UniCertificateStoreManagerException, UniXAdESException, PKIException {
        XMLSignaturePolicy policy = null;
        if (signaturePolicy != null) {
            policy = signaturePolicy;
        } else {
            policy = loadSigningPolicy(qualified);
        }

        // As in the other creation paths, the signer chain must pass the signing policy before
        // anything else happens to the document.
        CertificationPath certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(XAdESCertificate);

        SignaturePolicyChecker.checkCertificationPath(policy, certPath, qualified);

        // signProperties is passed to the parsed document in the same way as in the adding
        // overload.
        XAdESDocument document = new XAdESDocument(source, signProperties);

        // The countersignature target travels in the parameter named baseDir. A null value lets
        // the document's counterSign pick the target itself, and a value targets that id through
        // counterSignById. The public counterSign overloads reject blank ids before calling, so
        // only null or a non-blank id arrives here.
        if (null == baseDir) {
            document.counterSign(certPath, XAdESPrivateKey, policy, qualified);
        } else {
            document.counterSignById(baseDir, certPath, XAdESPrivateKey, policy, qualified);
        }

        document.save(destination);
    }

    /**
     * Verification without a verification policy. qualified is always false here and the policy
     * null, and nothing is written out. A null signatureId verifies every signature, otherwise
     * only the one with that id.
     */
    private void verifyWithSignedData(String signatureId, InputStream signature, String baseDir, InputStream signedData) throws IOException, UniXAdESException, UniXAdESVerifyException,
            PKIException {

        // A null format is passed, so no validation data format is requested on this path, unlike
        // verifyWithFormat. The verifier reads the instance's current verify properties.
        AbstractXAdESVerifier verifier = XAdESVerifierFactory.createVerifier(null, signature, getVerifyProperties());

        ReferenceDataSource dataSource = null;
        // A document with more than one signature gets the signed data in the byte-array source,
        // since several signatures may need the same content. A single signature gets the
        // stream-backed source. The count is taken only after the factory has parsed the whole
        // signature stream.
        if (verifier.getSignatures().size() > 1) {
            dataSource = new ByteArrayReferenceDataSource(signedData);
        } else {
            dataSource = new InputStreamReferenceDataSource(signedData);
        }

        if (null == signatureId) {
            verifier.verifyAllSignatures(baseDir, false, null, dataSource);
        } else {
            // The single source is put into an explicit array for the by-id call. Example: a
            // document with two signatures verified by id still gets the byte-array source,
            // because the count check above ignores signatureId.
            verifier.verifySignatureById(signatureId, baseDir, false, null, new ReferenceDataSource[] { dataSource });
        }
    }

    /**
     * Same checks as verifyWithSignedData, but with caller-supplied data sources. An empty array
     * is passed through as it is.
     */
    private void verifyWithSources(String signatureId, InputStream signature, String baseDir, ReferenceDataSource... dataSources) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {

        // The verifier is built with a null format and the current verifyProperties, as in
        // verifyWithSignedData. No verification policy is loaded on this path, so validate never
        // reads the default verification policies.
        AbstractXAdESVerifier verifier = XAdESVerifierFactory.createVerifier(null, signature, getVerifyProperties());

        if (null == signatureId) {
            verifier.verifyAllSignatures(baseDir, false, null, dataSources);
        } else {
            verifier.verifySignatureById(signatureId, baseDir, false, null, dataSources);
        }
    }

    /**
     * Verifies against the default verification policy matching the qualified flag, then writes
     * the verifier's document to destination. If verification throws, destination receives
     * nothing.
     */
    private void verifyWithFormat(String signatureId, InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, boolean qualified, OutputStream destination,
            InputStream signedData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {

        // Unlike the validate helpers, the requested format goes to the factory, which parses the
        // whole signature stream before the source choice below.
        AbstractXAdESVerifier verifier = XAdESVerifierFactory.createVerifier(validationDataFormat, signature, getVerifyProperties());

        ReferenceDataSource dataSource = null;
        // The signed data goes into the byte-array source when the document has more than one
        // signature or when the requested format is XADES_A. Otherwise it goes into the
        // stream-backed source. validationDataFormat is never null here because every public
        // caller rejects null first. For example, one signature verified as XADES_A still takes
        // the byte-array source.
        boolean loadedInMemory = verifier.getSignatures().size() > 1 || validationDataFormat.equals(ValidationDataFormat.XADES_A);
        if (loadedInMemory) {
            dataSource = new ByteArrayReferenceDataSource(signedData);
        } else {
            dataSource = new InputStreamReferenceDataSource(signedData);
        }

        // The policy is loaded after the factory has parsed the signature stream. A policy load
        // failure here therefore comes after the input has been consumed, unlike the other
        // verifyWithFormat overload.
        XMLSignaturePolicy verificationPolicy = loadVerificationPolicy(qualified);
        if (null == signatureId) {
            // The flag and the policy loaded for that same flag are passed together, so the
            // qualified default policy is used only in qualified mode.
            verifier.verifyAllSignatures(baseDir, qualified, verificationPolicy, dataSource);
        } else {
            verifier.verifySignatureById(signatureId, baseDir, qualified, verificationPolicy, dataSource);
        }
        // Writing happens only after verification returned normally, so destination holds output
        // only for documents that passed.
        verifier.writeDocument(destination);
    }

    /**
     * Verifies against the default verification policy for the flag with caller-supplied data
     * sources, then writes the verifier's document. Unlike the stream overload, the sources are
     * used as given, with no choice between byte-array and streaming wrappers.
     */
    private void verifyWithFormat(String signatureId, InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, boolean qualified, OutputStream destination,
            ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        // The verification policy is loaded before the signature is parsed. A policy load failure
        // therefore throws while the signature stream is still unread.
        XMLSignaturePolicy verificationPolicy = loadVerificationPolicy(qualified);

        // The same format and verify properties reach the factory as in the stream overload. Only
        // the order against the policy load differs.
        AbstractXAdESVerifier verifier = XAdESVerifierFactory.createVerifier(validationDataFormat, signature, getVerifyProperties());

        if (null == signatureId) {
            // Both branches pass the varargs array through unchanged. An empty array reaches the
            // verifier when the caller supplied no sources.
            verifier.verifyAllSignatures(baseDir, qualified, verificationPolicy, dataSources);
        } else {
            verifier.verifySignatureById(signatureId, baseDir, qualified, verificationPolicy, dataSources);
        }
        // As in the other overload, nothing is written when verification throws.
        verifier.writeDocument(destination);
    }

    /**
     * Argument checks run in a fixed order, and the certificate must be non-null before the key
     * pair test reads its public key. A key that does not match is reported before a null
     * destination or empty references. At least one reference is required, and combination rules
     * are enforced in createDataSources.
     */
    public void sign(X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination, Reference... references) throws IOException, PKIException {
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        // The private key must match the public key in the signer certificate. Otherwise the
        // resulting signature could not be verified against the certificate it names. The
        // certificate null check must stay above this line, since getPublicKey is called on it.
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        // Checked after the key pair test. A call with a mismatched key and a null destination
        // therefore reports the key mismatch.
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // Null arrives only when the caller passes null for the varargs parameter itself. A call
        // with no references gives an empty array, which the next check rejects.
        if (null == references) {
            throw new IllegalArgumentException("Parameter references is null");
        }
        if (0 == references.length) {
            throw new IllegalArgumentException("Parameter references is empty");
        }

        // createDataSources runs before createSignature, so a rule violation in the references is
        // reported before any policy is loaded or any certification path is built. The other
        // arguments mean not qualified, no baseDir, no digest and no element filter.
        createSignature(false, null, null, null, signerCertificate, signerPrivateKey, destination, createDataSources(references));
    }

    /**
     * Qualified counterpart of sign, with the same argument rules. Only the qualified flag passed
     * to createSignature differs.
     */
    public void signQualified(X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination, Reference... references) throws IOException, PKIException {
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        // Kept in the same position as in sign, because getPublicKey reads the certificate that
        // has just been checked for null.
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == references) {
            throw new IllegalArgumentException("Parameter references is null");
        }
        if (0 == references.length) {
            throw new IllegalArgumentException("Parameter references is empty");
        }

        // Only the qualified flag differs from sign. When no custom policy is set, it also selects
        // the qualified default signing policy and is passed to the path check and the document.
        createSignature(true, null, null, null, signerCertificate, signerPrivateKey, destination, createDataSources(references));
    }

    /**
     * Adds a signature to an existing document. Unlike the addSignXML and addSignBinary overloads
     * without baseDir, this one requires baseDir explicitly instead of defaulting to ".".
     */
    public void addSign(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination, ReferenceDataSource... dataSources)
            throws IOException, UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        // There is no "." default in this overload. A null baseDir is rejected before the
        // certificate and key are examined.
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The caller's data sources go to addSignature unchecked, including a null array if one is
        // passed explicitly.
        createSignatureFromStream(false, signature, baseDir, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Qualified counterpart of addSign, with the same argument rules.
     */
    public void addSignQualified(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination,
            ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Same arguments as addSign with qualified true, which affects the default policy choice
        // and the path check.
        createSignatureFromStream(true, signature, baseDir, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Validates all signatures with baseDir ".". The data source array must be non-null but may be
     * empty.
     */
    public void validate(InputStream signature, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // baseDir is fixed to "." in every validate overload that does not take one, and the
        // sources are passed on as given.
        verifyWithSources(null, signature, ".", dataSources);
    }

    /**
     * Validates only the signature with this id, with baseDir ".". The id is checked for null but,
     * unlike validate(String, InputStream), not for blankness.
     */
    public void validate(String signatureId, InputStream signature, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // The id is passed on untrimmed. A blank id is not rejected here and reaches the verifier
        // as it is.
        verifyWithSources(signatureId, signature, ".", dataSources);
    }

    /**
     * Validates all signatures, resolving against the given baseDir, which must be non-null.
     */
    public void validate(InputStream signature, String baseDir, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // Same validation path as the no-baseDir overload, with the caller's baseDir passed to the
        // verifier.
        verifyWithSources(null, signature, baseDir, dataSources);
    }

    /**
     * By-id validation with an explicit baseDir. All four arguments must be non-null.
     */
    public void validate(String signatureId, InputStream signature, String baseDir, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException,
            PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // All four values reach verifyWithSources unchanged, and the verifier looks up the
        // signature by the given id.
        verifyWithSources(signatureId, signature, baseDir, dataSources);
    }

    /**
     * Verifies all signatures with non-qualified policy and baseDir ".". Any format, XADES_A
     * included, is accepted when no id is given.
     */
    public void verify(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream destination, ReferenceDataSource... dataSources) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // qualified false selects the non-qualified default verification policy. The sources go to
        // the overload that loads the policy before the signature is parsed.
        verifyWithFormat(null, signature, ".", validationDataFormat, false, destination, dataSources);
    }

    /**
     * By-id verification. Besides the null checks, formats at or above XADES_A are refused.
     */
    public void verify(String signatureId, InputStream signature, ValidationDataFormat validationDataFormat, OutputStream destination, ReferenceDataSource... dataSources) throws IOException,
            UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        // Formats ranked at or above XADES_A are refused when one signature is chosen by id. The
        // overloads without an id accept them. The comparison is on getLevel, so every format
        // whose level is at least that of XADES_A is rejected, not only XADES_A itself.
        if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
            throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // Reached only with a format below the XADES_A level. The sources go to the verifier
        // unchanged.
        verifyWithFormat(signatureId, signature, ".", validationDataFormat, false, destination, dataSources);
    }

    /**
     * Verifies all signatures with an explicit baseDir and writes the result to destination.
     */
    public void verify(InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream destination, ReferenceDataSource... dataSources) throws IOException,
            UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // Same as verify without baseDir, except that the caller's baseDir is passed on.
        verifyWithFormat(null, signature, baseDir, validationDataFormat, false, destination, dataSources);
    }

    /**
     * Same as verify but with qualified true, which selects the qualified default verification
     * policy.
     */
    public void verifyQualified(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream destination, ReferenceDataSource... dataSources) throws IOException,
            UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // The only difference from the matching verify overload is the true flag, which loads the
        // qualified default verification policy.
        verifyWithFormat(null, signature, ".", validationDataFormat, true, destination, dataSources);
    }

    /**
     * Qualified by-id verification. The same XADES_A level rule as the non-qualified by-id
     * overloads applies.
     */
    public void verifyQualified(String signatureId, InputStream signature, ValidationDataFormat validationDataFormat, OutputStream destination, ReferenceDataSource... dataSources)
            throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        // Example: XADES_A itself fails this test because its level equals the bound. Only formats
        // with a lower level pass.
        if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
            throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // The qualified by-id call with default baseDir ".", reached only for formats below the
        // XADES_A level.
        verifyWithFormat(signatureId, signature, ".", validationDataFormat, true, destination, dataSources);
    }

    /**
     * Qualified verification of all signatures with an explicit baseDir.
     */
    public void verifyQualified(InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream destination, ReferenceDataSource... dataSources)
            throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == dataSources) {
            throw new IllegalArgumentException("Parameter dataSources is null");
        }

        // Qualified verification of all signatures. Formats at XADES_A level are accepted here
        // because no id is given.
        verifyWithFormat(null, signature, baseDir, validationDataFormat, true, destination, dataSources);
    }

    /**
     * Signs an XML stream that has no location, so the reference is named DetachedReference and
     * the content is streamed, not buffered.
     */
    public void signXML(InputStream dataToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination) throws IOException,
            PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        // The key pair test comes before the signatureType and destination checks, so a mismatched
        // key is reported even when those arguments are also null.
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Stream present, no URI, validation false and loadInMemory false, so createDataSource
        // builds an InputStreamReferenceDataSource with no element filter and binary false.
        ReferenceDataSource source = createDataSource(null, dataToSign, signatureType, null, false, false, false);
        // The source is built before createSignature loads the policy. A policy or certification
        // path failure still leaves destination untouched.
        createSignature(false, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Signs XML located by URI. How the content is fetched and how the reference is named follow
     * the scheme rules in createDataSource.
     */
    public void signXML(URI fileToSignURI, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination) throws IOException, PKIException {
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // With the stream null, the URI branch of createDataSource runs. No scheme or the file
        // scheme gives a file source, a scheme that URLReferenceDataSource supports gives a remote
        // source, and any other scheme throws IllegalArgumentException.
        ReferenceDataSource source = createDataSource(fileToSignURI, null, signatureType, null, false, false, false);
        // Non-qualified signature over the single source built from the URI.
        createSignature(false, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Element filtering requires elementToSign to be non-null. The source is created with
     * loadInMemory true, so the content is held in the byte-array source.
     */
    public void signXML(InputStream dataToSign, String elementToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == elementToSign) {
            throw new IllegalArgumentException("Parameter elementToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The element filter is set on the source by createDataSource, and loadInMemory true
        // selects the byte-array source for the stream.
        ReferenceDataSource source = createDataSource(null, dataToSign, signatureType, elementToSign, false, false, true);
        // The rest of the path matches the other signXML overloads: the policy is chosen, the
        // certification path is checked, and the document is saved.
        createSignature(false, null, null, elementToSign, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * URI-located XML with element filtering. For a URI alone the content is read from the
     * location, and loadInMemory has no effect on that branch.
     */
    public void signXML(URI fileToSignURI, String elementToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, PKIException {
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == elementToSign) {
            throw new IllegalArgumentException("Parameter elementToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The element filter is applied to the file or remote source through setElementsToSign,
        // whichever class the scheme selects.
        ReferenceDataSource source = createDataSource(fileToSignURI, null, signatureType, elementToSign, false, false, true);
        // Non-qualified signing with the element filter carried on the source.
        createSignature(false, null, null, elementToSign, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * The stream supplies the content, and the URI only names the reference, either as the full
     * ASCII URI or as the raw file name.
     */
    public void signXML(InputStream dataToSign, URI fileToSignURI, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, UniXAdESException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Stream and URI both present, loadInMemory false, so the content is wrapped in an
        // InputStreamReferenceDataSource and named from the URI.
        ReferenceDataSource source = createDataSource(fileToSignURI, dataToSign, signatureType, null, false, false, false);
        // The signature covers the stream content under the name derived from the URI.
        createSignature(false, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Stream plus naming URI with element filtering. The content is loaded into the byte-array
     * source.
     */
    public void signXML(InputStream dataToSign, URI fileToSignURI, String elementToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType,
            OutputStream destination) throws IOException, UniXAdESException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == elementToSign) {
            throw new IllegalArgumentException("Parameter elementToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Same naming rule as the overload without a filter, but loadInMemory true selects
        // ByteArrayReferenceDataSource and the element filter is set on it.
        ReferenceDataSource source = createDataSource(fileToSignURI, dataToSign, signatureType, elementToSign, false, false, true);
        // Non-qualified signature with the filtered, byte-array source.
        createSignature(false, null, null, elementToSign, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * One signature covering several files, each becoming its own data source in array order. At
     * least one URI is required.
     */
    public void signXML(X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination, URI... filesToSign) throws IOException, PKIException {
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // Checked before the ENVELOPED count rule, which reads filesToSign.length and would fail
        // on a null array.
        if (null == filesToSign) {
            throw new IllegalArgumentException("Parameter filesToSign is null");
        }
        if (0 == filesToSign.length) {
            throw new IllegalArgumentException("Parameter filesToSign is empty");
        }
        // ENVELOPED places the signature inside the signed document, so only one file may be
        // signed that way. Example: two URIs with ENVELOPED throw, while two URIs with DETACHED
        // are accepted.
        if ((filesToSign.length > 1) && signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Too big number of files to sign" + " (ENVELOPED signature type supports only one file to sign)");
        }

        ReferenceDataSource[] dataSources = new ReferenceDataSource[filesToSign.length];
        for (int i = 0; i < filesToSign.length; i++) {
            // Each URI goes through the URI-only branch of createDataSource. A null element
            // reaches its neither-stream-nor-URI case and throws IllegalArgumentException after
            // the earlier sources have been created.
            dataSources[i] = createDataSource(filesToSign[i], null, signatureType, null, false, false, false);
        }

        // All sources share the one signatureType and are passed in array order, so the references
        // in the signature follow the order of filesToSign.
        createSignature(false, null, null, null, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Signs a binary stream with no location. The source is marked binary and named
     * DetachedReference.
     */
    public void signBinary(InputStream dataToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination) throws IOException,
            PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // Binary content cannot hold an enveloped signature, so ENVELOPED is refused before any
        // data source is created.
        if (signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        }

        // Binary true and no URI, so createDataSource builds an InputStreamReferenceDataSource
        // named DetachedReference and flagged as binary.
        ReferenceDataSource source = createDataSource(null, dataToSign, signatureType, null, true, false, false);

        // Non-qualified signature over the binary stream. Only non-ENVELOPED types reach this
        // point.
        createSignature(false, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Binary content located by URI. The ENVELOPED rule above applies as well.
     */
    public void signBinary(URI fileToSignURI, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination) throws IOException, PKIException {
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        }

        // URI-only branch with binary true. The scheme rules are the same as for XML content, and
        // only the binary flag differs.
        ReferenceDataSource source = createDataSource(fileToSignURI, null, signatureType, null, true, false, false);

        createSignature(false, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Signs from a precalculated digest. The fileToSignURI must be non-null, and createSignature
     * receives no data sources, only dataDigest.
     */
    public void signDigest(URI fileToSignURI, byte[] dataDigest, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, PKIException {
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        // Only null is rejected. The digest length is not compared with any algorithm here.
        if (null == dataDigest) {
            throw new IllegalArgumentException("Parameter dataDigest is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // A digest cannot carry the signed content, so only DETACHED is allowed. ENVELOPED and any
        // other type throw with the type's name in the message.
        if (!signatureType.equals(SignatureType.DETACHED)) {
            throw new IllegalArgumentException("Can not create " + signatureType.name() + " signature witch precalculated data digest");
        }

        // No data source is passed, so the varargs array is empty and the digest is the only input
        // describing the content.
        createSignature(false, null, dataDigest, null, signerCertificate, signerPrivateKey, destination);
    }

    /**
     * Binary stream named by a URI. The content comes from the stream, the URI gives the reference
     * name, and ENVELOPED is refused.
     */
    public void signBinary(InputStream dataToSign, URI fileToSignURI, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        }

        // The stream supplies the bytes and the URI gives the reference name, either the full
        // ASCII URI or the raw file name depending on whether URLReferenceDataSource supports the
        // scheme.
        ReferenceDataSource source = createDataSource(fileToSignURI, dataToSign, signatureType, null, true, false, false);

        createSignature(false, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Several binary files in one signature. ENVELOPED is refused twice, first by the file count
     * rule and then per source, since binary data cannot be enveloped.
     */
    public void signBinary(X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination, URI... filesToSign) throws IOException,
            PKIException {
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == filesToSign) {
            throw new IllegalArgumentException("Parameter filesToSign is null");
        }
        if (0 == filesToSign.length) {
            throw new IllegalArgumentException("Parameter filesToSign is empty");
        }
        // With a single file and ENVELOPED this check passes. For binary signing, createDataSource
        // does not reject ENVELOPED itself, so the check below refuses it.
        if ((filesToSign.length > 1) && signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Too big number of files to sign" + " (ENVELOPED signature type supports only one file to sign)");
        }
        if (signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        }

        ReferenceDataSource[] dataSources = new ReferenceDataSource[filesToSign.length];
        for (int i = 0; i < filesToSign.length; i++) {
            // Every source is flagged binary and carries no element filter. ENVELOPED has been
            // ruled out above.
            dataSources[i] = createDataSource(filesToSign[i], null, signatureType, null, true, false, false);
        }

        // Non-qualified signature covering all binary sources in array order.
        createSignature(false, null, null, null, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Qualified counterpart of signXML for a stream without location.
     */
    public void signXMLQualified(InputStream dataToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, UniCertificateStoreManagerException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Same source as in signXML for a stream: streamed, not binary, with no filter and the
        // reference name DetachedReference.
        ReferenceDataSource source = createDataSource(null, dataToSign, signatureType, null, false, false, false);
        // qualified true selects the qualified default signing policy when no custom policy has
        // been set.
        createSignature(true, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Qualified XML signing of a URI-located file.
     */
    public void signXMLQualified(URI fileToSignURI, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, UniCertificateStoreManagerException, PKIException {
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The URI-only branch of createDataSource applies, with the same scheme rules as the
        // non-qualified variant.
        ReferenceDataSource source = createDataSource(fileToSignURI, null, signatureType, null, false, false, false);
        createSignature(true, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Qualified signing with element filtering, and the content is held in memory.
     */
    public void signXMLQualified(InputStream dataToSign, String elementToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, UniCertificateStoreManagerException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == elementToSign) {
            throw new IllegalArgumentException("Parameter elementToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // loadInMemory true stores the stream in a ByteArrayReferenceDataSource carrying the
        // element filter.
        ReferenceDataSource source = createDataSource(null, dataToSign, signatureType, elementToSign, false, false, true);
        createSignature(true, null, null, elementToSign, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Qualified signing of a URI-located file with element filtering.
     */
    public void signXMLQualified(URI fileToSignURI, String elementToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, UniCertificateStoreManagerException, PKIException {
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == elementToSign) {
            throw new IllegalArgumentException("Parameter elementToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // For a URI alone the content comes from the location, and the element filter is set on
        // that source.
        ReferenceDataSource source = createDataSource(fileToSignURI, null, signatureType, elementToSign, false, false, true);
        createSignature(true, null, null, elementToSign, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Qualified signing where the stream supplies the content and the URI only names the
     * reference.
     */
    public void signXMLQualified(InputStream dataToSign, URI fileToSignURI, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, UniXAdESException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The content comes from the stream and the name from the URI, with loadInMemory false
        // giving the streaming source.
        ReferenceDataSource source = createDataSource(fileToSignURI, dataToSign, signatureType, null, false, false, false);
        createSignature(true, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Qualified signing with stream content, naming URI and element filtering.
     */
    public void signXMLQualified(InputStream dataToSign, URI fileToSignURI, String elementToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType,
            OutputStream destination) throws IOException, UniCertificateStoreManagerException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == elementToSign) {
            throw new IllegalArgumentException("Parameter elementToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Byte-array source named from the URI, with the element filter set.
        ReferenceDataSource source = createDataSource(fileToSignURI, dataToSign, signatureType, elementToSign, false, false, true);
        createSignature(true, null, null, elementToSign, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Qualified signing of several files. The ENVELOPED single-file rule applies.
     */
    public void signXMLQualified(X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination, URI... filesToSign) throws IOException,
            PKIException {
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == filesToSign) {
            throw new IllegalArgumentException("Parameter filesToSign is null");
        }
        if (0 == filesToSign.length) {
            throw new IllegalArgumentException("Parameter filesToSign is empty");
        }
        if ((filesToSign.length > 1) && signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Too big number of files to sign" + " (ENVELOPED signature type supports only one file to sign)");
        }

        ReferenceDataSource[] dataSources = new ReferenceDataSource[filesToSign.length];
        for (int i = 0; i < filesToSign.length; i++) {
            // Each URI becomes an XML source through the URI-only branch. A null element throws
            // IllegalArgumentException from createDataSource.
            dataSources[i] = createDataSource(filesToSign[i], null, signatureType, null, false, false, false);
        }

        // Qualified signature over all sources in the given order.
        createSignature(true, null, null, null, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Qualified binary signing of a stream. ENVELOPED is refused.
     */
    public void signBinaryQualified(InputStream dataToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, UniCertificateStoreManagerException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        }

        // Binary, streamed and named DetachedReference, as in the non-qualified signBinary.
        ReferenceDataSource source = createDataSource(null, dataToSign, signatureType, null, true, false, false);

        createSignature(true, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Qualified binary signing of a URI-located file.
     */
    public void signBinaryQualified(URI fileToSignURI, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, UniCertificateStoreManagerException, PKIException {
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        }

        // The binary source is located by URI, with the same scheme rules as the other URI-only
        // branches.
        ReferenceDataSource source = createDataSource(fileToSignURI, null, signatureType, null, true, false, false);

        createSignature(true, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Qualified binary signing with stream content and a naming URI.
     */
    public void signBinaryQualified(InputStream dataToSign, URI fileToSignURI, X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination)
            throws IOException, UniCertificateStoreManagerException, PKIException {
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }
        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSign is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        }

        // The stream supplies the binary content and the URI names the reference.
        ReferenceDataSource source = createDataSource(fileToSignURI, dataToSign, signatureType, null, true, false, false);

        createSignature(true, null, null, null, signerCertificate, signerPrivateKey, destination, source);
    }

    /**
     * Qualified binary signing of several files. An empty or null array is refused.
     */
    public void signBinaryQualified(X509Certificate signerCertificate, PrivateKey signerPrivateKey, SignatureType signatureType, OutputStream destination, URI... filesToSign) throws IOException,
            PKIException {
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == signatureType) {
            throw new IllegalArgumentException("Parameter signatureType is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        if (null == filesToSign) {
            throw new IllegalArgumentException("Parameter filesToSign is null");
        }
        if (0 == filesToSign.length) {
            throw new IllegalArgumentException("Parameter filesToSign is empty");
        }
        if ((filesToSign.length > 1) && signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Too big number of files to sign" + " (ENVELOPED signature type supports only one file to sign)");
        }

        if (signatureType.equals(SignatureType.ENVELOPED)) {
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        }

        ReferenceDataSource[] dataSources = new ReferenceDataSource[filesToSign.length];
        for (int i = 0; i < filesToSign.length; i++) {
            // Each URI becomes a binary source. ENVELOPED has already been refused for any file
            // count.
            dataSources[i] = createDataSource(filesToSign[i], null, signatureType, null, true, false, false);
        }

        // Qualified signature covering every binary source in array order.
        createSignature(true, null, null, null, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Countersigns without naming a target, so the document's counterSign chooses which signature
     * receives the countersignature.
     */
    public void counterSign(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException, UniTSTException, UniXAdESException,
            PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        logger.debug("Kontrasygnowanie podpisu");
        // A null baseDir selects the untargeted countersignature branch in the helper, with the
        // non-qualified default policy when no custom policy is set.
        createSignatureFromStream(false, signature, null, signerCertificate, signerPrivateKey, destination);
    }

    /**
     * Countersigns the signature with this id. Null and blank ids are refused before anything is
     * parsed.
     */
    public void counterSign(InputStream signature, String signatureId, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException, UniTSTException,
            UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        // A blank id such as three spaces is rejected after trimming. The trimmed string is used
        // only for this test, so the id is passed on exactly as given, surrounding spaces
        // included.
        if (signatureId.trim().equals("")) {
            throw new IllegalArgumentException("Parameter signatureId is empty");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        logger.debug("Kontrasygnowanie podpisu, sygnatura id: " + signatureId);
        // The id travels in the helper's baseDir parameter and selects counterSignById.
        createSignatureFromStream(false, signature, signatureId, signerCertificate, signerPrivateKey, destination);
    }

    /**
     * Qualified countersignature without a named target.
     */
    public void counterSignQualified(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException, UniTSTException,
            UniXAdESException, UniCertificateStoreManagerException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        logger.debug("Kontrasygnowanie kwalifikowane podpisu");
        // Qualified and untargeted. The document's counterSign chooses the target signature.
        createSignatureFromStream(true, signature, null, signerCertificate, signerPrivateKey, destination);
    }

    /**
     * Qualified countersignature of the signature with this id. The blank-id rule matches the
     * non-qualified overload.
     */
    public void counterSignQualified(InputStream signature, String signatureId, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException,
            UniTSTException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (signatureId.trim().equals("")) {
            throw new IllegalArgumentException("Parameter signatureId is empty");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        logger.debug("Kontrasygnowanie podpisu, sygnatura id: " + signatureId);
        // Qualified countersignature of the named signature. The id is passed on untrimmed.
        createSignatureFromStream(true, signature, signatureId, signerCertificate, signerPrivateKey, destination);
    }

    /**
     * Adds a signature to an existing document with baseDir "." and no external data.
     */
    public void addSignXML(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException, UniTSTException, UniXAdESException,
            PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // An empty source array, not null, is passed, so addSignature receives no detached
        // content.
        createSignatureFromStream(false, signature, ".", signerCertificate, signerPrivateKey, destination, new ReferenceDataSource[0]);
    }

    /**
     * Same as above, but with the caller's baseDir, which must be non-null.
     */
    public void addSignXML(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException, UniTSTException,
            UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // An empty source array and the caller's baseDir, which has just been checked for null.
        createSignatureFromStream(false, signature, baseDir, signerCertificate, signerPrivateKey, destination, new ReferenceDataSource[0]);
    }

    /**
     * The extra content is wrapped in a byte-array source without a signature type, and baseDir
     * defaults to ".".
     */
    public void addSignXML(InputStream signature, InputStream dataToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException,
            UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Built with an empty reference name and no signature type, unlike the signing sources
        // from createDataSource. setBinary and setElementsToSign are not called on it.
        ByteArrayReferenceDataSource byteArrayReferenceDataSource = new ByteArrayReferenceDataSource("", dataToSign);

        // The single extra source goes to addSignature with baseDir ".".
        createSignatureFromStream(false, signature, ".", signerCertificate, signerPrivateKey, destination, byteArrayReferenceDataSource);
    }

    /**
     * Caller-supplied data sources are passed on unchecked, with baseDir ".".
     */
    public void addSignXML(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination, ReferenceDataSource... dataSources) throws IOException,
            UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The caller's sources, possibly an empty or null array, reach addSignature unchanged.
        createSignatureFromStream(false, signature, ".", signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Caller-supplied data sources with an explicit, non-null baseDir.
     */
    public void addSignXML(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination, ReferenceDataSource... dataSources)
            throws IOException, UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // The explicit baseDir and the caller's sources go to the adding helper together.
        createSignatureFromStream(false, signature, baseDir, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Goes through the same helper as addSignXML. The binary variants differ from the XML ones
     * only in name, not in arguments passed.
     */
    public void addSignBinary(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException, UniTSTException,
            UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // As in addSignXML, an empty array stands for no external content.
        createSignatureFromStream(false, signature, ".", signerCertificate, signerPrivateKey, destination, new ReferenceDataSource[0]);
    }

    /**
     * Adds a non-qualified signature with the caller's non-null baseDir and no external data,
     * exactly as the matching addSignXML overload does.
     */
    public void addSignBinary(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException, UniTSTException,
            UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // The same call as in addSignXML with baseDir, so the binary name has no effect on the
        // result.
        createSignatureFromStream(false, signature, baseDir, signerCertificate, signerPrivateKey, destination, new ReferenceDataSource[0]);
    }

    /**
     * The extra binary content is wrapped in a byte-array source in the same way as in addSignXML.
     */
    public void addSignBinary(InputStream signature, InputStream dataToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException,
            UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The byte-array source has an empty reference name and is not flagged binary, since
        // setBinary is not called.
        ByteArrayReferenceDataSource byteArrayReferenceDataSource = new ByteArrayReferenceDataSource("", dataToSign);

        createSignatureFromStream(false, signature, ".", signerCertificate, signerPrivateKey, destination, byteArrayReferenceDataSource);
    }

    /**
     * Adds a non-qualified signature with caller-supplied sources and baseDir ".", passing the
     * same arguments as addSignXML.
     */
    public void addSignBinary(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination, ReferenceDataSource... dataSources) throws IOException,
            UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The sources are not checked here and go to addSignature unchanged.
        createSignatureFromStream(false, signature, ".", signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Adds a non-qualified signature with an explicit baseDir and the caller's sources, as in
     * addSignXML.
     */
    public void addSignBinary(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination, ReferenceDataSource... dataSources)
            throws IOException, UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // Identical to the addSignXML call with baseDir and sources.
        createSignatureFromStream(false, signature, baseDir, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Qualified counterpart of addSignXML, with baseDir "." and no external data.
     */
    public void addSignXMLQualified(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException, UniXAdESException,
            UniCertificateStoreManagerException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // qualified true with baseDir "." and an empty source array.
        createSignatureFromStream(true, signature, ".", signerCertificate, signerPrivateKey, destination, new ReferenceDataSource[0]);
    }

    /**
     * Adds a qualified signature with the caller's non-null baseDir and no external data.
     */
    public void addSignXMLQualified(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException,
            UniXAdESException, UniCertificateStoreManagerException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Qualified addition with an explicit baseDir and no external data.
        createSignatureFromStream(true, signature, baseDir, signerCertificate, signerPrivateKey, destination, new ReferenceDataSource[0]);
    }

    /**
     * Adds a qualified signature whose extra content comes from a stream wrapped in a byte-array
     * source, with baseDir ".".
     */
    public void addSignXMLQualified(InputStream signature, InputStream dataToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException,
            UniXAdESException, UniCertificateStoreManagerException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The extra content goes into a byte-array source, as in the non-qualified variant.
        ByteArrayReferenceDataSource byteArrayReferenceDataSource = new ByteArrayReferenceDataSource("", dataToSign);

        // The qualified helper receives the one byte-array source.
        createSignatureFromStream(true, signature, ".", signerCertificate, signerPrivateKey, destination, byteArrayReferenceDataSource);
    }

    /**
     * Adds a qualified signature with caller-supplied sources and baseDir ".". The sources are
     * passed on unchecked.
     */
    public void addSignXMLQualified(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination, ReferenceDataSource... dataSources)
            throws IOException, UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // qualified true, default baseDir, and the caller's sources unchanged.
        createSignatureFromStream(true, signature, ".", signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Adds a qualified signature with an explicit non-null baseDir and caller-supplied sources.
     */
    public void addSignXMLQualified(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination,
            ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // The qualified helper receives the caller's baseDir and sources as given.
        createSignatureFromStream(true, signature, baseDir, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Qualified counterpart of addSignBinary. The arguments passed match addSignXMLQualified.
     */
    public void addSignBinaryQualified(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException, UniXAdESException,
            UniCertificateStoreManagerException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Same call as addSignXMLQualified without baseDir: qualified, ".", and an empty array.
        createSignatureFromStream(true, signature, ".", signerCertificate, signerPrivateKey, destination, new ReferenceDataSource[0]);
    }

    /**
     * Adds a qualified signature with an explicit baseDir and no external data, passing the same
     * arguments as addSignXMLQualified.
     */
    public void addSignBinaryQualified(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException,
            UniXAdESException, UniCertificateStoreManagerException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Qualified addition with the caller's baseDir and no sources.
        createSignatureFromStream(true, signature, baseDir, signerCertificate, signerPrivateKey, destination, new ReferenceDataSource[0]);
    }

    /**
     * Adds a qualified signature whose extra content comes from a stream, wrapped exactly as in
     * addSignXMLQualified.
     */
    public void addSignBinaryQualified(InputStream signature, InputStream dataToSign, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination) throws IOException,
            UniXAdESException, UniCertificateStoreManagerException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // As with the XML variants, the extra content is wrapped in a byte-array source.
        ByteArrayReferenceDataSource byteArrayReferenceDataSource = new ByteArrayReferenceDataSource("", dataToSign);

        // The byte-array source is not flagged binary, because setBinary is never called on it.
        createSignatureFromStream(true, signature, ".", signerCertificate, signerPrivateKey, destination, byteArrayReferenceDataSource);
    }

    /**
     * Adds a qualified signature with caller-supplied sources and baseDir ".".
     */
    public void addSignBinaryQualified(InputStream signature, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination, ReferenceDataSource... dataSources)
            throws IOException, UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Passed on unchanged, so a null array from the caller reaches addSignature.
        createSignatureFromStream(true, signature, ".", signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Adds a qualified signature with an explicit non-null baseDir and the caller's sources.
     */
    public void addSignBinaryQualified(InputStream signature, String baseDir, X509Certificate signerCertificate, PrivateKey signerPrivateKey, OutputStream destination,
            ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        if (null == signerCertificate) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (null == signerPrivateKey) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (KeyUtils.isKeyPair(signerPrivateKey, signerCertificate.getPublicKey()) == false) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The final qualified variant, with the caller's baseDir and sources passed through.
        createSignatureFromStream(true, signature, baseDir, signerCertificate, signerPrivateKey, destination, dataSources);
    }

    /**
     * Validates every signature with no external data and baseDir ".". The empty varargs reach
     * verifyWithSources as an empty array.
     */
    public void validate(InputStream signature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        // No policy is loaded, and the verifier receives an empty source array.
        verifyWithSources(null, signature, ".");
    }

    public void validate(InputStream signature, String baseDir) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        // Same path as the overload without baseDir, with the caller's baseDir given to the
        // verifier.
        verifyWithSources(null, signature, baseDir);
    }

    /**
     * The signed content arrives as a stream. Whether it is wrapped in a byte-array or a streaming
     * source depends on the number of signatures in the document.
     */
    public void validate(InputStream signature, InputStream dataToSign) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }
        // The signed data is wrapped only after the signature stream has been parsed and its
        // signatures counted. validate never loads a verification policy.
        verifyWithSignedData(null, signature, ".", dataToSign);
    }

    /**
     * Same as above with an explicit baseDir. All three arguments must be non-null.
     */
    public void validate(InputStream signature, InputStream dataToSign, String baseDir) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (signature == null) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        // Debug message only. The overload without baseDir does not log before verifying.
        logger.debug("Walidacja podpisu");

        verifyWithSignedData(null, signature, baseDir, dataToSign);
    }

    /**
     * By-id validation without external data. Null and blank ids are refused.
     */
    public void validate(String signatureId, InputStream signature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }

        // Trimming is used only for this test, so the untrimmed id goes to the verifier. Example:
        // "   " throws, while " sig " passes and is looked up with its spaces.
        if (signatureId.trim().equals("")) {
            throw new IllegalArgumentException("Parameter signatureId is empty");
        }

        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        // By-id validation without external data, with an empty source array and baseDir ".".
        verifyWithSources(signatureId, signature, ".");
    }

    /**
     * By-id validation without external data and with an explicit baseDir. Blank and null ids are
     * refused.
     */
    public void validate(String signatureId, InputStream signature, String baseDir) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }

        if (signatureId.trim().equals("")) {
            throw new IllegalArgumentException("Parameter signatureId is empty");
        }

        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        // The verifier looks up the id against the caller's baseDir with no sources.
        verifyWithSources(signatureId, signature, baseDir);
    }

    /**
     * By-id validation with the signed content as a stream. The id rules match the other by-id
     * validate overloads.
     */
    public void validate(String signatureId, InputStream signature, InputStream dataToSign) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }

        if (signatureId.trim().equals("")) {
            throw new IllegalArgumentException("Parameter signatureId is empty");
        }

        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }
        // The signed data goes to the helper, which wraps it in a byte-array source when the
        // document has several signatures and in a streaming one otherwise.
        verifyWithSignedData(signatureId, signature, ".", dataToSign);
    }

    /**
     * By-id validation with the signed content as a stream and an explicit baseDir. Every argument
     * must be non-null, and the id must not be blank.
     */
    public void validate(String signatureId, InputStream signature, InputStream dataToSign, String baseDir) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {

        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }

        if (signatureId.trim().equals("")) {
            throw new IllegalArgumentException("Parameter signatureId is empty");
        }

        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }

        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }

        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }

        // Logs the id before verification, which the overload without baseDir does not do.
        logger.debug("Walidacja podpisu, sygnatura id: " + signatureId);

        verifyWithSignedData(signatureId, signature, baseDir, dataToSign);
    }

    /**
     * Verifies every signature without external data and writes the document in the requested
     * format to destination.
     */
    public void verify(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The varargs overload of verifyWithFormat is chosen with an empty array, so the
        // verification policy is loaded before the signature is parsed.
        verifyWithFormat(null, signature, ".", validationDataFormat, false, destination);
    }

    /**
     * By-id verification without external data. XADES_A and higher levels are refused.
     */
    public void verify(String signatureId, InputStream signature, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        // By-id checks refuse formats at the XADES_A level or above before destination is
        // examined. A null destination is therefore reported only for lower formats.
        if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
            throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // Non-qualified by-id verification with default baseDir and no external data.
        verifyWithFormat(signatureId, signature, ".", validationDataFormat, false, destination);
    }

    /**
     * Verifies all signatures with an explicit baseDir and no external data. Any format is
     * accepted because no id is given.
     */
    public void verify(InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException, UniXAdESVerifyException,
            PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Non-qualified, with the caller's baseDir and an empty source array.
        verifyWithFormat(null, signature, baseDir, validationDataFormat, false, destination);
    }

    /**
     * By-id verification with an explicit baseDir and no external data, under the same level rule
     * as the other by-id overloads.
     */
    public void verify(String signatureId, InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
            throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The caller's baseDir reaches the verifier together with the id and format.
        verifyWithFormat(signatureId, signature, baseDir, validationDataFormat, false, destination);
    }

    /**
     * The signed content is buffered in memory when the document has several signatures or the
     * format is XADES_A. Otherwise it is streamed.
     */
    public void verify(InputStream signature, InputStream dataToSign, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // The InputStream overload of verifyWithFormat is chosen, so the policy is loaded after
        // parsing and the content may be buffered in memory.
        verifyWithFormat(null, signature, ".", validationDataFormat, false, destination, dataToSign);
    }

    /**
     * By-id verification with signed content. The XADES_A level rule is checked before
     * destination.
     */
    public void verify(String signatureId, InputStream signature, InputStream dataToSign, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        // The level test comes after the signed data check, so a null stream is reported first
        // even for a rejected format.
        if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
            throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // By-id verification with the content buffered only when the document holds more than one
        // signature, since XADES_A cannot reach here.
        verifyWithFormat(signatureId, signature, ".", validationDataFormat, false, destination, dataToSign);
    }

    /**
     * Verifies all signatures with signed content and an explicit baseDir. Buffering follows the
     * signature count and the XADES_A rule in the stream helper.
     */
    public void verify(InputStream signature, InputStream dataToSign, String baseDir, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // The stream overload of the helper is used with the caller's baseDir.
        verifyWithFormat(null, signature, baseDir, validationDataFormat, false, destination, dataToSign);
    }

    /**
     * Qualified verification of every signature without external data.
     */
    public void verifyQualified(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // Qualified verification through the varargs helper, with the qualified policy loaded
        // before parsing.
        verifyWithFormat(null, signature, ".", validationDataFormat, true, destination);
    }

    /**
     * Qualified by-id verification without external data. Formats at the XADES_A level or above
     * are refused.
     */
    public void verifyQualified(String signatureId, InputStream signature, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
            throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The qualified flag and default baseDir "." reach the helper with an empty source array.
        verifyWithFormat(signatureId, signature, ".", validationDataFormat, true, destination);
    }

    /**
     * Qualified verification of all signatures with an explicit baseDir and no external data.
     */
    public void verifyQualified(InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // The caller's baseDir is used, and the qualified default verification policy is loaded.
        verifyWithFormat(null, signature, baseDir, validationDataFormat, true, destination);
    }

    /**
     * Qualified by-id verification with an explicit baseDir, under the same level rule.
     */
    public void verifyQualified(String signatureId, InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
            throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // All arguments reach the varargs helper unchanged with qualified true.
        verifyWithFormat(signatureId, signature, baseDir, validationDataFormat, true, destination);
    }

    /**
     * Qualified verification with signed content as a stream. Buffering follows the same rule as
     * the non-qualified overload.
     */
    public void verifyQualified(InputStream signature, InputStream dataToSign, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // Stream overload of the helper with qualified true. XADES_A here forces the byte-array
        // source.
        verifyWithFormat(null, signature, ".", validationDataFormat, true, destination, dataToSign);
    }

    /**
     * Qualified by-id verification with signed content as a stream. The level rule keeps XADES_A
     * out.
     */
    public void verifyQualified(String signatureId, InputStream signature, InputStream dataToSign, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException,
            UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signatureId) {
            throw new IllegalArgumentException("Parameter signatureId is null");
        }
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
            throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }

        // With XADES_A excluded, buffering depends only on how many signatures the document holds.
        verifyWithFormat(signatureId, signature, ".", validationDataFormat, true, destination, dataToSign);
    }

    /**
     * Qualified verification of all signatures with signed content and an explicit baseDir.
     */
    public void verifyQualified(InputStream signature, InputStream dataToSign, String baseDir, ValidationDataFormat validationDataFormat, OutputStream destination) throws IOException,
            UniXAdESException, UniXAdESVerifyException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter signedData is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == validationDataFormat) {
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // The final qualified overload, with every checked argument passed to the stream helper.
        verifyWithFormat(null, signature, baseDir, validationDataFormat, true, destination, dataToSign);
    }

    /**
     * Returns only a policy set through setSignaturePolicy. Null means signing uses the class path
     * default, which is not returned here.
     */
    public byte[] getSignaturePolicy() {

        if (null == signaturePolicy) {
            return null;
        }

        return signaturePolicy.getContent();
    }

    /**
     * A null array clears the custom policy, so later signatures fall back to the default. Other
     * bytes are parsed through the stream overload.
     */
    public void setSignaturePolicy(byte[] policy) throws UniXAdESException {

        if (policy == null) {
            signaturePolicy = null;
            return;
        }

        // Non-null bytes are wrapped in a stream, so parsing and error handling are shared with
        // the stream overload. An empty array is parsed rather than treated as clearing the
        // policy.
        setSignaturePolicy(new ByteArrayInputStream(policy));
    }

    /**
     * Parses a policy from the stream and makes it this instance's policy for signing and
     * countersigning. It never affects the verification defaults.
     */
    public void setSignaturePolicy(InputStream policy) throws UniXAdESException {
        // Null clears the custom policy instead of throwing.
        if (policy == null) {
            signaturePolicy = null;
            return;
        }
        try {
            // The field is assigned only after the policy has parsed. A failed call therefore
            // leaves any previously set policy in place and throws UniXAdESException with
            // UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED.
            signaturePolicy = new XMLSignaturePolicy(policy);
        } catch (Exception e) {
            logger.error("Błąd podczas ustawiania polityki podpisu", e);
            throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
        }
    }

    /**
     * Lists the signatures found in the document, each wrapped in XAdESSignatureInfo, in the order
     * the document returns them.
     */
    public List<SignatureInfo> getSignatures(InputStream source) throws IOException, PKIException {
        // SignatureInfoList is the list implementation, so callers receive that class through the
        // List interface.
        List<SignatureInfo> signaturesInfo = new SignatureInfoList();
        XAdESDocument document = new XAdESDocument(source, signProperties);

        // Each XAdESSignature is wrapped one-to-one, so the result size equals the number of
        // signatures the document returns for this call.
        for (XAdESSignature signature : document.getSignatures(true)) {
            XAdESSignatureInfo signatureInfo = new XAdESSignatureInfo(signature);
            signaturesInfo.add(signatureInfo);
        }
        return signaturesInfo;
    }

    /**
     * Parses the document with the current signProperties and returns what the document finds for
     * id. No arguments are checked here, so null handling is left to XAdESDocument.
     */
    public XMLObject getXMLObjectById(InputStream source, String id) throws IOException, PKIException {
        XAdESDocument document = new XAdESDocument(source, signProperties);
        XMLObject object = document.getXMLObjectById(id);
        return object;
    }

    /**
     * Parses the signed document and writes its content to destination. Unlike the signing
     * methods, neither argument is checked for null here.
     */
    public void getContent(InputStream source, OutputStream destination) throws IOException, PKIException {
        XAdESDocument document = new XAdESDocument(source, signProperties);
        document.writeContent(destination);
    }

    /**
     * Writes the content of one element, selected by fileURI and elementId, both passed unchanged
     * to the document.
     */
    public void getContent(InputStream source, String fileURI, String elementId, OutputStream destination) throws IOException, PKIException {
        XAdESDocument document = new XAdESDocument(source, signProperties);
        document.writeElementContent(fileURI, elementId, destination);
    }

    /**
     * The original data is passed as one stream-backed source, and the document's checkData
     * decides whether it matches.
     */
    public void checkDataAndSignature(InputStream source, InputStream originalData) throws IOException, PKIException {
        XAdESDocument document = new XAdESDocument(source, signProperties);
        // The original data is wrapped with an empty reference name, and the array holds exactly
        // one source.
        ReferenceDataSource[] dataSource = new ReferenceDataSource[] { new InputStreamReferenceDataSource(originalData, "") };
        document.checkData(dataSource);
    }

    /**
     * Parses the document with the current signProperties and returns the list it collects.
     */
    public List<byte[]> getOCSPValues(InputStream source) throws IOException, PKIException {

        List<byte[]> ocspValues = null;

        XAdESDocument document = new XAdESDocument(source, signProperties);

        // The null initial value is always overwritten by the document's result before the return.
        ocspValues = document.getOCSPValues();

        return ocspValues;
    }

    /**
     * The given object is stored, not copied. Later changes made through it affect this instance.
     * Null is refused, so the field is never null.
     */
    public void setSignProperties(SignProperties signProperties) {
        if (null == signProperties) {
            throw new IllegalArgumentException("Parameter signProperties is null");
        }
        this.signProperties = signProperties;
    }

    /**
     * Returns the live object, so changes made to it apply to later signing and to documents
     * parsed by the inspection methods.
     */
    public SignProperties getSignProperties() {
        return signProperties;
    }

    /**
     * Same rule as setSignProperties. The stored object is read by every verifier created
     * afterwards.
     */
    public void setVerifyProperties(VerifyProperties verifyProperties) {
        if (null == verifyProperties) {
            throw new IllegalArgumentException("Parameter verifyProperties is null");
        }
        this.verifyProperties = verifyProperties;
    }

    /**
     * Returns the live object, and every verifier created afterwards reads it through this getter.
     */
    public VerifyProperties getVerifyProperties() {
        return verifyProperties;
    }
}
