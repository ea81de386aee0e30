/*
 * Checks the arguments and receiver identifiers, then hands XML encryption and decryption to an
 * EncryptedDataBuilder and writes the result to a caller stream. Every encrypt method follows the
 * same order: null checks, then testIdentifiers, then building and encrypting, then save. The
 * binary encrypt variants may add a ReferenceDataSource from createDataSource, which sets where
 * the cipher data goes and what reference name it gets. Decrypt methods build the builder from the
 * encrypted stream and pass a base URI taken from the working directory or a given directory. Each
 * call makes its own builder, and the only shared state is the static logger.
 */
package pl.pelritec.procertum.xmlenc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.enc.EncryptedData;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.OutputStreamReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.internet.URIUtils;

/**
 * Implementacja instancji interfejsu {@link UniXMLEnc}.
 */
class UniXMLEncImpl implements UniXMLEnc {

    /**
     * Shared by all instances; in the shown code it is used only for debug messages in
     * createDataSource.
     */
    private static final Logger log = LoggerFactory.getLogger(UniXMLEncImpl.class);

    /**
     * Picks the data source type from which of the two arguments are present. With no stream, the
     * URI alone decides: no scheme gives a FileReferenceDataSource; a scheme
     * URLReferenceDataSource supports gives a URL source; an unsupported "file" scheme still gives
     * a file source; anything else gives null. With a stream, the stream always receives the data
     * and only the reference name varies. If both arguments are null the result is null, and the
     * caller passes that on to the builder unchanged.
     */
    private ReferenceDataSource createDataSource(URI dataFileURI,
                                                 OutputStream dataStream)
            throws IOException {
        ReferenceDataSource result;

        // Logs both forms because toASCIIString percent-encodes non-ASCII characters, so the two
        // strings differ for names like "zażółć.bin".
        if (null != dataFileURI) {
            log.debug("Rozpoczęcie tworzenia źródła danych dla URI: "
                    + dataFileURI.toString()
                    + " escaped: " + dataFileURI.toASCIIString());
        }
        else {
            log.debug("Rozpoczęcie tworzenia źródła danych bez podanej lokalizacji");
        }

        // Without a stream the data source must be located by the URI alone, so a missing URI ends
        // in a null result.
        if (null == dataStream) {
            log.debug("Nie podano strumienia na dane. Tworzymy źródło danych z lokalizacji");
            if (null != dataFileURI) {
                // java.net.URI gives a null scheme for relative or plain-path URIs such as
                // "out/cipher.bin", so these are treated as local file paths.
                if (null == dataFileURI.getScheme()) {
                    log.debug("URI lokalizuje plik w lokalnym systemie plików.");
                    // podane URI lokalizuje plik w lokalnym systemie plików
                    result = new FileReferenceDataSource
                            (new File(URIUtils.getFullPath(dataFileURI)),
                                    URIUtils.getRawFileName(dataFileURI));
                }
                else if (URLReferenceDataSource.supportsProtocol(dataFileURI)) {
                    // dostępny jest dostawca strumienia
                    log.debug("Źródło danych lokalizuje plik zdalny");
                    // The ASCII form is used for both the URL and the reference name, so non-ASCII
                    // characters reach the URL already percent-encoded.
                    result = new URLReferenceDataSource
                            (new URL(dataFileURI.toASCIIString()),
                                    dataFileURI.toASCIIString());
                }
                else {
                    // protokół podanego uri nie jest obsługiwany
                    log.debug("Protokół podanego URI (" + dataFileURI.getScheme()
                            + ") jest nie obsługiwany przez URLReferenceDataSource.");
                    // getScheme() cannot be null here because the first branch took that case; the
                    // comparison is exact and case-sensitive, so only the lowercase "file" takes
                    // this path.
                    if (dataFileURI.getScheme().equals("file")) {
                        log.debug("Protokuł URI to file (używamy FileReferenceDataSource)");
                        result = new FileReferenceDataSource
                                (new File(URIUtils.getFullPath(dataFileURI)),
                                        URIUtils.getRawFileName(dataFileURI));
                    }
                    else {
                        log.debug("Protokuł URI nie jest obsługiwany");
                        // A scheme that is neither supported nor "file" yields no data source, and
                        // no exception is thrown here.
                        result = null;
                    }
                }
            }
            else {
                log.debug("Nie określona lokalizacja");
                result = null;
            }
        }
        else {
            log.debug("Tworzymy źródło danych ze strumienia");
            String referenceURI;

            // Only a stream was given, so there is no location from which to derive a name.
            if (null == dataFileURI) {
                log.debug("Nie podana lokalizacja pliku");
                // Fixed reference name used whenever the cipher stream has no accompanying URI.
                referenceURI = "DetachedReference";

                result = new OutputStreamReferenceDataSource(dataStream, referenceURI);
            }
            else {
                log.debug("Podana lokalizacja pliku");
                if (URLReferenceDataSource.supportsProtocol(dataFileURI)) {
                    log.debug("Pole ReferenceURI źródła danych zawiera kompletne URI");
                    referenceURI = dataFileURI.toASCIIString();
                }
                else {
                    log.debug("Pole ReferenceURI źródła danych zawiera nazwę pliku");
                    referenceURI = URIUtils.getRawFileName(dataFileURI);
                }
                result = new OutputStreamReferenceDataSource(dataStream, referenceURI);
            }
        }
        return result;
    }

    /**
     * Enforces the allowed mixes of receiver identifiers. Certificates and public keys may appear
     * together in any number, while one other Key, taken as symmetric, must be the only entry.
     * Certificates must also allow key encipherment. Private keys and any other object types are
     * rejected. For [certificate, secretKey], the certificate passes and the secret key then fails
     * the size check, since the list has two entries.
     */
    private void testIdentifiers(List<? extends Object> identifiers)
            throws UniXMLEncException, PKIException {
        int symmetricKeys = 0;

        // An empty list is a caller error and is reported as IllegalArgumentException, not as a
        // PKI error.
        if (0 == identifiers.size()) {
            throw new IllegalArgumentException
                    ("Encrypted data receiver identifier list is empty.");
        }

        for (Object identifier : identifiers) {
            if (identifier instanceof X509Certificate) {
                if (symmetricKeys > 0) {
                    throw new IllegalArgumentException
                            ("Can not combine public key and certificate with symmetric key.");
                }
                // Failures while reading the key usage are wrapped as PKIException with
                // EXTERNAL_EXCEPTION. A certificate without key encipherment raises
                // UniXMLEncException, whose message names the certificate's subject and serial
                // number.
                try {
                    if (!CertificateUsage.isForKeyEncipherment
                            ((X509Certificate) identifier)) {
                        throw new UniXMLEncException
                                (PKIErrorCode.CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT,
                                        CertificateInfoUtil.getSubjectAndSerialNumberString
                                                ((X509Certificate) identifier));
                    }
                }
                catch (CertificateException e) {
                    throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
                }
            }
            else if (identifier instanceof PublicKey) {
                if (symmetricKeys > 0) {
                    throw new IllegalArgumentException
                            ("Can not combine public key and certificate with symmetric key.");
                }
            }
            else if (identifier instanceof PrivateKey) {
                throw new IllegalArgumentException
                        ("Illegal type of encrypted data receiver identifier:"
                                + identifier.getClass().getName());
            }
            else if (identifier instanceof Key) {
                if (symmetricKeys > 0) {
                    throw new IllegalArgumentException
                            ("Can not specify more than one symmetric key.");
                }
                // A symmetric key is rejected here whenever the list holds anything else, whatever
                // the order of the entries.
                if (identifiers.size() > 1) {
                    throw new IllegalArgumentException
                            ("Can not combine public key and certificate with symmetric key.");
                }
                symmetricKeys++;
            }
            else {
                throw new IllegalArgumentException
                        ("Illegal type of encrypted data receiver identifier:"
                                + identifier.getClass().getName());
            }
        }
    }

    /**
     * Encrypts binary data with no data source, so the builder gets null for the cipher location
     * and only the saved document is written to destination.
     */
    @Override
    public void encryptBinary(InputStream dataToEncrypt,
                              List<? extends Object> identifiers,
                              OutputStream destination)
            throws IOException, PKIException {
        // Each argument is checked before anything is read, so a null fails at once without
        // touching the input stream.
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException
                    ("Parameter dataToEncrypt is null");
        }
        if (null == identifiers) {
            throw new IllegalArgumentException
                    ("Parameter identifiers is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        // Identifiers are checked before the builder is created, so a bad list fails before any
        // input is read.
        testIdentifiers(identifiers);

        // The no-argument constructor is used because the input is raw binary, not an XML document
        // to be parsed.
        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder();
        encryptedDataBuilder.encryptBinaryData(dataToEncrypt, identifiers, null);

        // Writes the builder's document to destination only after encryption has completed.
        encryptedDataBuilder.save(destination);
    }

    /**
     * Sends the cipher data to cipherDestination with the fixed name "DetachedReference", and
     * writes the describing document to destination.
     */
    @Override
    public void encryptBinary(InputStream dataToEncrypt,
                              List<? extends Object> identifiers,
                              OutputStream cipherDestination,
                              OutputStream destination)
            throws IOException, PKIException {

        if (null == dataToEncrypt) {
            throw new IllegalArgumentException
                    ("Parameter dataToEncrypt is null");
        }
        if (null == identifiers) {
            throw new IllegalArgumentException
                    ("Parameter identifiers is null");
        }

        if (null == cipherDestination) {
            throw new IllegalArgumentException
                    ("Parameter cipherDestination is null");
        }

        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        testIdentifiers(identifiers);

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder();
        encryptedDataBuilder.encryptBinaryData
                (dataToEncrypt,
                        identifiers,
                        createDataSource(null, cipherDestination));

        encryptedDataBuilder.save(destination);
    }

    /**
     * The cipher location comes only from the URI. An unsupported non-"file" scheme gives a null
     * data source, which is passed to the builder as is.
     */
    @Override
    public void encryptBinary(InputStream dataToEncrypt,
                              List<? extends Object> identifiers,
                              URI cipherFileURI,
                              OutputStream destination)
            throws IOException, PKIException {

        if (null == dataToEncrypt) {
            throw new IllegalArgumentException
                    ("Parameter dataToEncrypt is null");
        }
        if (null == identifiers) {
            throw new IllegalArgumentException
                    ("Parameter identifiers is null");
        }
        if (null == cipherFileURI) {
            throw new IllegalArgumentException
                    ("Parameter cipherFileURI is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        testIdentifiers(identifiers);

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder();
        encryptedDataBuilder.encryptBinaryData
                (dataToEncrypt,
                        identifiers,
                        createDataSource(cipherFileURI, null));

        encryptedDataBuilder.save(destination);
    }

    /**
     * The cipher bytes go to cipherDestination, and cipherFileURI only sets the reference name
     * written into the document.
     */
    @Override
    public void encryptBinary(InputStream dataToEncrypt,
                              List<? extends Object> identifiers,
                              URI cipherFileURI,
                              OutputStream cipherDestination,
                              OutputStream destination)
            throws IOException, PKIException {

        if (null == dataToEncrypt) {
            throw new IllegalArgumentException
                    ("Parameter dataToEncrypt is null");
        }
        if (null == identifiers) {
            throw new IllegalArgumentException
                    ("Parameter identifiers is null");
        }
        if (null == cipherFileURI) {
            throw new IllegalArgumentException
                    ("Parameter cipherFileURI is null");
        }
        if (null == cipherDestination) {
            throw new IllegalArgumentException
                    ("Parameter cipherDestination is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        testIdentifiers(identifiers);

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder();
        encryptedDataBuilder.encryptBinaryData
                (dataToEncrypt,
                        identifiers,
                        createDataSource(cipherFileURI, cipherDestination));

        encryptedDataBuilder.save(destination);
    }

    /**
     * Encrypts a whole XML document. The builder is built from the input stream, unlike the binary
     * variants, which pass the stream to encryptBinaryData.
     */
    @Override
    public void encryptXML(InputStream dataToEncrypt,
                           List<? extends Object> identifiers,
                           OutputStream destination)
            throws IOException, PKIException {
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException
                    ("Parameter dataToEncrypt is null");
        }
        if (null == identifiers) {
            throw new IllegalArgumentException
                    ("Parameter identifiers is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        testIdentifiers(identifiers);

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(dataToEncrypt);
        encryptedDataBuilder.encryptXML(identifiers);

        encryptedDataBuilder.save(destination);
    }

    /**
     * Encrypts only the parts named by elementsToEncrypt; the string is passed on unchanged, and
     * its format is set by EncryptedDataBuilder.
     */
    @Override
    public void encryptXML(InputStream dataToEncrypt,
                           String elementsToEncrypt,
                           List<? extends Object> identifiers,
                           OutputStream destination)
            throws IOException, PKIException {
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException
                    ("Parameter dataToEncrypt is null");
        }
        if (null == elementsToEncrypt) {
            throw new IllegalArgumentException
                    ("Parameter elementsToEncrypt is null");
        }
        if (null == identifiers) {
            throw new IllegalArgumentException
                    ("Parameter identifiers is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }
        // Checked after the argument checks but before the input stream is handed to the builder.
        testIdentifiers(identifiers);

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(dataToEncrypt);
        encryptedDataBuilder.encryptXML(elementsToEncrypt, identifiers);

        encryptedDataBuilder.save(destination);
    }

    /**
     * Decrypts the document with the given key and passes the working directory, as a file URI
     * taken at call time, as the base location.
     */
    @Override
    public void decryptXML(InputStream encryptedData,
                           Key key,
                           OutputStream destination)
            throws IOException, UniXMLEncException, PKIException {
        if (null == encryptedData) {
            throw new IllegalArgumentException
                    ("Parameter encryptedData is null");
        }
        if (null == key) {
            throw new IllegalArgumentException
                    ("Parameter key is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(encryptedData);
        // new File(".").toURI() resolves against the process working directory, so the base URI
        // depends on where the application was started.
        encryptedDataBuilder.decrypt(key, new File(".").toURI().toString());

        encryptedDataBuilder.save(destination);
    }

    /**
     * Same as the other decryptXML, but decrypts only the element selected by id.
     */
    @Override
    public void decryptXML(InputStream encryptedData,
                           String id,
                           Key key,
                           OutputStream destination)
            throws IOException, UniXMLEncException, PKIException {

        if (null == encryptedData) {
            throw new IllegalArgumentException
                    ("Parameter encryptedData is null");
        }
        if (null == id) {
            throw new IllegalArgumentException
                    ("Parameter id is null");
        }
        if (null == key) {
            throw new IllegalArgumentException
                    ("Parameter key is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(encryptedData);
        encryptedDataBuilder.decrypt(key, id, new File(".").toURI().toString());
        encryptedDataBuilder.save(destination);
    }

    /**
     * Decrypts binary content described by the document. The separate cipher stream is null, and
     * the base location is the working directory.
     */
    @Override
    public void decryptBinary(InputStream encryptedData,
                              Key key,
                              OutputStream destination)
            throws IOException, UniXMLEncException, PKIException {

        if (null == encryptedData) {
            throw new IllegalArgumentException
                    ("Parameter encryptedData is null");
        }
        if (null == key) {
            throw new IllegalArgumentException
                    ("Parameter key is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(encryptedData);
        // The builder returns the plaintext as a stream; this method copies it fully to
        // destination and closes neither stream.
        InputStream decryptedData = encryptedDataBuilder.getDecryptedDocumentData(key, null, new File(".").toURI().toString());

        IOUtils.copy(decryptedData, destination);
    }

    /**
     * Like the other decryptBinary, but the base location is baseDir, which File resolves against
     * the working directory when it is relative.
     */
    @Override
    public void decryptBinary(InputStream encryptedData,
                              String baseDir,
                              Key key,
                              OutputStream destination)
            throws IOException, UniXMLEncException, PKIException {

        if (null == encryptedData) {
            throw new IllegalArgumentException
                    ("Parameter encryptedData is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException
                    ("Parameter baseDir is null");
        }
        if (null == key) {
            throw new IllegalArgumentException
                    ("Parameter key is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(encryptedData);
        InputStream decryptedData = encryptedDataBuilder.getDecryptedDocumentData(key, null, new File(baseDir).toURI().toString());
        IOUtils.copy(decryptedData, destination);
    }

    /**
     * The cipher bytes come from cipherData instead of a location, while the working directory is
     * still passed as the base URI.
     */
    @Override
    public void decryptBinary(InputStream encryptedData,
                              InputStream cipherData,
                              Key key,
                              OutputStream destination)
            throws IOException, UniXMLEncException, PKIException {

        if (null == encryptedData) {
            throw new IllegalArgumentException
                    ("Parameter encryptedData is null");
        }
        if (null == cipherData) {
            throw new IllegalArgumentException
                    ("Parameter cipherData is null");
        }
        if (null == key) {
            throw new IllegalArgumentException
                    ("Parameter key is null");
        }
        if (null == destination) {
            throw new IllegalArgumentException
                    ("Parameter destination is null");
        }

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(encryptedData);
        InputStream decryptedData = encryptedDataBuilder.getDecryptedDocumentData(key, cipherData, new File(".").toURI().toString());

        IOUtils.copy(decryptedData, destination);
    }

    /**
     * Returns the plaintext of each encrypted element as its own stream instead of writing to a
     * destination; reading the streams is left to the caller.
     */
    @Override
    public List<InputStream> getDecryptedData(InputStream encryptedData,
                                              Key key)
            throws IOException, PKIException {
        if (null == encryptedData) {
            throw new IllegalArgumentException
                    ("Parameter encryptedData is null");
        }
        if (null == key) {
            throw new IllegalArgumentException
                    ("Parameter key is null");
        }

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(encryptedData);
        // Uses the working directory as the base URI, in the same way as decryptXML.
        return encryptedDataBuilder.getDecryptedElementsData(key, new File(".").toURI().toString());
    }

    /**
     * Decrypts the single element with the given id; unlike the list variant, no base URI is
     * passed to the builder.
     */
    @Override
    public InputStream getDecryptedData(InputStream encryptedData,
                                        String id,
                                        Key key)
            throws IOException, UniXMLEncException, PKIException {
        if (null == encryptedData) {
            throw new IllegalArgumentException
                    ("Parameter encryptedData is null");
        }
        if (null == id) {
            throw new IllegalArgumentException
                    ("Parameter id is null");
        }
        if (null == key) {
            throw new IllegalArgumentException
                    ("Parameter key is null");
        }

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(encryptedData);
        return encryptedDataBuilder.getDecryptedElementData(key, id);
    }

    /**
     * Parses the document and returns the ids that EncryptedDataBuilder reports for its encrypted
     * elements; no key is needed.
     */
    @Override
    public List<String> getEncryptedDataElementIds(InputStream encryptedData)
            throws IOException, PKIException {
        if (null == encryptedData) {
            throw new IllegalArgumentException
                    ("Parameter encryptedData is null");
        }

        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(encryptedData);
        return encryptedDataBuilder.getEncryptedDataElementIds();
    }

    /**
     * Wraps each EncryptedData element found by the builder in UniXMLEncEncryptedDataInfo, keeping
     * the builder's order; a document with no such elements gives an empty list.
     */
    @Override
    public List<EncryptedDataInfo> getEncryptedDataElements(InputStream encryptedData)
            throws IOException, PKIException {
        if (null == encryptedData) {
            throw new IllegalArgumentException
                    ("Parameter encryptedData is null");
        }

        List<EncryptedDataInfo> result = new ArrayList<EncryptedDataInfo>();
        EncryptedDataBuilder encryptedDataBuilder = new EncryptedDataBuilder(encryptedData);
        List<EncryptedData> encryptedDataElements = encryptedDataBuilder.getEncryptedDataElements();

        for (EncryptedData encryptedDataElement : encryptedDataElements) {
            result.add(new UniXMLEncEncryptedDataInfo(encryptedDataElement));
        }
        return result;
    }

}
