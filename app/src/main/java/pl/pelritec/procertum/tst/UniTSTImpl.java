/*
 * Obtains and checks time-stamp tokens. Callers supply data, a stream or a ready hash.
 * createTimeStampReq wraps the hash with a nonce and an optional policy, and the request goes over
 * HTTP to the TSA address. checkTimeStampResponse then checks the status, nonce and token before
 * the token or the whole response is returned. The authenticated variants first wrap the request
 * in a CMS SignedData, signed with the caller's certificate and key. The verify methods decode a
 * token and hand it to checkTSTResponse, which compares the imprint and checks the TSA
 * certificate's validity, usage, signature, store presence and path. The TSA address and policy
 * OID are instance state shared by all requests.
 */
package pl.pelritec.procertum.tst;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.tsp.MessageImprint;
import iaik.tsp.PKIFailureInfo;
import iaik.tsp.PKIFreeText;
import iaik.tsp.PKIStatus;
import iaik.tsp.PKIStatusInfo;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.transport.HttpTransport;

class UniTSTImpl implements UniTST {

    private static final Logger log = LoggerFactory.getLogger(UniTSTImpl.class);

    /**
     * Content type sent with the signed CMS request in getTimeStampResponseFromHashAuth; the
     * unsigned path uses TspHttpClient and does not use this constant.
     */
    private static final String TIMESTAMP_QUERY_TYPE = "application/timestamp-query";

    private static final boolean ADD_CLIDE_INFO_ATTRIBUTE = false;

    /**
     * Stays null until setTSAURL is called or the first request reads it from configuration. Once
     * set, every later request reuses it, so changing the configuration property afterwards has no
     * effect on this instance.
     */
    private URL tsaURL = null;
    /**
     * When null, requests carry no policy and the TSA chooses one; set or cleared only through
     * setTSAPolicyID.
     */
    private ObjectID req_policy = null;

    /**
     * Hashes the whole stream with the algorithm named "SHA", which in the JCA is SHA-1 and gives
     * 20 bytes. createTimeStampReq later maps that length back to sha1 in the imprint.
     */
    public byte[] getTimeStamp(InputStream is) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException {

        // A null stream is rejected with an unchecked exception before any hashing or network
        // work, not with a UniTSTException.
        if (null == is) {
            throw new IllegalArgumentException("is is null");
        }
        byte[] hash;

        try {
            hash = Digest.digest(is, "SHA");
        } catch (NoSuchAlgorithmException e) {
            log.error("Błąd podczas pobierania znacznika czasu", e);
            throw e;
        }

        return getTimeStampFromHash(hash);
    }

	public byte[] getTimeStamp(byte[] data) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException {
		
		if(null == data) {
			throw new IllegalArgumentException("data is null");
		}
		
		byte[] hashed_message = null;
		
		try {
			// The digest algorithm comes from configuration and defaults to "SHA1". Its output
			// length must be 16, 20, 32 or 64 bytes, or checkHash rejects the hash after it has
			// already been computed.
			String algName = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA1");
			AlgorithmID alg = AlgorithmID.getAlgorithmID(algName);
			// If the configured name yields no algorithm, this falls back to SHA-1 rather than
			// failing, so a misspelt property silently produces 20-byte hashes.
			if(alg == null) {
				alg = AlgorithmID.sha1;
			}
			log.debug("Obliczanie skrótu " + alg.getName() + " z danych");
		    hashed_message = MessageImprint.calculateHash(data, alg);
		} catch(NoSuchAlgorithmException e) {
		    log.error("Błąd podczas pobierania znacznika czasu", e);
			throw e;
		}

	    // The imprint algorithm is not passed on. createTimeStampReq infers it again from the hash
	    // length, so a 32-byte digest is always labelled sha256.
	    return getTimeStampFromHash(hashed_message);
	}

    /**
     * Authenticated variant of the stream path. It hashes with "SHA" (20 bytes), wraps a missing
     * algorithm in a UniTSTException, and returns only the token taken from a signed-request
     * exchange.
     */
    public byte[] getTimeStampTokenAuth(InputStream is, X509Certificate certificate, PrivateKey key) throws IOException, PKIException {

        if (null == is) {
            throw new IllegalArgumentException("is is null");
        }

        byte[] hash;

        try {
            hash = Digest.digest(is, "SHA");
        } catch (NoSuchAlgorithmException e) {
            log.error("B\u0142\u0105d podczas pobierania znacznika czasu", e);
            throw new UniTSTException(e);
        }

        return getTimeStampTokenFromHashAuth(hash, certificate, key);
    }

    /**
     * Returns the whole encoded TimeStampResp, not just the token. The request is built, signed
     * with the caller's key, posted with HttpTransport and decoded here. Because
     * checkTimeStampResponse throws on any status other than granted or granted-with-mods, only
     * accepted, verified responses are returned.
     */
    public byte[] getTimeStampResponseFromHashAuth(byte[] hash, X509Certificate certificate, PrivateKey key) throws IOException, PKIException {

        checkHash(hash);

        // Lazy address setup. Only an exactly empty property value selects the built-in default
        // here, while getTimeStampFromHash treats any blank value as empty.
        if (null == tsaURL) {

            try {

                String url = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.tsaServerAddress");

                if (url.equals("")) {
                    url = "http://time.certum.pl";

                }
                // Cached in the field, so later calls of either request path skip configuration
                // and reuse this address.
                tsaURL = new URL(url);
            } catch (MalformedURLException e) {
                log.error("Błąd podczas ustawiania adresu serwera znacznika czasu", e);
                throw e;
            }
        }

        TimeStampReq request = null;
        byte[] signedRequest = null;

        try {
            // The unsigned request object is kept, because its nonce is compared with the
            // response's nonce after the signed copy has been sent.
            request = this.createTimeStampReq(hash);

        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas generowania \u017c\u0105dania TimeStampReq", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
        }

        try {

            // The encapsulated content of the posted CMS is the DER encoding of request. Any
            // signing or encoding failure is reported as a request-creation error.
            signedRequest = signTimeStampReq(request, certificate, key);

        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas podpisywania \u017c\u0105dania TimeStampReq", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
        }

        // The signed CMS bytes are posted as the body and the raw response body comes back. Unlike
        // sendRequest, there is no separate HTTP error branch here, so the body must decode as a
        // TimeStampResp.
        byte[] responseBytes = HttpTransport.doPOST(signedRequest, this.tsaURL, TIMESTAMP_QUERY_TYPE);

        TimeStampResp response = null;
        try {
            response = new TimeStampResp(responseBytes);
        } catch (CodingException e) {
            log.error("B\u0142\u0105d podczas dekodowania obiektu TimeStampResp", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
        }

        // Passing request supplies the nonce to compare, and passing hash makes the token's
        // imprint be checked byte by byte against it.
        checkTimeStampResponse(request, hash, response);

        return response.getEncoded();
    }

    /**
     * Signs an already encoded TimeStampReq without contacting any server, for callers that build
     * or send requests themselves. A decoding failure carries no error code, while a signing
     * failure is reported as a request-creation error.
     */
    public byte[] signTimeStampRequest(byte[] timeStampReq, X509Certificate certificate, PrivateKey key) throws IOException, UniTSTException {
        TimeStampReq request = null;
        byte[] signedRequest = null;

        try {
            request = new TimeStampReq(timeStampReq);
        } catch (CodingException e) {
            log.error("B\u0142\u0105d podczas dekodowania obiektu TimeStampReq", e);
            throw new UniTSTException(e);
        }

        try {
            signedRequest = signTimeStampReq(request, certificate, key);
        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas podpisywania \u017c\u0105dania TimeStampReq", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
        }
        return signedRequest;
    }

    /**
     * Encapsulates the encoded request inside the SignedData (IMPLICIT mode) and includes the
     * signer's certificate. It adds one SignerInfo, identified by issuer and serial number, using
     * SHA-1 and the given key, with signed content-type and signing-time attributes. The result is
     * written as a DER ContentInfo. The key must belong to the certificate for the signature to
     * verify against the included certificate.
     */
    private byte[] signTimeStampReq(TimeStampReq request, X509Certificate certificate, PrivateKey key) throws CertificateEncodingException, CertificateException, NoSuchAlgorithmException, CMSException, IOException, CodingException {
        SignedData signedData = new SignedData(request.getEncoded(), SignedData.IMPLICIT);
        signedData.setCertificates(new iaik.x509.X509Certificate[]{new iaik.x509.X509Certificate(certificate.getEncoded())});

        // The caller's certificate is re-encoded into the CMS library's certificate type, both for
        // the certificate list and for the signer identifier.
        SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(new iaik.x509.X509Certificate(certificate.getEncoded())), AlgorithmID.sha1, key);

        // The content-type attribute declares plain data, which is the encoded TimeStampReq placed
        // in the SignedData above.
        CMSContentType contentType = new CMSContentType(ObjectID.cms_data);
        Attribute conntentTypeAttr = new Attribute(contentType);
        signerInfo.addSignedAttribute(conntentTypeAttr);

        try {
            // A coding failure is turned into a CMSException with the original as its cause, so
            // callers only see the CMS exception type, and they wrap that again.
            signerInfo.addSignedAttribute(new Attribute(new SigningTime()));
        } catch (CodingException e) {
            CMSException ce = new CMSException("Error coding SigningTime attribute");
            ce.initCause(e);
            throw ce;
        }
        // Attributes must be added before the SignerInfo is attached, because the signature over
        // the signed attributes is made when the SignedData is encoded.
        signedData.addSignerInfo(signerInfo);

        ContentInfoStream contentInfo = new ContentInfoStream(signedData);
        ByteArrayOutputStream outputStream = new org.apache.commons.io.output.ByteArrayOutputStream();
        contentInfo.writeTo(outputStream);

        return outputStream.toByteArray();
    }

    private boolean isCertumTsaAddress(String url) {
        if (url.contains(".clide.")) {
            return true;
        }

        return false;
    }

    /**
     * Reuses the authenticated response path, which has already checked status, nonce and token.
     * It then decodes the returned bytes a second time to pull out the token. Any failure in that
     * second decode is reported as a token-decoding error.
     */
    public byte[] getTimeStampTokenFromHashAuth(byte[] hash, X509Certificate certificate, PrivateKey key) throws IOException, PKIException {

        byte[] timeStampReponseBytes = getTimeStampResponseFromHashAuth(hash, certificate, key);

        byte[] tstBytes = null;

        try {
            //Wyciągnij z odpowiedzi token
            tstBytes = new TimeStampResp(timeStampReponseBytes).getTimeStampToken().getEncoded();
        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas dekodowania TimeStampResponse/TimeStampToken", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN, "B\u0142\u0105d podczas dekodowania obiektu TimeStampToken");
        }

        return tstBytes;
    }

    /**
     * Unsigned request path that returns only the encoded token. It goes through sendRequest and
     * TspHttpClient rather than HttpTransport, and the hash length is checked before the address
     * is resolved or anything is sent.
     */
    public byte[] getTimeStampFromHash(byte[] hash) throws UniTSTException, PKIException, IOException {

        checkHash(hash);

        if (null == tsaURL) {

            try {
                String url = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
                
                // Null, empty or whitespace-only configuration values all select the built-in
                // default address.
                if (StringUtils.isBlank(url)) {
                    url = "http://time.certum.pl";

                }
                tsaURL = new URL(url);
            } catch (MalformedURLException e) {
                log.error("Błąd podczas ustawiania adresu serwera znacznika czasu", e);
                throw e;
            }
        }

        TimeStampReq request;
        TimeStampResp response = null;
        try {
            // checkHash has already accepted the length, so this catch only maps failures in
            // building the request to the request-creation error code.
            request = this.createTimeStampReq(hash);
        } catch (PKIException e) {
            log.error("Błąd podczas generowania żądania TimeStampReq", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
        }

        try {
            response = this.sendRequest(request, tsaURL);
        } catch (MalformedURLException e) {
            log.error("Błąd podczas wysyłania żądania do serwera znacznika czasu", e);
            throw e;
        } catch (SocketException e) {
            log.error("Błąd podczas wysyłania żądania do serwera znacznika czasu", e);
            // A new SocketException is thrown whose message names the server address. The original
            // exception is only logged and is not attached as a cause.
            throw new SocketException("Błąd podczas połączenia z serwerem: " + this.tsaURL + ".\n" + e.getMessage());
        } catch (IOException e) {
            log.error("Błąd podczas wysyłania żądania do serwera znacznika czasu", e);
            throw e;
        } catch (CodingException e) {
            log.error("Błąd podczas dekodowania obiektu TimeStampResp", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
        }

        // Throws for rejected responses, nonce mismatches and failed token checks, so the
        // extraction below only runs on a verified token.
        checkTimeStampResponse(request, hash, response);

        byte[] tstBytes = null;

        try {
            //Wyciągnij z odpowiedzi token
            tstBytes = response.getTimeStampToken().getEncoded();
        } catch (CMSException e) {
            log.error("Błąd podczas dekodowania TimeStampToken", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN, "Błąd podczas dekodowania obiektu TimeStampToken");
        }

        return tstBytes;
    }

    /**
     * Accepts only statuses 0 and 1. On those it checks that the token's nonce matches the
     * request, then runs checkTSTResponse. Every exception from that check, including a specific
     * UniTSTException such as hash-not-equal, is wrapped as a general verify error with the
     * original as cause. Any other status becomes a UniTSTException whose code depends on the
     * failure information.
     */
    private void checkTimeStampResponse(TimeStampReq request, byte[] hash, TimeStampResp response) throws PKIException, IOException {
        PKIStatusInfo statusInfo = response.getPKIStatusInfo();

        // status 0 = granted, 1 = grantedWithMods
        if (statusInfo.getPKIStatus().getStatus() == 0 || statusInfo.getPKIStatus().getStatus() == 1) {

            // createTimeStampReq always sets a nonce, so for requests built in this class the
            // comparison always runs. A token without a nonce makes equals receive null and return
            // false, which counts as a mismatch.
            if (request.getNonce() != null) {

                if (false == request.getNonce().equals(response.getTimeStampToken().getTSTInfo().getNonce())) {
                    log.error("Wartość pola nonce różni się między żądaniem a odpowiedzią");
                    throw new UniTSTException(PKIErrorCode.UNI_TST_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
                }
            }

            TimeStampToken tst = response.getTimeStampToken();
            try {
                checkTSTResponse(tst, hash);
                return;
            } catch (Exception e) {
                log.error("Błąd podczas weryfikacji znacznika czasu", e);
                throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, e.getMessage());
            }

        } else {
            // Rejection path. The PKIStatus is logged, and its text description and the free text
            // are prepared for the exception.
            log.error("Błąd podczas pobierania znacznika czasu: " + statusInfo.getPKIStatus());
            String statusString = getPKIStatusString(statusInfo.getPKIStatus());
            String pkiFreeTextString = getPKIFreeTextString(statusInfo.getPKIFreeText());
            PKIFailureInfo failureInfo = statusInfo.getPKIFailureInfo();
            if (failureInfo != null) {
                // The failure info is read as a bit string, where each character is one bit
                // position counted from the left. Only a string with a single 1 at one of the
                // listed positions selects a specific code. For example "001" selects bad request,
                // while a string with two bits set, or a known bit with extra trailing zeros,
                // falls to the unknown-value code.
                String failureInfoString = failureInfo.getFailureInfo();
                // The free text is trimmed only for this log line. The exception messages below
                // join the untrimmed free text, with each entry ending in the line separator,
                // directly to the raw bit string.
                log.error("Błąd podczas pobierania znacznika czasu, pkiFreeText={}, failureInfo={}", StringUtils.trim(pkiFreeTextString), failureInfoString);
                if (failureInfoString.equals("1")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_ALG, pkiFreeTextString + failureInfoString);
                } else if (failureInfoString.equals("001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_REQUEST, pkiFreeTextString + failureInfoString);
                } else if (failureInfoString.equals("000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_DATA_FORMAT, pkiFreeTextString + failureInfoString);
                } else if (failureInfoString.equals("000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_TIME_NOT_AVAILABLE, pkiFreeTextString + failureInfoString);
                } else if (failureInfoString.equals("0000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_POLICY, pkiFreeTextString + failureInfoString);
                } else if (failureInfoString.equals("00000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_EXTENSION, pkiFreeTextString + failureInfoString);
                } else if (failureInfoString.equals("000000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_ADD_INFO_NOT_AVAILABLE, pkiFreeTextString + failureInfoString);
                } else if (failureInfoString.equals("00000000000000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_SYSTEM_FAILURE, pkiFreeTextString + failureInfoString);
                } else {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNKNOWN_PKI_FAILURE_INFO_VALUE, pkiFreeTextString + failureInfoString);
                }

            } else {
                // Without failure info, the exception carries the status description from
                // getPKIStatusString and the free text as separate arguments.
                throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_NOT_GRANTED, statusString, pkiFreeTextString);
            }
        }
    }

    /**
     * Turns a PKIStatus value from 0 to 5 into descriptive English text. Any other value leaves
     * the initial empty string. It is only used when a rejected response has no failure info.
     */
    private String getPKIStatusString(PKIStatus status) {
        String statusString = "";
        switch (status.getStatus()) {
            case 0:
                statusString = "granted, when the PKIStatus contains the value zero a Time Stamp Token, as requested, is present";
                break;
            case 1:
                statusString = "granted with mods, when the PKIStatus contains the value one a Time Stamp Token, with modifications, is present";
                break;
            case 2:
                statusString = "rejection";
                break;
            case 3:
                statusString = "waiting";
                break;
            case 4:
                statusString = "revocationWarning, this message contains a warning that a revocation is imminent";
                break;
            case 5:
                statusString = "revocationNotification, notification that a revocation has occurred";
                break;
        }
        return statusString;
    }

    /**
     * Passing a null hash skips the imprint comparison and only the certificate and signature are
     * checked. The TSA certificate is taken from the token, or else looked up in the certificate
     * stores by the issuer and serial number in the token's ESSCertID. It must then be valid now,
     * allowed for time stamping, have produced the token's signature, be present in the stores,
     * and have a certification path without unsupported critical extensions. A token whose
     * certificate cannot be found at all is rejected as unsupported.
     */
    private void checkTSTResponse(TimeStampToken tst, byte[] hash) throws UniTSTException, PKIException, KeyStoreException, NoSuchAlgorithmException, IOException, CodingException, InvalidKeyException, NoSuchProviderException, CertificateException {

        // sprawdź czy podpis znacznika obejmuje przekazany do weryfikacji hasz
        if (hash != null) {
            log.debug("Sprawdzanie czy znacznik podpisał przekazane do weryfikacji dane");
            // Only the hash bytes are compared, not the algorithm. For example, a 20-byte SHA-1
            // hash never equals a 32-byte imprint, so this check fails.
            byte[] hashFromTSTInfo = tst.getTSTInfo().getMessageImprint().getHashedMessage();

            if (false == Arrays.equals(hash, hashFromTSTInfo)) {
                throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS);
            }

        }

        // pobierz z odpowiedzi certyfikat podpisujący znacznik czasu
        X509Certificate tsaCert = UniTSTUtils.getSigningCertificate(tst);

        if (null == tsaCert) {

            log.debug("Znacznik czasu nie zawiera certyfikatu podpisującego");

            ESSCertID certID = tst.getCertID();
            ESSIssuerSerial issuerSerial = null;

            log.debug("Próba pobrania ze znacznika czasu informacji o certyfikacie");

            // The assignment inside the condition stores the issuer-serial for use below. A token
            // without a certID or an issuer-serial leaves tsaCert null.
            if (null != certID && null != (issuerSerial = certID.getIssuerSerial())) {
                BigInteger serialNumber = issuerSerial.getSerialNumber();
                X500Principal certificateIssuerName = null;

                GeneralNames issuer = issuerSerial.getIssuer();
                Enumeration<GeneralName> generalNames = null;

                if (null != issuer && null != (generalNames = issuer.getNames())) {
                    // Every issuer name is scanned, and the last directory name wins. Other name
                    // types are ignored, so an issuer with no directory name leaves
                    // certificateIssuerName null.
                    while (generalNames.hasMoreElements()) {
                        GeneralName generalName = generalNames.nextElement();
                        if (generalName.getType() == GeneralName.directoryName) {
                            // The name is converted through its string form into an X500Principal,
                            // which is the form the store manager's lookup takes.
                            certificateIssuerName = new X500Principal(((Name) generalName.getName()).toString());
                        }
                    }

                    // Both the serial number and the issuer name are needed for a store lookup. If
                    // either is missing, tsaCert stays null and the method ends with the
                    // unsupported-feature error.
                    if (null != serialNumber && null != certificateIssuerName) {
                        //Znacznik czasu zawiera kompletne pole issuer serial
                        log.debug("Znacznik czasu zawiera kompletne pole IssuerSerial");

                        UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();

                        log.debug("Szukanie certyfikatu w magazynach certyfikatów");

                        tsaCert = csm.getCertificate(certificateIssuerName, serialNumber);

                        if (null == tsaCert) {
                            log.debug("Certyfikat nie został znaleziony");
                        } else {
                            log.debug("Certyfikat został znaleziony");
                        }
                    }
                } else {
                    log.debug("Znacznik czasu nie zawiera pola Issuer lub pole Issuer nie zawiera wymaganych informacji o wystawcy certyfikatu");
                }
            } else {
                log.debug("Znacznik czasu nie zawiera pola IssuerSerial");
            }
        }

        // sprawdź poprawność podpisu i cyklu życia certyfikatu TSA
        if (tsaCert != null) {

            try {
                // The no-argument checkValidity tests against the current system time, not the
                // token's generation time. A token whose TSA certificate has since expired
                // therefore fails here.
                tsaCert.checkValidity();
            } catch(CertificateNotYetValidException e) {
                String certSubjAndSerial = CertificateInfoUtil.
                        getSubjectAndSerialNumberString(tsaCert);

                if (log.isDebugEnabled())
                    log.debug("Certyfikat serwera TSA nie jest jeszcze ważny (cert: " + certSubjAndSerial + ")");

                throw new PKIException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, certSubjAndSerial);
            } catch(CertificateExpiredException e) {
                String certSubjAndSerial = CertificateInfoUtil.
                        getSubjectAndSerialNumberString(tsaCert);

                if (log.isDebugEnabled())
                    log.debug("Certyfikat serwera TSA jest przeterminowany (cert: " + certSubjAndSerial + ")");

                throw new PKIException(PKIErrorCode.CERTIFICATE_EXPIRED, certSubjAndSerial);
            }

            // One store manager serves both the store-presence check and the certification-path
            // build below.
            UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();

            // sprawdź usage certyfikatu TSA
            if (false == CertificateUsage.isForTimeStamping(CertificateUtils.convert(tsaCert))) {
                throw new UniTSTException(PKIErrorCode.UNI_TST_WRONG_RESPONSE_SIGNER_CERTIFICATE_KEY_USAGE);
            }

            //  sprawdz podpis znacznika
            try{
                // Only TspVerificationException is mapped here, to a verify error carrying its
                // message. Other exceptions from the verification propagate to the caller's own
                // handlers.
                tst.verifyTimeStampToken(tsaCert);
            } catch(TspVerificationException e) {
                throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, e.getMessage());
            }

            boolean certFoundInKeyStores = false;

            // A correctly signed token is still rejected unless its signing certificate is already
            // in the certificate stores. The certificate is logged in Base64 at debug level to
            // help identify which one was missing.
            certFoundInKeyStores = csm.findCertificate(tsaCert);

            // sprawdź czy certyfikat odpowiedzi TST znajduje się w magazynach certyfikatów            
            if (false == certFoundInKeyStores) {
                log.error("Nie znaleziono certyfikatu podpisującego odpowiedź TST w magazynie");
                log.debug("Certyfikat TSA:\n{}", pl.pelritec.procertum.util.Base64.encode(tsaCert.getEncoded()));
                throw new UniTSTException(PKIErrorCode.UNI_TST_RESPONSE_SIGNER_NOT_FOUND_IN_KEYSTORE, CertificateInfoUtil.getSubjectAndSerialNumberString(tsaCert));
            }

            // zbuduj i dokonaj podstawowej walidacji pełnej ścieżki certyfikacji dla certyfikatu podpisującego   

            CertificationPath tstCertPath = csm.getCertificationPath(tsaCert);

            try {
                    CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(tstCertPath.getPath());
            } catch (PKIException e) {
                log.info("Błąd podczas sprawdzania nieobsługiwanych rozszerzeń krytycznych certyfikatów ze ścieżki certyfikacji TSA ", e);
                throw e;
            } catch (CertificateException e) {
                log.info("Błąd podczas sprawdzania nieobsługiwanych rozszerzeń krytycznych certyfikatów ze ścieżki certyfikacji TSA ", e);
                throw e;
            }

            log.info("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu podpisującego TST: " + CertificateInfoUtil.getSubjectAndSerialNumberString(tsaCert));
        } else {
            // certyfikat TSA nie znaleziony
           throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "Odpowiedzi TSA bez certyfikatu TSA nie są obsługiwane");
        }
    }

    /**
     * Weryfikuje izolowaną odpowiedź TSA.
     *
     * @param tsaToken
     *            token TSA
     * @param is
     *            dane do weryfikacji
     * @throws pl.pelritec.procertum.exception.PKIException
     * @throws IOException
     * @throws UniTSTException
     */
    public void verifyTimeStamp(byte[] tsaToken, InputStream is) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException {

        if (null == tsaToken) {
            throw new IllegalArgumentException("tsaToken is null");
        }
        if (null == is) {
            throw new IllegalArgumentException("is is null");
        }

        TimeStampToken tst = null;

        try {
            tst = new TimeStampToken(tsaToken);
        } catch (Exception e) {
            // struktura niezgodna z RFC3161 ale daj szanse...
            try {
                ASN1 asn1 = new ASN1(tsaToken);
                ASN1Object obj = asn1.toASN1Object();
                tst = new TimeStampToken(obj.getComponentAt(1));
            } catch (Exception e1) {
                // The logged exception is the first decoding failure, not the one from the
                // fallback attempt.
                log.error("Błąd podczas dekodowania obiektu TimeStampToken", e);
                throw new UniTSTException(PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
            }
        }

        // policz skrót z danych (is) którego algorytm zawarty jest w znaczniku czasu

        byte[] hash = null;

        if (is != null) {
            hash = Digest.digest(is, tst.getTSTInfo().getMessageImprint().getHashAlgorithm());
        }

        this.verifyTimeStampHash(tsaToken, hash);
    }

    /**
     * Weryfikuje izolowaną odpowiedź TSA.
     *
     * @param tsaToken
     *            token TSA
     * @throws pl.pelritec.procertum.exception.PKIException
     * @throws IOException
     * @throws UniTSTException
     */
    public void verifyTimeStamp(byte[] tsaToken) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException {

        if (null == tsaToken) {
            throw new IllegalArgumentException("tsaToken is null");
        }

        this.verifyTimeStampHash(tsaToken, null);
    }

    /**
     * Weryfikuje izolowaną odpowiedź TSA.
     *
     * @param tsaToken
     *            token TSA
     * @param data
     *            dane do weryfikacji
     * @throws IOException
     * @throws UniTSTException
     * @throws PKIException
     */
    public void verifyTimeStamp(byte[] tsaToken, byte[] data) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException {
    
        if (null == tsaToken) {
            throw new IllegalArgumentException("tsaToken is null");
        }
        if (null == data) {
            throw new IllegalArgumentException("data is null");
        }
        this.verifyTimeStamp(tsaToken, new ByteArrayInputStream(data));
    }

    /**
     * Weryfikuje izolowaną odpowiedź TSA.
     *
     * @param tsaToken
     *            token TSA
     * @param hash
     *            hash do weryfikacji
     * @throws UniTSTException
     *             gdy token nie jest TST lub podpis nie został zweryfikowany
     */
    public void verifyTimeStampHash(byte[] tsaToken, byte[] hash) throws UniTSTException, PKIException, IOException {

        if (null == tsaToken) {
            throw new IllegalArgumentException("tsaToken is null");
        }

        TimeStampToken tst = null;

        try {
            tst = new TimeStampToken(tsaToken);
        } catch (Exception e) {
            // struktura niezgodna z RFC3161 ale daj szanse...
            try {
                ASN1 asn1 = new ASN1(tsaToken);
                ASN1Object obj = asn1.toASN1Object();
                tst = new TimeStampToken(obj.getComponentAt(1));
            } catch (Exception e1) {
                log.error("Błąd podczas dekodowania obiektu TimeStampToken", e);
                throw new UniTSTException(PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
            }
        }

        try {
            this.checkTSTResponse(tst, hash);
            return;
        } catch (KeyStoreException e) {
            log.error("Błąd podczas weryfikacji znacznika czasu", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
        } catch (NoSuchAlgorithmException e) {
            log.error("Błąd podczas weryfikacji znacznika czasu", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
        } catch (CertificateEncodingException e) {
            log.error("Błąd podczas weryfikacji znacznika czasu", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
        } catch (CodingException e) {
            log.error("Błąd podczas weryfikacji znacznika czasu", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
        } catch (InvalidKeyException e) {
            log.error("Błąd podczas weryfikacji znacznika czasu", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
        } catch (NoSuchProviderException e) {
            log.error("Błąd podczas weryfikacji znacznika czasu", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
        } catch (CertificateException e) {
            log.error("Błąd podczas weryfikacji znacznika czasu", e);
            throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
        }

    }

    public void setTSAURL(String url) throws MalformedURLException, PKIException {

        URL newURL = new URL(url);
        if (false == newURL.getProtocol().equalsIgnoreCase("http")) {
            throw new PKIException(PKIErrorCode.UNSUPPORTED_PROTOCOL, newURL.getProtocol());
        }

        if (newURL.getHost().equals("")) {
            throw new MalformedURLException("empty host");
        }
        tsaURL = newURL;
        log.info("Ustawienie adresu serwera znacznika czasu na '" + tsaURL.toString() + "'");

    }

    /**
     * Returns an empty string until an address is set or a first request has loaded one from
     * configuration, even if configuration defines one.
     */
    public String getTSAURL() {
        if (tsaURL != null) {
            return tsaURL.toString();
        } else {
            return "";
        }
    }

    public String getTSAPolicyID() {
        if (req_policy != null) {
            return req_policy.getID();
        } else {
            return "";
        }
    }

    /**
     * Null or empty clears the policy. Any other value must pass the application's OID syntax
     * check before it is stored. The change only affects requests created afterwards.
     */
    public void setTSAPolicyID(String policyID) throws PKIException {
        if (null == policyID || policyID.equals("")) {
            req_policy = null;
        } else {
            if (false == pl.pelritec.procertum.ObjectID.isOID(policyID)) {
                throw new PKIException(PKIErrorCode.MALFORMED_OID, policyID);
            }
            req_policy = new ObjectID(policyID);
        }
    }

    /**
     * The imprint algorithm is inferred from the hash length: 16 bytes for md5, 20 for sha1, 32
     * for sha256 and 64 for sha512. Any other length, such as a 48-byte digest, gives
     * INVALID_HASH_VALUE. Each request gets a fresh nonce, asks for the TSA certificate and
     * carries the configured policy if one is set.
     */
    private TimeStampReq createTimeStampReq(byte[] hash) throws PKIException {
        log.debug("Tworzenie obiektu TimeStampReq");

        /* Algorytm używany przy haszowaniu */
        AlgorithmID algID = null;

        /* Ustaw ID algorytmu na bazie długości hasza */
        if (hash.length == 16) {
            algID = AlgorithmID.md5;
        } else if (hash.length == 20) {
            algID = AlgorithmID.sha1;
        } else if (hash.length == 32) {
            algID = AlgorithmID.sha256;
        } else if (hash.length == 64) {
            algID = AlgorithmID.sha512;
        } else {
            throw new PKIException(PKIErrorCode.INVALID_HASH_VALUE);
        }

        /* Żądanie znacznika czasu */
        TimeStampReq request = new TimeStampReq();

        /* Skrót wiadomości objętej znacznikiem */
        MessageImprint imprint = new MessageImprint(algID, hash);

        // Ustaw parametry żądania
        request.setMessageImprint(imprint);
        // Asking for the certificate lets checkTSTResponse find the signing certificate inside the
        // token. Without it, verification depends on the store lookup by issuer and serial.
        request.setCertReq(true);
        // A fresh 64-bit non-negative random nonce, in the range 0 to 2^64-1, is created for each
        // request. checkTimeStampResponse requires the token to return exactly this value.
        request.setNonce(new BigInteger(64, new SecureRandom()));
        if (req_policy != null) {
            request.setTSAPolicyID(req_policy);
        }

        return request;
    }

    /**
     * Accepts the same four lengths as createTimeStampReq, so bad hashes fail before any
     * configuration or network access. The two lists must stay in step. A null hash gives an
     * unchecked exception, not a PKIException.
     */
    private void checkHash(byte[] hash) throws PKIException {
        if (null == hash) {
            throw new IllegalArgumentException("hash is null");
        }

        boolean validHash = hash.length == 16 || hash.length == 20 || hash.length == 32 || hash.length == 64;

        if (!validHash) {
            throw new PKIException(PKIErrorCode.INVALID_HASH_VALUE);
        }
    }

    /**
     * Joins every free-text entry and ends each one with the platform line separator. For example,
     * entries "a" and "b" give "a\nb\n" on Unix, while a null argument gives an empty string.
     */
    private String getPKIFreeTextString(PKIFreeText statusString) {
        if (null == statusString) {
            return "";
        }

        StringBuffer pkiFreeTextStringBuffer = new StringBuffer();

        for (int i = 0; i < statusString.getSize(); i++) {
            pkiFreeTextStringBuffer.append(statusString.getStringAt(i));
            pkiFreeTextStringBuffer.append(System.getProperty("line.separator"));
        }

        return pkiFreeTextStringBuffer.toString();
    }

    /**
     * Sends the unsigned request through TspHttpClient and returns the decoded response. When the
     * client reports an HTTP error, its error message is decoded as a TimeStampResp instead. A
     * CodingException from that decode reaches getTimeStampFromHash, which reports it as a
     * response-decoding error.
     */
    private TimeStampResp sendRequest(TimeStampReq request, URL url) throws MalformedURLException, CodingException, IOException {

        if (log.isDebugEnabled()) {
            log.debug("Wysy\u0142anie \u017c\u0105dania pod adres: " + url.toString());
        }

        TspHttpClient tspHttpClient = new TspHttpClient(url);
        TspHttpResponse tspHttpResponse = tspHttpClient.sendRequest(request);

        TimeStampResp response;
        if (tspHttpResponse.isErrorResponse()) {
            log.error("B\u0142\u0105d podczas pobierania znacznika czasu: (code=" + tspHttpResponse.getHttpCode() + ", errorMessage=" + tspHttpResponse.getErrorMsg());
            // ISO-8859-1 maps each character from 0 to 255 to exactly one byte, so the message
            // text becomes the bytes that are decoded.
            response = new TimeStampResp(tspHttpResponse.getErrorMsg().getBytes("ISO-8859-1"));
        } else {
            response = tspHttpResponse.getTimeStampResp();
        }

        // When the directory property is not blank, the encoded response is saved there. For
        // example, directory "tsr" at millisecond 12345 gives "tsr/12345_TimeStampResp.tsr". Any
        // failure while saving is only logged at debug level and never stops the response from
        // being returned.
        if (false == CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.downloadedTimeStampRespDir").trim().equals("")) {
            try {
                String tmpDir = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.downloadedTimeStampRespDir");
                String fileName = FilenameUtils.concat(tmpDir, System.currentTimeMillis() + "_TimeStampResp.tsr");

                FileUtils.writeByteArrayToFile(new File(fileName), response.getEncoded());
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("B\u0142\u0105d zapisu odpowiedzi TST do pliku na potrzeby logowania", e);
                }
            }
        }
        return response;
    }
}
