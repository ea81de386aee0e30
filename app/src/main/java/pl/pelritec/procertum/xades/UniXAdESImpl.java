/*
 * Implements the UniXAdES signing, validation and verification entry points. Each public method
 * checks its arguments and passes the call to a small set of private helpers. Signing overloads
 * that start from URIs, streams or Reference objects first turn them into ReferenceDataSource
 * objects through createDataSource or createDataSources. createSignature, addSignature and
 * addCounterSignature then pick a policy, build the certification path, check it against the
 * policy and let SignatureBuilder write the result. validateSignature and verifySignature get a
 * SignatureVerifier from SignatureVerifierFactory. Default policies are cached in static fields
 * under a class-wide lock, while the set policy, SignProperties and VerifyProperties belong to
 * each instance and are read by every later call.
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
import java.util.Collection;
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
 * Holds no lock around its own instance fields, so one instance changed by setSignaturePolicy or
 * setSignProperties while another thread signs may give that thread either the old or the new
 * value. The four static policy caches are shared by all instances and are guarded by the
 * UniXAdESImpl.class monitor. The supportedURIInternetProtocols array is searched with
 * Arrays.binarySearch, so it must stay sorted in ascending order; the current entries, http then
 * https, already are.
 */
class UniXAdESImpl implements UniXAdES {
  //tablica obslugiwanych protokolow
  private final String[] supportedURIInternetProtocols =
      new String[] {"http", "https"};
  /**
   * Names of classpath resources read through the class loader, so they are resolved from the
   * classpath root and carry no leading slash. The two signing files feed
   * getDefaultSignaturePolicy and the two verification files feed getDefaultVerifyPolicy; the
   * qualified flag of each call selects which one.
   */
  private static final String DEFAULT_QUALIFIED_POLICY_FILE_NAME = "policy/default_signing_qualified.xml";
  private static final String DEFAULT_NON_QUALIFIED_POLICY_FILE_NAME = "policy/default_signing.xml";
  private static final String DEFAULT_QUALIFIED_VERIFY_POLICY_FILE_NAME = "policy/default_bes_verification_qualified.xml";
  private static final String DEFAULT_NON_QUALIFIED_VERIFY_POLICY_FILE_NAME = "policy/default_bes_verification.xml";
  /**
   * Lazily filled caches, null until the first successful load. After that they are never
   * replaced, so a changed resource on the classpath is not picked up without a restart. They are
   * written and read only inside synchronized (UniXAdESImpl.class).
   */
  private static XMLSignaturePolicy defaultQualifiedSignaturePolicy = null;
  private static XMLSignaturePolicy defaultNonQualifiedSignaturePolicy = null;
  private static XMLSignaturePolicy defaultQualifiedVerifyPolicy = null;
  private static XMLSignaturePolicy defaultNonQualifiedVerifyPolicy = null;
  /**
   * Static logger shared by all instances. The debug messages below are built only when debug
   * logging is enabled.
   */
  private static final Logger log = LoggerFactory.getLogger(UniXAdESImpl.class);
  //polityka podpisu
  private XMLSignaturePolicy signaturePolicy = null;
  //ustawienia podpisywania
  private SignProperties signProperties = new SignProperties();
  //ustawienia weryfikacji
  private VerifyProperties verifyProperties = new VerifyProperties();

  /**
   * Returns the default signing policy for the qualified flag, parsing the matching classpath
   * resource on the first call and serving the cached object afterwards. createSignature,
   * addSignature and addCounterSignature call it only when no policy was set through
   * setSignaturePolicy. Example: the first call with qualified=true parses
   * DEFAULT_QUALIFIED_POLICY_FILE_NAME and stores it. A later call with true returns the same
   * object, while a call with false loads the non-qualified file separately.
   */
  XMLSignaturePolicy getDefaultSignaturePolicy(boolean qualified) throws UniXAdESException {
    XMLSignaturePolicy sp = null;
    // The class object is the lock because the caches are static and shared by every instance.
    // getDefaultVerifyPolicy takes the same lock, so at most one thread parses any default policy
    // at a time.
    synchronized (UniXAdESImpl.class) {
    if (true == qualified) {
      // The null check runs inside the lock, so two threads racing on the first call cannot both
      // parse the file and overwrite each other's cached object.
      if (null == defaultQualifiedSignaturePolicy) {
        // The stream is read from the class loader of this class, so the resource must be visible
        // on the same classpath as this library.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_QUALIFIED_POLICY_FILE_NAME);
        try {
          defaultQualifiedSignaturePolicy = new XMLSignaturePolicy(is);
        } catch (Exception e) {
          // A parse failure leaves the cache null, so the next call tries to load the resource
          // again instead of keeping a failed state. Every exception type is turned into
          // UniXAdESException with UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED.
          log.error("Błąd podczas ustawiania polityki podpisu", e);
          throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
        }
      }
      // The local copy is taken inside the lock so the code after the synchronized block works on
      // a fully published policy object.
      sp = defaultQualifiedSignaturePolicy;
    } else {
      if (null == defaultNonQualifiedSignaturePolicy) {
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_NON_QUALIFIED_POLICY_FILE_NAME);
        try {
          defaultNonQualifiedSignaturePolicy = new XMLSignaturePolicy(is);
        } catch (Exception e) {
          log.error("Błąd podczas ustawiania polityki podpisu", e);
          throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
        }
      }
      sp = defaultNonQualifiedSignaturePolicy;
    }
    }
    // Runs outside the lock, since it reads only the local reference. A PKIException from reading
    // the policy URL or id is logged and swallowed, so a debug-only problem never fails the
    // signing call.
    if (log.isDebugEnabled()) {
      PolicyInfo policyInfo = new XAdESPolicyInfo(sp);
      try {
        log.debug("Ustawiono politykę podpisu: " + policyInfo.getPolicyURL() + " (" +
            policyInfo.getPolicyId() + ")");
      } catch (PKIException e) {
        log.error("", e);
      }
    }
    return sp;
  }

  /**
   * Same lazy, static caching as getDefaultSignaturePolicy, but for verification policies, under
   * the same class lock.
   */
  XMLSignaturePolicy getDefaultVerifyPolicy(boolean qualified) throws UniXAdESException {
    XMLSignaturePolicy sp = null;
    synchronized (UniXAdESImpl.class) {
    if (true == qualified) {
      // The same check-then-load pattern as for signing policies, but these caches are filled only
      // from verifySignature. validateSignature passes a null policy to the verifier and never
      // triggers a load.
      if (defaultQualifiedVerifyPolicy == null) {
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_QUALIFIED_VERIFY_POLICY_FILE_NAME);
        try {
          defaultQualifiedVerifyPolicy = new XMLSignaturePolicy(is);
        } catch (Exception e) {
          log.error("Błąd podczas ustawiania polityki weryfikacji podpisu", e);
          // A failure is reported with the same error code used for signing policies, so callers
          // cannot tell from the code alone which kind of default policy failed to load.
          throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
        }
      }
      sp = defaultQualifiedVerifyPolicy;
    } else {
      if (defaultNonQualifiedVerifyPolicy == null) {
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_NON_QUALIFIED_VERIFY_POLICY_FILE_NAME);
        try {
          defaultNonQualifiedVerifyPolicy = new XMLSignaturePolicy(is);
        } catch (Exception e) {
          log.error("Błąd podczas ustawiania polityki weryfikacji podpisu", e);
          throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
        }
      }
      sp = defaultNonQualifiedVerifyPolicy;
    }
    }
    // The debug output differs from the signing variant only in its message text. Exceptions from
    // the PolicyInfo getters are again logged rather than thrown.
    if (log.isDebugEnabled()) {
      PolicyInfo policyInfo = new XAdESPolicyInfo(sp);
      try {
        log.debug("Ustawiono politykę weryfikacji podpisu: " + policyInfo.getPolicyURL() + " (" + policyInfo.getPolicyId() + ")");
      } catch (PKIException e) {
        log.error("", e);
      }
    }
    return sp;
  }

  /**
   * Pobiera strumien danych z podanego URI (http/https lub plik lokalny)
   *
   * @throws java.net.UnknownHostException
   * @throws java.net.MalformedURLException
   * @throws java.io.IOException
   * @throws java.net.URISyntaxException
   */
  private InputStream getDataStream(URI uri)
      throws UnknownHostException, MalformedURLException, IOException,
      URISyntaxException {
    InputStream is = null;
    //porownujemy protokol z lista protokolow internetowych
    if ((uri.getScheme() != null) &&
        (Arrays.binarySearch(this.supportedURIInternetProtocols, uri.getScheme()) >= 0)) {
      // The whole remote response is held in a byte array before a stream over it is returned, so
      // memory use grows with the size of the remote file.
      byte[] remoteFileBytes = HttpTransport.doGET(new URL(uri.toString()));
      is = new ByteArrayInputStream(remoteFileBytes);
    } else {//brak protokolu internetowego - traktujemy jako nazwe pliku
      // getPath returns the decoded path and drops any query or fragment, so a relative URI such
      // as "data/a.xml" is opened relative to the process working directory.
      String path = uri.getPath();
      is = new FileInputStream(path);
    }
    return is;
  }

  /**
   * Tworzy źródło danych do podpisu lub weryfikacji
   *
   * @param dataFile        lokalizacja podpisanego pliku
   * @param dataStream      plik z danymi
   * @param signatureType   typ podpisu
   * @param elementsToSign  wzorzec elementów do podpisania
   * @param binary          czy dane sa binarne
   * @param verify          czy dane sa do weryfikacji
   * @param cacheContent    czy dane maja byc buforowane
   */
  private ReferenceDataSource createDataSource(URI dataFile, InputStream dataStream,
                                               SignatureType signatureType,
                                               String elementsToSign, boolean binary,
                                               boolean verify, boolean cacheContent) throws IOException {
    // Builds one ReferenceDataSource from a URI, a stream or both, choosing the concrete class
    // from which inputs are present, the verify flag and cacheContent. When no stream is given,
    // the URI alone decides the source: no scheme gives a local file, a scheme supported by
    // URLReferenceDataSource gives a remote source, "file" gives a local file, and anything else
    // throws. When a stream is given, the data is always read from the stream and the URI only
    // supplies the reference name. Every branch copies elementsToSign and binary onto the result
    // before returning it.
    if (null != dataFile) {
      log.debug("Rozpoczęcie tworzenia źródła danych dla URI: " + dataFile.toString() +
          " escaped: " + dataFile.toASCIIString());
    } else {
      log.debug("Rozpoczęcie tworzenia źródła danych bez podanej lokalizacji");
    }
    // A stream, when present, always wins over the URI for reading the data. This branch is
    // therefore the only one in which the URI is actually opened.
    if (null == dataStream) {
      log.debug("Nie podano strumienia z danymi. Tworzymy źródło danych z lokalizacji");
      // Both inputs missing is a caller error. The overloads that reach this branch always check
      // the URI for null first, so only createDataSources can arrive here with neither input.
      if (null != dataFile) {
        // A URI with no scheme, such as "docs/a.xml", is treated as a plain file path resolved
        // through URIUtils.getFullPath. The reference name written into the signature is the raw
        // file name taken from URIUtils.getRawFileName.
        if (null == dataFile.getScheme()) {
          //1. schemat jest pusty - mamy do czynienia ze zwyklym plikiem
          log.debug("URI lokalizuje plik w lokalnym systemie plików");
          ReferenceDataSource result = new FileReferenceDataSource(new File(URIUtils.getFullPath(dataFile)),
              URIUtils.getRawFileName(dataFile),
              signatureType);
          // The same two setters close every branch, so the filter and binary flag reach the data
          // source no matter how it was built. Here elementsToSign may be null, which the
          // overloads use to mean the whole document.
          result.setElementsToSign(elementsToSign);
          result.setBinary(binary);
          return result;
        } else if (URLReferenceDataSource.supportsProtocol(dataFile)) {
          //2. zdefiniowany jeden z protokolow obslugiwanych przez urlreferencedatasource
          log.debug("Źródło danych pobiera dane ze zdalnego pliku");
          // For a supported remote scheme, the reference name is the full ASCII form of the URI,
          // so non-ASCII characters are percent-escaped in the name that is written into the
          // signature.
          ReferenceDataSource result = new URLReferenceDataSource(new URL(dataFile.toASCIIString()),
              dataFile.toASCIIString(),
              signatureType);
          result.setElementsToSign(elementsToSign);
          result.setBinary(binary);
          return result;
        } else {
          // This branch is reached only when URLReferenceDataSource does not support the scheme.
          // Among such schemes only "file" is accepted; any other, for example "ftp" if it is
          // unsupported, ends in IllegalArgumentException.
          log.debug("Protokół podanego URI (" + dataFile.getScheme()
              + ") nie jest obsługiwany przez URLReferenceDataSource");
          //3. protokol nieobslugiwany przez URLReferenceDataSource - akceptujemy tylko file
          if (dataFile.getScheme().equals("file")) {
            log.debug("Protokuł URI to file (używamy FileReferenceDataSource)");
            // A "file:" URI is resolved the same way as a scheme-less one. Whether a given "file:"
            // URI ends up here or in the URL branch depends on what
            // URLReferenceDataSource.supportsProtocol accepts.
            ReferenceDataSource result = new FileReferenceDataSource(new File(URIUtils.getFullPath(dataFile)),
                URIUtils.getRawFileName(dataFile),
                signatureType);
            result.setElementsToSign(elementsToSign);
            result.setBinary(binary);
            return result;
          } else {
            // The exception is thrown before any data is read, so nothing has been written to the
            // destination when this happens.
            throw new IllegalArgumentException("Protokuł URI nie jest obsługiwany");
          }
        }
      } else {
        // The exception is raised only after the "no stream" log line, so a failure here shows in
        // the logs as "no location given".
        throw new IllegalArgumentException("Nie została określona określona lokalizacja");
      }
    } else {//jesli jest stream - korzystamy z niego
      log.debug("Tworzymy źródło danych ze strumienia");
      // With only a stream there is no name to use, so each source built in this branch gets a
      // fixed reference name rather than one taken from the data.
      if (null == dataFile) {
        log.debug("Nie podana lokalizacja pliku");
        // verify=true comes only from callers that read signed data during validation. Every
        // caller shown here passes false, so in practice this is a path for other users of the
        // helper.
        if (verify) {//weryfikacja
          log.debug("Tworzymy źródło danych do użycia podczas weryfikacji");
          ReferenceDataSource result;
          if (cacheContent) {
            // Validation sources are built with the name first and the stream second, a different
            // constructor from the signing sources below, which take the stream, the name and the
            // signature type.
            result = new InputStreamReferenceDataSource("", dataStream);
          } else {
            result = new ByteArrayReferenceDataSource("", dataStream);
          }
          result.setElementsToSign(elementsToSign);
          result.setBinary(binary);
          return result;
        } else {//podpisywanie
          // Signing from a bare stream gives a detached reference with the fixed name
          // "DetachedReference". cacheContent=true buffers the stream in a
          // ByteArrayReferenceDataSource, and false reads it through an
          // InputStreamReferenceDataSource. For example, signXML with an element filter passes
          // true, and signBinary passes false.
          log.debug("Tworzymy źródło danych do użycia podczas podpisu");
          ReferenceDataSource result;
          if (cacheContent) {
            result = new ByteArrayReferenceDataSource(dataStream, "DetachedReference", signatureType);
          } else {
            result = new InputStreamReferenceDataSource(dataStream, "DetachedReference", signatureType);
          }
          result.setElementsToSign(elementsToSign);
          result.setBinary(binary);
          return result;
        }
      } else {
        log.debug("Podana lokalizacja pliku");
        String referenceURI;
        if (URLReferenceDataSource.supportsProtocol(dataFile)) {
          log.debug("Pole ReferenceURI źródła danych zawiera kompletne URI");
          referenceURI = dataFile.toASCIIString();
        } else {
          log.debug("Pole ReferenceURI źródła danych zawiera nazwę pliku");
          referenceURI = URIUtils.getRawFileName(dataFile);
        }
        ReferenceDataSource result;
        // The choice between a buffered and a streaming source follows cacheContent exactly as in
        // the no-URI signing branch. Only the reference name differs.
        if (cacheContent) {
          result = new ByteArrayReferenceDataSource(dataStream, referenceURI, signatureType);
        } else {
          result = new InputStreamReferenceDataSource(dataStream, referenceURI, signatureType);
        }
        result.setElementsToSign(elementsToSign);
        result.setBinary(binary);
        return result;
      }
    }
  }
  
  /**
   * Tworzy źródła danych do podpisu
   *
   * @param references referencje do plików
   * @return zwraca tablice zrodel danych
   */
  private ReferenceDataSource[] createDataSources(Reference[] references)
      throws IOException {
    // Turns each Reference into a data source, keeping the same order and array length, and
    // applies the cross-reference rules before anything is opened for signing. Example:
    // [ENVELOPED, DETACHED, ENVELOPED] fails on the third element because the counter reaches 2. A
    // single ENVELOPED reference marked binary fails at once, and so does a binary reference that
    // also has elementsToSign set.
    ReferenceDataSource[] result = new ReferenceDataSource[references.length];
    // The counter covers the whole array, so the "only one ENVELOPED" rule holds across all
    // references and not just neighbouring ones.
    int envelopedReferenceCount = 0;
    for (int i = 0; i < references.length; i++) {
      if (references[i].getType() == SignatureType.ENVELOPED) {
        //sprawdzenie czy ENVELOPED jest tylko jeden
        if (++envelopedReferenceCount > 1) {
          throw new IllegalArgumentException("XAdES signature must not contain more than one ENVELOPED reference");
        }
        // The check runs after the counter is incremented, so an ENVELOPED binary reference fails
        // with the binary message even if it is the first ENVELOPED one.
        if (references[i].isBinary()) {
          //sprawdzamy czy nie wybrano dodatkowo binary
          throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        }
      }
      // This rule applies to every signature type, so a DETACHED binary reference with an element
      // filter is rejected too.
      if ((references[i].isBinary()) && (null != references[i].getElementsToSign())) {
        //sprawdzamy czy jezeli binary jest ustawione wczesniej to
        //czy nie podano dodatkowo elementow do podpisania
        throw new IllegalArgumentException("Binary data can not be filtered");
      }
      // Data sources made from Reference objects are never buffered here. A stream-backed
      // reference is read through InputStreamReferenceDataSource, and verify is false because
      // these sources are only for signing.
      boolean cacheContent = false;
      // A failure on a later reference leaves the earlier array slots already built, but the
      // exception stops signing before createSignature runs.
      result[i] = createDataSource(references[i].getFileToSignURI(),
          references[i].getDataToSign(), references[i].getType(),
          references[i].getElementsToSign(), references[i].isBinary(),
          false, cacheContent);
    }
    return result;
  }
  
  /**
   * Tworzy nowy podpis nadrzędny, bez kontrasygnat
   *
   * @param qualified  czy tworzony podpis ma być kwalifikowany
   * @param certificate certyfikat klucza prywatnego do podpisu
   * @param key privateKey klucz prywatny do podpisu
   * @param destination output stream do którego zostanie zapisany podpis
   * @param dataSources pliki do podpisu
   * @throws java.io.IOException
   * @throws pl.pelritec.procertum.xades.UniXAdESException
   * @throws pl.pelritec.procertum.exception.PKIException
   */
  private void createSignature(boolean qualified, String elementToSign,
                               X509Certificate certificate,
                               PrivateKey key,
                               OutputStream destination,
                               ReferenceDataSource... dataSources) throws IOException, UniXAdESException, PKIException {
    // The policy set through setSignaturePolicy takes precedence. Otherwise the default signing
    // policy matching qualified is used. Whether the signature is
    // qualified is enforced separately by checkSigningCertTrustCondition and by the qualified flag
    // passed to SignatureBuilder.
    XMLSignaturePolicy signaturePolicy;
    // The instance policy is read once into a local variable, so a concurrent setSignaturePolicy
    // call cannot swap the policy partway through building this signature.
    if (this.signaturePolicy != null) {
      signaturePolicy = this.signaturePolicy;
    } else {
      signaturePolicy = getDefaultSignaturePolicy(qualified);
    }
    // Only UnknownHostException is caught and rewrapped as PKIException with EXTERNAL_EXCEPTION
    // and the exception class name. Every other exception from path building, the trust check or
    // the builder propagates unchanged.
    try {
      //budujemy sciezke certyfikacji
      CertificationPath certificationPath = UniCertificateStoreManagerFactory
          .getInstance().getCertificationPath(certificate);
      //weryfikacja warunkow polityki: rejestr i poswiadczenie klucza publicznego
      PolicyConditionsChecker.checkSigningCertTrustCondition(signaturePolicy, certificationPath, qualified);
      //podpisanie
      if (log.isDebugEnabled()) {
        if (qualified) {
          log.debug("Tworzenie podpisu kwalifikowanego.");
        } else {
          log.debug("Tworzenie podpisu niekwalifikowanego.");
        }
      }
      // The builder receives the whole certification path rather than the bare certificate,
      // together with the policy, the qualified flag and the current SignProperties. It must be
      // built after the trust check, because a failed check throws before any output is produced.
      SignatureBuilder signatureBuilder = new SignatureBuilder(certificationPath, key,
          signaturePolicy, qualified, this.signProperties, dataSources);
      // The signature reaches the destination only at this point, so an exception from any earlier
      // step leaves the destination untouched by this method.
      signatureBuilder.saveSignature(destination);
    } catch (UnknownHostException e) {
      throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
    }
  }

  /**
   * Dodaje nowy podpis do istniejacego dokumentu podpisu
   *
   * @param qualified  czy tworzony podpis ma być kwalifikowany
   * @param signature input stream podpisu nadrzednego
   * @param baseDir bazowy katalog lokalizacji podpisanych plików
   * @param certificate certyfikat klucza prywatnego do podpisu
   * @param key privateKey klucz prywatny do podpisu
   * @param destination output stream do którego zostanie zapisany podpis
   * @param dataSources pliki do podpisu
   * @throws java.io.IOException
   * @throws pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException
   * @throws pl.pelritec.procertum.tst.UniTSTException
   * @throws pl.pelritec.procertum.xades.UniXAdESException
   * @throws pl.pelritec.procertum.exception.PKIException
   */
  private void addSignature(boolean qualified, InputStream signature,
                            String baseDir, X509Certificate certificate,
                            PrivateKey key, OutputStream destination,
                            ReferenceDataSource... dataSources) throws IOException, UniCertificateStoreManagerException, UniTSTException, UniXAdESException, PKIException {
    //ustawiamy domyslna polityke podpisu
    XMLSignaturePolicy signaturePolicy;
    // The set policy comes first, as in createSignature, otherwise
    // the default matching qualified. Unlike createSignature, an UnknownHostException is not wrapped
    // and propagates as an IOException.
    if (this.signaturePolicy != null) {
      // The certification path is built and checked against the policy before the existing
      // signature stream is parsed, so a rejected certificate never causes the input document to
      // be read.
      signaturePolicy = this.signaturePolicy;
    } else {
      signaturePolicy = getDefaultSignaturePolicy(qualified);
    }
    //budujemy sciezke certyfikacji
    CertificationPath certificationPath = UniCertificateStoreManagerFactory
        .getInstance().getCertificationPath(certificate);
    //weryfikacja warunkow polityki: rejestr i poswiadczenie klucza publicznego
    PolicyConditionsChecker.checkSigningCertTrustCondition(signaturePolicy, certificationPath, qualified);
    // This builder constructor parses the existing signature document from the stream instead of
    // starting a new one.
    SignatureBuilder signatureBuilder =
        new SignatureBuilder(signature, this.signProperties);
    // addSign must come before saveSignature, since saving first would write the document without
    // the new signature. The order of baseDir and dataSources is passed through unchanged. Callers
    // without extra data pass an empty varargs array, never null.
    signatureBuilder.addSign(baseDir, certificationPath, key, signaturePolicy, qualified, dataSources);
    signatureBuilder.saveSignature(destination);
  }

  /**
   * Tworzy kontrasygnature podpisu (wszystkich podpisow lub podpisu o podanym identyfikatorze)
   *
   * @param qualified     czy tworzony podpis ma być kwalifikowany
   * @param signature     input stream podpisu nadrzednego
   * @param signatureId   identyfikator kontrasygnowanego podpisu
   * @param certificate   certyfikat klucza prywatnego do podpisu
   * @param key           privateKey klucz prywatny do podpisu
   * @param destination   output stream do którego zostanie zapisany podpis
   * @throws java.io.IOException
   * @throws pl.pelritec.procertum.tst.UniTSTException
   * @throws pl.pelritec.procertum.x509.UniX509Exception
   * @throws pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException
   * @throws pl.pelritec.procertum.xades.UniXAdESException
   * @throws pl.pelritec.procertum.exception.PKIException
   */
  private void addCounterSignature(boolean qualified, InputStream signature,
                                   String signatureId, X509Certificate certificate,
                                   PrivateKey key, OutputStream destination
  ) throws IOException, UniTSTException, UniX509Exception, UniCertificateStoreManagerException, UniXAdESException, PKIException {
    //ustawiamy domyslna polityke podpisu
    XMLSignaturePolicy signaturePolicy;
    // Policy selection, path building and the trust check run in the same order as in
    // addSignature, so a countersignature is held to the same policy conditions as a new
    // signature.
    if (this.signaturePolicy != null) {
      signaturePolicy = this.signaturePolicy;
    } else {
      signaturePolicy = getDefaultSignaturePolicy(qualified);
    }
    //budujemy sciezke certyfikacji
    CertificationPath certificationPath = UniCertificateStoreManagerFactory
        .getInstance().getCertificationPath(certificate);
    //weryfikacja warunkow polityki: rejestr i poswiadczenie klucza publicznego
    PolicyConditionsChecker.checkSigningCertTrustCondition(signaturePolicy, certificationPath, qualified);
    // The existing signature is parsed from the stream here. Any countersignature is added to that
    // parsed document and not to a new one.
    SignatureBuilder signatureBuilder =
        new SignatureBuilder(signature, this.signProperties);
    // A null id selects the builder overload without an id. The public counterSign methods pass
    // null only from their variants without an id, and their variants with an id reject both null
    // and blank ids before this point.
    if (null == signatureId) {
      signatureBuilder.counterSign(certificationPath, key, signaturePolicy, qualified);
    } else {
      signatureBuilder.counterSign(signatureId, certificationPath, key, signaturePolicy, qualified);
    }
    // Saving must follow counterSign, because the output is written from the builder's current
    // state.
    signatureBuilder.saveSignature(destination);
  }
  
  /**
   * Waliduje podpis wzgledem podanych podpisanych danych
   *
   * @param signatureId identyfikator podpisu
   * @param signature   input stream podpisu nadrzednego
   * @param baseDir bazowy katalog lokalizacji podpisanych plików
   * @param signedData  input stream podpisanych danych
   */
  private void validateSignature(String signatureId, InputStream signature,
                                 String baseDir, InputStream signedData)
      throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    // Validation runs with a null validation data format, a null policy and qualified=false, so it
    // checks the signature without applying any verification policy or adding validation data, and
    // nothing is written out.
    SignatureVerifier verifier =
        SignatureVerifierFactory.getInstance(null, signature, getVerifyProperties());
    //dane musza byc w pamieci w czasie weryfikacji podpisow rowno-waznych
    ReferenceDataSource dataSource;
    // Example: a document with two equivalent signatures gives size 2, so signedData is read into
    // a ByteArrayReferenceDataSource and can be read once per signature. With one signature, the
    // stream is wrapped as is and read a single time.
    List<SignatureUtil.WrappedSignatureElement> signatures = verifier.getEquivalentSignatures();
    if (signatures.size() > 1) {
      dataSource = new ByteArrayReferenceDataSource(signedData);
    } else {
      dataSource = new InputStreamReferenceDataSource(signedData);
    }
    // The id, when present, must match a signature in the document. Otherwise the verifier decides
    // what happens, since nothing is checked here.
    if (null == signatureId) {
      //weryfikujemy bez wskazania konkretnego podpisu
      verifier.verify(baseDir, false, null, dataSource);
    } else {
      //weryfikujemy podpis o podanym identyfikatorze
      verifier.verify(signatureId, baseDir, false, null, dataSource);
    }
  }
  
  /**
   * Waliduje podpis wzgledem podanych zrodel danych
   *
   * @param baseDir    bazowy katalog lokalizacji podpisanych plików
   */
  private void validateSignature(String signatureId, InputStream signature,
                                 String baseDir, ReferenceDataSource... dataSources)
      throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    // Unlike the stream variant, the data sources are passed as given, so the caller decides
    // whether each one can be read more than once. The overloads without data call this with an
    // empty array.
    SignatureVerifier verifier =
        SignatureVerifierFactory.getInstance(null, signature, getVerifyProperties());
    if (null == signatureId) {
      //weryfikujemy bez wskazania konkretnego podpisu
      verifier.verify(baseDir, false, null, dataSources);
    } else {
      //weryfikujemy podpis o podanym identyfikatorze
      verifier.verify(signatureId, baseDir, false, null, dataSources);
    }
  }
  
  /**
   * Weryfikuje podpis wedlug domyslnej polityki weryfikacji i zapisuje go
   * w wybranym formacie danych walidacyjnych
   *
   * @param signatureId identyfikator podpisu
   * @param signature input stream podpisu nadrzednego
   * @param baseDir bazowy katalog lokalizacji podpisanych plików
   * @param validationDataFormat wybrany format dowodu
   * @param qualified czy sprawdzamy kwalifikowanosc podpisu
   * @param destination output stream do którego zostanie zapisany podpis
   * @param dataSources zrodla danych dla podpisu
   */
  private void verifySignature(String signatureId, InputStream signature,
                               String baseDir, ValidationDataFormat validationDataFormat, boolean qualified,
                               OutputStream destination, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    // The policy always comes from the default verification caches chosen by qualified. A policy
    // set through setSignaturePolicy never affects verification.
    XMLSignaturePolicy signaturePolicy = getDefaultVerifyPolicy(qualified);
    // The requested validation data format goes to the factory, so the verifier knows which data
    // to add before saving.
    SignatureVerifier verifier =
        SignatureVerifierFactory.getInstance(validationDataFormat, signature, getVerifyProperties());
    // qualified and the policy are passed to both verify calls, unlike validateSignature, which
    // passes false and null.
    if (null == signatureId) {
      //weryfikujemy bez wskazania konkretnego podpisu
      verifier.verify(baseDir, qualified, signaturePolicy, dataSources);
    } else {
      //weryfikujemy podpis o podanym identyfikatorze
      verifier.verify(signatureId, baseDir, qualified, signaturePolicy, dataSources);
    }
    // saveSignature must follow verify. It writes the signature together with the validation data
    // gathered during verification to the destination.
    verifier.saveSignature(destination);
  }
  
  /**
   * Weryfikuje podpis wedlug domyslnej polityki weryfikacji i zapisuje go
   * w wybranym formacie danych walidacyjnych
   *
   * @param signatureId identyfikator podpisu
   * @param signature input stream podpisu nadrzednego
   * @param baseDir bazowy katalog lokalizacji podpisanych plików
   * @param validationDataFormat wybrany format dowodu
   * @param destination output stream do którego zostanie zapisany podpis
   * @param signedData input stream podpisanych danych
   */
  private void verifySignature(String signatureId, InputStream signature,
                               String baseDir, ValidationDataFormat validationDataFormat, boolean qualified,
                               OutputStream destination, InputStream signedData
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    // Example of the buffering choice: one signature with format XADES_A is buffered because of
    // the format. Two equivalent signatures with a lower format are buffered because of the count.
    // One signature with a lower format is streamed once. validationDataFormat must not be null
    // here, and every public caller checks it first.
    SignatureVerifier verifier =
        SignatureVerifierFactory.getInstance(validationDataFormat, signature, getVerifyProperties());
    //dane musza byc w pamieci w czasie weryfikacji podpisow rowno-waznych
    ReferenceDataSource dataSource;
    List<SignatureUtil.WrappedSignatureElement> signatures = verifier.getEquivalentSignatures();
    if ((signatures.size() > 1) ||
        (validationDataFormat.equals(ValidationDataFormat.XADES_A))) {
      dataSource = new ByteArrayReferenceDataSource(signedData);
    } else {
      dataSource = new InputStreamReferenceDataSource(signedData);
    }
    // The policy is loaded after the data source is chosen, so a failure to load the default
    // policy happens only after getEquivalentSignatures has already parsed the signature.
    XMLSignaturePolicy signaturePolicy = getDefaultVerifyPolicy(qualified);
    if (null == signatureId) {
      //weryfikujemy bez wskazania konkretnego podpisu
      verifier.verify(baseDir, qualified, signaturePolicy, dataSource);
    } else {
      //weryfikujemy podpis o podanym identyfikatorze
      verifier.verify(signatureId, baseDir, qualified, signaturePolicy, dataSource);
    }
    // The augmented signature is written only after verification has succeeded. A verification
    // exception leaves the destination unwritten.
    verifier.saveSignature(destination);
  }
  
  //----------------------------------------------------------------------------
  // PODPIS
  //----------------------------------------------------------------------------
  
  /**
   * Metoda tworzy podpis nadrzędny z podanych typów danych wejściowych.
   *
   * @param certificate       certyfikat klucza prywatnego do podpisu
   * @param key               klucz prywatny
   * @param destination       output stream do którego zostanie zapisany podpis
   * @param references        odwołania do danych (file URI lub stream)
   * @throws java.io.IOException
   * @throws pl.pelritec.procertum.xades.UniXAdESException
   * @throws pl.pelritec.procertum.exception.PKIException
   */
  @Override
  public void sign(X509Certificate certificate,
                   PrivateKey key,
                   OutputStream destination,
                   Reference... references) throws IOException, PKIException {
    // The checks run in order: certificate, key, key-pair match, destination, then references. The
    // first missing or bad argument decides the message of the IllegalArgumentException.
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    // KeyUtils.isKeyPair checks that the private key belongs to the certificate's public key
    // before any file or network access. A mismatch fails here and not later, inside signature
    // creation.
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    if (null == references) {
      throw new IllegalArgumentException("Parameter references is null");
    }
    // An empty array is rejected here. createDataSources(references) is then evaluated as an
    // argument before createSignature runs, so its ENVELOPED and binary rules fail before any
    // policy is loaded or certification path built.
    if (0 == references.length) {
      throw new IllegalArgumentException("Parameter references is empty");
    }
    //generowanie podpisu
    createSignature(false, null, certificate, key, destination, createDataSources(references));
  }

  /**
   * Metoda tworzy podpis nadrzędny kwalifikowany z podanych typów danych wejściowych.
   *
   * @param certificate       certyfikat klucza prywatnego do podpisu
   * @param key               klucz prywatny
   * @param destination       output stream do którego zostanie zapisany podpis
   * @param references        odwołania do danych (file URI lub stream)
   * @throws java.io.IOException
   * @throws pl.pelritec.procertum.xades.UniXAdESException
   * @throws pl.pelritec.procertum.exception.PKIException
   */
  @Override
  public void signQualified(X509Certificate certificate,
                            PrivateKey key,
                            OutputStream destination,
                            Reference... references) throws IOException, PKIException {
    // These checks are the same as in sign, and the only difference afterwards is qualified=true.
    // That selects the qualified default signing policy when none is set and makes the trust check
    // and SignatureBuilder treat the signature as qualified.
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    //generowanie podpisu kwalifikowanego
    createSignature(true, null, certificate, key, destination, createDataSources(references));
  }

  /**
   * Metoda dodaje nowy podpis do istniejącego pliku podpisu.
   *
   * @param signature    strumień zawierający plik podpisu
   * @param baseDir      bazowy katalog lokalizacji podpisywanych plików
   * @param certificate  certyfikat osoby podpisującej
   * @param key          klucz prywatny do podpisu
   * @param destination  output stream do którego zostanie zapisany podpis
   * @param dataSources  opcjonalnie dodatkowe źródła danych
   * @throws java.io.IOException
   * @throws pl.pelritec.procertum.tst.UniTSTException
   * @throws pl.pelritec.procertum.xades.UniXAdESException
   * @throws pl.pelritec.procertum.exception.PKIException
   */
  @Override
  public void addSign(InputStream signature,
                      String baseDir,
                      X509Certificate certificate,
                      PrivateKey key,
                      OutputStream destination,
                      ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    // Adds a non-qualified signature to an existing signature document. signature and baseDir are
    // required, but dataSources is not checked, so an empty or null varargs array goes to
    // addSignature as given.
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    // The key-pair match is checked after the null checks and before destination, so a null
    // destination combined with a mismatched key is reported as a key mismatch.
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(false, signature, baseDir, certificate, key, destination, dataSources);

  }
  /**
   * Metoda dodaje nowy podpis kwalifikowany do istniejącego pliku podpisu.
   *
   * @param signature    strumień zawierający plik podpisu
   * @param baseDir      bazowy katalog lokalizacji podpisywanych plików
   * @param certificate  certyfikat osoby podpisującej
   * @param key          klucz prywatny do podpisu
   * @param destination  output stream do którego zostanie zapisany podpis
   * @param dataSources  opcjonalnie dodatkowe źródła danych
   * @throws java.io.IOException
   * @throws pl.pelritec.procertum.tst.UniTSTException
   * @throws pl.pelritec.procertum.xades.UniXAdESException
   * @throws pl.pelritec.procertum.exception.PKIException
   */
  @Override
  public void addSignQualified(InputStream signature,
                               String baseDir,
                               X509Certificate certificate,
                               PrivateKey key,
                               OutputStream destination,
                               ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    // This is the qualified counterpart of addSign, with the same checks in the same order, and it
    // passes qualified=true to addSignature.
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(true, signature, baseDir, certificate, key, destination, dataSources);
  }

  //----------------------------------------------------------------------------
  // WERYFIKACJA
  //----------------------------------------------------------------------------

  @Override
  public void validate(InputStream signature,
                       ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    // Validates every signature in the document against the given sources, using "." as the base
    // directory. An empty dataSources array is accepted; only null is rejected.
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == dataSources) {
      throw new IllegalArgumentException("Parameter dataSources is null");
    }
    validateSignature(null, signature, ".", dataSources);
  }

  /**
   * Validates only the signature with the given id. The id is checked only for null, so an empty
   * or blank id is passed on to the verifier.
   */
  @Override
  public void validate(String signatureId,
                       InputStream signature,
                       ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    }
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == dataSources) {
      throw new IllegalArgumentException("Parameter dataSources is null");
    }
    validateSignature(signatureId, signature, ".", dataSources);
  }

  /**
   * Same as the two-argument form, but with a caller-chosen base directory in place of ".".
   */
  @Override
  public void validate(InputStream signature,
                       String baseDir,
                       ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == dataSources) {
      throw new IllegalArgumentException("Parameter dataSources is null");
    }
    validateSignature(null, signature, baseDir, dataSources);
  }

  /**
   * Combines the id and baseDir variants; all four arguments must be non-null before
   * validateSignature is called.
   */
  @Override
  public void validate(String signatureId,
                       InputStream signature,
                       String baseDir,
                       ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    validateSignature(signatureId, signature, baseDir, dataSources);
  }

  /**
   * Verifies all signatures as non-qualified, with base directory ".", and saves them in the
   * requested format. Because no single signature is selected, this overload accepts XADES_A and
   * higher levels.
   */
  @Override
  public void verify(InputStream signature,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination,
                     ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(null, signature, ".", validationDataFormat, false, destination, dataSources);
  }

  /**
   * Single-signature verification with the format limited to levels below XADES_A. The level check
   * runs only after the format is known to be non-null.
   */
  @Override
  public void verify(String signatureId,
                     InputStream signature,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination,
                     ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    }
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == validationDataFormat) {
      throw new IllegalArgumentException("Parameter validationDataFormat is null");
    }
    // Any format whose level is equal to or above XADES_A's is rejected. For example, XADES_A
    // itself fails here, while a lower level passes through to verifySignature.
    if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
      throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    if (null == dataSources) {
      throw new IllegalArgumentException("Parameter dataSources is null");
    }
    verifySignature(signatureId, signature, ".", validationDataFormat, false, destination, dataSources);
  }

  /**
   * This matches the first verify overload except that baseDir is supplied by the caller and
   * checked for null.
   */
  @Override
  public void verify(InputStream signature,
                     String baseDir,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination,
                     ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(null, signature, baseDir, validationDataFormat, false, destination, dataSources);
  }

  /**
   * This is the qualified counterpart of verify over data sources. It passes qualified=true, which
   * selects the qualified default verification policy inside verifySignature.
   */
  @Override
  public void verifyQualified(InputStream signature,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination,
                              ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(null, signature, ".", validationDataFormat, true, destination, dataSources);
  }

  /**
   * Qualified verification of one signature; as in the non-qualified version, XADES_A and higher
   * are rejected for a single id.
   */
  @Override
  public void verifyQualified(String signatureId,
                              InputStream signature,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination,
                              ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    }
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == validationDataFormat) {
      throw new IllegalArgumentException("Parameter validationDataFormat is null");
    }
    // The same level rule as in verify with an id, so qualified and non-qualified single-signature
    // verification accept exactly the same formats.
    if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel()) {
      throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    if (null == dataSources) {
      throw new IllegalArgumentException("Parameter dataSources is null");
    }
    verifySignature(signatureId, signature, ".", validationDataFormat, true, destination, dataSources);
  }

  /**
   * Qualified verification of all signatures with a caller-chosen base directory; XADES_A is
   * allowed here.
   */
  @Override
  public void verifyQualified(InputStream signature,
                              String baseDir,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination,
                              ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(null, signature, baseDir, validationDataFormat, true, destination, dataSources);
  }

  /**
   * Trace through createDataSource: dataFile is null and a stream is present, verify=false selects
   * the signing branch, and cacheContent=false gives an InputStreamReferenceDataSource named
   * "DetachedReference". The stream is then read once during signing.
   */
  @Override
  public void signXML(InputStream dataToSign,
                      X509Certificate certificate,
                      PrivateKey key,
                      SignatureType signatureType,
                      OutputStream destination) throws IOException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    //aby nie bylo wymagan co do dodawania podpisywanych elementow
    //ustawiamy elementsToSign na null
    boolean binary = false, verify = false, cacheContent = false;
    //generowanie podpisu
    createSignature(false, null, certificate, key, destination,
        createDataSource(null, dataToSign, signatureType,
            null, binary, verify, cacheContent));    
  }

  /**
   * Trace: dataStream is null, so the URI is opened. A scheme-less path becomes a
   * FileReferenceDataSource, and an http or https URI becomes a URLReferenceDataSource if that
   * class supports it. An unsupported scheme throws IllegalArgumentException before any policy is
   * loaded.
   */
  @Override
  public void signXML(URI fileToSign,
                      X509Certificate certificate,
                      PrivateKey key,
                      SignatureType signatureType,
                      OutputStream destination) throws IOException, PKIException {
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    //aby nie bylo wymagan co do dodawania podpisywanych elementow
    //ustawiamy elementsToSign na null
    boolean binary = false, verify = false, cacheContent = false;
    //generowanie podpisu
    createSignature(false, null, certificate, key, destination,
        createDataSource(fileToSign, null, signatureType,
            null, binary, verify, cacheContent));    
  }

  /**
   * The element filter is required here and goes to the data source as elementsToSign.
   * cacheContent=true makes the stream branch buffer the data in a ByteArrayReferenceDataSource
   * instead of streaming it.
   */
  @Override
  public void signXML(InputStream dataToSign,
                      String elementToSign,
                      X509Certificate certificate,
                      PrivateKey key,
                      SignatureType signatureType,
                      OutputStream destination) throws IOException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == elementToSign) {
      throw new IllegalArgumentException("Parameter elementToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    // cacheContent is true in every overload that takes an element filter and false in every one
    // that does not.
    boolean binary = false, verify = false, cacheContent = true;
    //generowanie podpisu
    createSignature(false, elementToSign, certificate, key, destination,
        createDataSource(null, dataToSign, signatureType,
            elementToSign, binary, verify, cacheContent));    
  }

  /**
   * With only a URI, createDataSource never reaches the stream branch, so cacheContent=true has no
   * effect. The source type depends only on the URI scheme, and the element filter is still
   * attached.
   */
  @Override
  public void signXML(URI fileToSign,
                      String elementToSign,
                      X509Certificate certificate,
                      PrivateKey key,
                      SignatureType signatureType,
                      OutputStream destination) throws IOException, PKIException {
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == elementToSign) {
      throw new IllegalArgumentException("Parameter elementToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    boolean binary = false, verify = false, cacheContent = true;
    //generowanie podpisu
    createSignature(false, elementToSign, certificate, key, destination,
        createDataSource(fileToSign, null, signatureType,
            elementToSign, binary, verify, cacheContent));    
  }

  /**
   * The bytes come from dataToSign, while fileToSign only names the reference: the full URI for a
   * supported remote scheme, otherwise the raw file name. The URI is never opened on this path.
   */
  @Override
  public void signXML(InputStream dataToSign,
                      URI fileToSign,
                      X509Certificate certificate,
                      PrivateKey key,
                      SignatureType signatureType,
                      OutputStream destination) throws IOException, UniXAdESException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    //aby nie bylo wymagan co do dodawania podpisywanych elementow
    //ustawiamy elementsToSign na null
    boolean binary = false, verify = false, cacheContent = false;
    //generowanie podpisu
    createSignature(false, null, certificate, key, destination,
        createDataSource(fileToSign, dataToSign, signatureType,
            null, binary, verify, cacheContent));    
  }

  /**
   * Combines a stream for the bytes, a URI for the reference name and an element filter;
   * cacheContent=true buffers the stream before signing.
   */
  @Override
  public void signXML(InputStream dataToSign,
                      URI fileToSign,
                      String elementToSign,
                      X509Certificate certificate,
                      PrivateKey key,
                      SignatureType signatureType,
                      OutputStream destination) throws IOException, UniXAdESException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == elementToSign) {
      throw new IllegalArgumentException("Parameter elementToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    boolean binary = false, verify = false, cacheContent = true;
    //generowanie podpisu
    createSignature(false, elementToSign, certificate, key, destination,
        createDataSource(fileToSign, dataToSign, signatureType,
            elementToSign, binary, verify, cacheContent));
  }

  /**
   * Signs several files in one signature, each as its own reference, in the order given. Every URI
   * goes through createDataSource separately with no stream, so each must be a local path, a
   * "file:" URI or a scheme supported by URLReferenceDataSource.
   */
  @Override
  public void signXML(X509Certificate certificate,
                      PrivateKey key,
                      SignatureType signatureType,
                      OutputStream destination,
                      URI... filesToSign) throws IOException, PKIException {
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    // Example: two URIs with ENVELOPED fail here, one URI with ENVELOPED is allowed, and three
    // URIs with DETACHED are allowed. Binary and element filters play no part in this overload.
    if ((filesToSign.length > 1) && (signatureType.equals(SignatureType.ENVELOPED))) {
      throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED " +
          "signature type supports only one file to sign)");
    }
    //aby nie bylo wymagan co do dodawania podpisywanych elementow
    //ustawiamy elementsToSign na null
    boolean binary = false, verify = false, cacheContent = false;
    //wszystko po kolei
    ReferenceDataSource[] dataSources = new ReferenceDataSource[filesToSign.length];
    // All sources are built before signing starts, so one bad URI anywhere in the list aborts the
    // call before a policy is loaded or anything is written.
    for (int i = 0; i < filesToSign.length; i++) {
      dataSources[i] = createDataSource(filesToSign[i], null,
          signatureType, null, binary, verify, cacheContent);
    }
    //podpisujemy
    createSignature(false, null, certificate, key, destination, dataSources);
  }

  /**
   * Binary data is signed without any element filter, and ENVELOPED is rejected because binary
   * content cannot hold an enveloped signature element. binary=true is stored on the stream source
   * named "DetachedReference".
   */
  @Override
  public void signBinary(InputStream dataToSign,
                         X509Certificate certificate,
                         PrivateKey key,
                         SignatureType signatureType,
                         OutputStream destination) throws IOException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    // The type check comes after all null checks, so a null signatureType is reported as null
    // before this ENVELOPED rule is applied.
    if (signatureType.equals(SignatureType.ENVELOPED)) {
      throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
    }
    boolean binary = true, verify = false, cacheContent = false;
    //generowanie podpisu
    createSignature(false, null, certificate, key, destination,
        createDataSource(null, dataToSign, signatureType,
            null, binary, verify, cacheContent));
  }

  /**
   * This is the URI form of signBinary; the scheme picks the source class exactly as in signXML
   * with a URI, and binary=true is set on the result.
   */
  @Override
  public void signBinary(URI fileToSign,
                         X509Certificate certificate,
                         PrivateKey key,
                         SignatureType signatureType,
                         OutputStream destination) throws IOException, PKIException {
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    boolean binary = true, verify = false, cacheContent = false;
    //generowanie podpisu
    createSignature(false, null, certificate, key, destination,
        createDataSource(fileToSign, null, signatureType,
            null, binary, verify, cacheContent));
  }

  /**
   * The stream supplies the binary bytes and the URI supplies only the reference name. ENVELOPED
   * is rejected before any source is built.
   */
  @Override
  public void signBinary(InputStream dataToSign,
                         URI fileToSign,
                         X509Certificate certificate,
                         PrivateKey key,
                         SignatureType signatureType,
                         OutputStream destination) throws IOException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    boolean binary = true, verify = false, cacheContent = false;
    //generowanie podpisu
    createSignature(false, null, certificate, key, destination,
        createDataSource(fileToSign, dataToSign, signatureType,
            null, binary, verify, cacheContent));
  }

  /**
   * Binary signing of several files. Both ENVELOPED checks run before any source is created, so no
   * file is opened when the type is wrong.
   */
  @Override
  public void signBinary(X509Certificate certificate,
                         PrivateKey key,
                         SignatureType signatureType,
                         OutputStream destination,
                         URI... filesToSign) throws IOException, PKIException {
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    if (filesToSign.length > 1 && signatureType.equals(SignatureType.ENVELOPED)) {
      throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED " +
          "signature type supports only one file to sign)");
    }
    // This second check rejects ENVELOPED even for a single file. Example: one file with ENVELOPED
    // passes the count check and fails here with the binary message, while two files with
    // ENVELOPED fail the count check first.
    if (signatureType.equals(SignatureType.ENVELOPED)) {
      throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
    }
    boolean binary = true, verify = false, cacheContent = false;
    //tworzymy zrodla danych dla wszystkich plikow
    ReferenceDataSource[] dataSources = new ReferenceDataSource[filesToSign.length];
    for (int i = 0; i < filesToSign.length; i++) {
      dataSources[i] = createDataSource(filesToSign[i], null,
          signatureType, null, binary, verify, cacheContent);
    }
    createSignature(false, null, certificate, key, destination, dataSources);
  }

  /**
   * Qualified signing of an XML stream. The data path is the same as in the non-qualified stream
   * overload, and only qualified=true changes policy selection and the trust check.
   */
  @Override
  public void signXMLQualified(InputStream dataToSign,
                               X509Certificate certificate,
                               PrivateKey key,
                               SignatureType signatureType,
                               OutputStream destination
  ) throws IOException, UniCertificateStoreManagerException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    //aby nie bylo wymagan co do dodawania podpisywanych elementow
    //ustawiamy elementsToSign na null
    boolean binary = false, verify = false, cacheContent = false;
    //podpisujemy
    createSignature(true, null, certificate, key, destination,
        createDataSource(null, dataToSign, signatureType,
            null, binary, verify, cacheContent));        
  }

  /**
   * Qualified signing of an XML file given by URI, with no element filter; the source class
   * follows the URI scheme.
   */
  @Override
  public void signXMLQualified(URI fileToSign,
                               X509Certificate certificate,
                               PrivateKey key,
                               SignatureType signatureType,
                               OutputStream destination
  ) throws IOException, UniCertificateStoreManagerException, PKIException {
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    //aby nie bylo wymagan co do dodawania podpisywanych elementow
    //ustawiamy elementsToSign na null
    boolean binary = false, verify = false, cacheContent = false;
    //podpisujemy
    createSignature(true, null, certificate, key, destination,
        createDataSource(fileToSign, null, signatureType,
            null, binary, verify, cacheContent));        
  }

  /**
   * Qualified signing of one element of an XML stream; the filter is required and the stream is
   * buffered because cacheContent is true.
   */
  @Override
  public void signXMLQualified(InputStream dataToSign,
                               String elementToSign,
                               X509Certificate certificate,
                               PrivateKey key,
                               SignatureType signatureType,
                               OutputStream destination
  ) throws IOException, UniCertificateStoreManagerException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == elementToSign) {
      throw new IllegalArgumentException("Parameter elementToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    boolean binary = false, verify = false, cacheContent = true;
    //podpisujemy
    createSignature(true, elementToSign, certificate, key, destination,
        createDataSource(null, dataToSign, signatureType,
            elementToSign, binary, verify, cacheContent));    
  }

  /**
   * Qualified signing of one element of an XML file given by URI. cacheContent=true is ignored
   * because no stream is given.
   */
  @Override
  public void signXMLQualified(URI fileToSign,
                               String elementToSign,
                               X509Certificate certificate,
                               PrivateKey key,
                               SignatureType signatureType,
                               OutputStream destination
  ) throws IOException, UniCertificateStoreManagerException, PKIException {
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == elementToSign) {
      throw new IllegalArgumentException("Parameter elementToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    boolean binary = false, verify = false, cacheContent = true;
    //podpisujemy
    createSignature(true, elementToSign, certificate, key, destination,
        createDataSource(fileToSign, null, signatureType,
            elementToSign, binary, verify, cacheContent));  
  }

  /**
   * Qualified signing with the bytes taken from the stream and the reference name taken from the
   * URI, without an element filter.
   */
  @Override
  public void signXMLQualified(InputStream dataToSign,
                               URI fileToSign,
                               X509Certificate certificate,
                               PrivateKey key,
                               SignatureType signatureType,
                               OutputStream destination
  ) throws IOException, UniXAdESException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    //aby nie bylo wymagan co do dodawania podpisywanych elementow
    //ustawiamy elementsToSign na null
    boolean binary = false, verify = false, cacheContent = false;
    //podpisujemy
    createSignature(true, null, certificate, key, destination,
        createDataSource(fileToSign, dataToSign, signatureType,
            null, binary, verify, cacheContent));    
  }

  /**
   * Qualified signing of one element, with the bytes from the stream and the reference name from
   * the URI; the stream is buffered.
   */
  @Override
  public void signXMLQualified(InputStream dataToSign,
                               URI fileToSign,
                               String elementToSign,
                               X509Certificate certificate,
                               PrivateKey key,
                               SignatureType signatureType,
                               OutputStream destination
  ) throws IOException, UniCertificateStoreManagerException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == elementToSign) {
      throw new IllegalArgumentException("Parameter elementToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == signatureType) {
      throw new IllegalArgumentException("Parameter signatureType is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    boolean binary = false, verify = false, cacheContent = true;
    //podpisujemy
    createSignature(true, elementToSign, certificate, key, destination,
        createDataSource(fileToSign, dataToSign, signatureType,
            elementToSign, binary, verify, cacheContent));    
  }

  /**
   * Qualified signing of several XML files. The same ENVELOPED single-file rule applies, and each
   * URI becomes its own source before createSignature runs.
   */
  @Override
  public void signXMLQualified(X509Certificate certificate,
                               PrivateKey key,
                               SignatureType signatureType,
                               OutputStream destination,
                               URI... filesToSign
  ) throws IOException, PKIException {
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    if ((filesToSign.length > 1) && (signatureType.equals(SignatureType.ENVELOPED))) {
      throw new IllegalArgumentException("Too big number of files to sign " +
          "(ENVELOPED signature type supports only one file to sign)");
    }
    //aby nie bylo wymagan co do dodawania podpisywanych elementow
    //ustawiamy elementsToSign na null
    boolean binary = false, verify = false, cacheContent = false;
    // The array length equals the number of URIs, and each slot is filled in order, so the
    // reference order in the signature follows the argument order.
    ReferenceDataSource[] dataSources = new ReferenceDataSource[filesToSign.length];
    for (int i = 0; i < filesToSign.length; i++) {
      dataSources[i] = createDataSource(filesToSign[i], null,
          signatureType, null, binary, verify, cacheContent);
    }
    //podpisujemy
    createSignature(true, null, certificate, key, destination, dataSources);
  }

  /**
   * Qualified binary signing from a stream. ENVELOPED is rejected, and the stream is read through
   * a non-buffered source.
   */
  @Override
  public void signBinaryQualified(InputStream dataToSign,
                                  X509Certificate certificate,
                                  PrivateKey key,
                                  SignatureType signatureType,
                                  OutputStream destination
  ) throws IOException, UniCertificateStoreManagerException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    boolean binary = true, verify = false, cacheContent = false;
    //podpisujemy
    createSignature(true, null, certificate, key, destination,
        createDataSource(null, dataToSign, signatureType,
            null, binary, verify, cacheContent));    
  }

  /**
   * Qualified binary signing of a file given by URI; ENVELOPED is rejected before the URI is
   * examined.
   */
  @Override
  public void signBinaryQualified(URI fileToSign,
                                  X509Certificate certificate,
                                  PrivateKey key,
                                  SignatureType signatureType,
                                  OutputStream destination
  ) throws IOException, UniCertificateStoreManagerException, PKIException {
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    boolean binary = true, verify = false, cacheContent = false;
    //podpisujemy
    createSignature(true, null, certificate, key, destination,
        createDataSource(fileToSign, null, signatureType,
            null, binary, verify, cacheContent));    
  }

  /**
   * Qualified binary signing with the bytes from the stream and the reference name from the URI.
   */
  @Override
  public void signBinaryQualified(InputStream dataToSign,
                                  URI fileToSign,
                                  X509Certificate certificate,
                                  PrivateKey key,
                                  SignatureType signatureType,
                                  OutputStream destination
  ) throws IOException, UniCertificateStoreManagerException, PKIException {
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == fileToSign) {
      throw new IllegalArgumentException("Parameter fileToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    boolean binary = true, verify = false, cacheContent = false;
    //podpisujemy
    createSignature(true, null, certificate, key, destination,
        createDataSource(fileToSign, dataToSign, signatureType,
            null, binary, verify, cacheContent));
  }

  /**
   * Qualified binary signing of several files, with the same two ENVELOPED checks as the
   * non-qualified version.
   */
  @Override
  public void signBinaryQualified(X509Certificate certificate,
                                  PrivateKey key,
                                  SignatureType signatureType,
                                  OutputStream destination,
                                  URI... filesToSign
  ) throws IOException, PKIException {
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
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
    if ((filesToSign.length > 1) && (signatureType.equals(SignatureType.ENVELOPED))) {
      throw new IllegalArgumentException("Too big number of files to sign " +
          "(ENVELOPED signature type supports only one file to sign)");
    }
    if (signatureType.equals(SignatureType.ENVELOPED)) {
      throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
    }
    boolean binary = true, verify = false, cacheContent = false;
    //tworzymy zrodla danych dla wszystkich plikow
    ReferenceDataSource[] dataSources = new ReferenceDataSource[filesToSign.length];
    // Each file is turned into a binary source without a filter. A failure on any URI stops the
    // call before the certification path is built.
    for (int i = 0; i < filesToSign.length; i++) {
      dataSources[i] = createDataSource(filesToSign[i], null,
          signatureType, null, binary, verify, cacheContent);
    }
    //podpisujemy
    createSignature(true, null, certificate, key, destination, dataSources);
  }

  /**
   * Countersigns without an id, as a non-qualified countersignature; addCounterSignature gets a
   * null signatureId and takes the builder path that has no id.
   */
  @Override
  public void counterSign(InputStream signature,
                          X509Certificate certificate,
                          PrivateKey key,
                          OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    // The log line is written only after every argument check has passed, so it marks the start of
    // an actual countersigning attempt.
    log.debug("Kontrasygnowanie podpisu");
    addCounterSignature(false, signature, null, certificate, key, destination);
  }

  /**
   * Countersigns the signature with the given id. Unlike the verify overloads, this one also
   * rejects ids that are blank after trimming.
   */
  @Override
  public void counterSign(InputStream signature,
                          String signatureId,
                          X509Certificate certificate,
                          PrivateKey key,
                          OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    } else if (signatureId.trim().equals("")) {
      throw new IllegalArgumentException("Parameter signatureId is empty");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    log.debug("Kontrasygnowanie podpisu, sygnatura id: " + signatureId);
    addCounterSignature(false, signature, signatureId, certificate, key, destination);
  }

  /**
   * Qualified countersignature of the signature document without an id; qualified=true selects the
   * qualified default policy and the qualified trust check.
   */
  @Override
  public void counterSignQualified(InputStream signature,
                                   X509Certificate certificate,
                                   PrivateKey key,
                                   OutputStream destination) throws IOException, UniTSTException, UniXAdESException, UniCertificateStoreManagerException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    log.debug("Kontrasygnowanie kwalifikowane podpisu");
    addCounterSignature(true, signature, null, certificate, key, destination);
  }

  /**
   * Qualified countersignature of one signature by id, with the same blank-id rule as the
   * non-qualified form.
   */
  @Override
  public void counterSignQualified(InputStream signature, String signatureId,
                                   X509Certificate certificate,
                                   PrivateKey key,
                                   OutputStream destination) throws IOException, UniTSTException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    } else if (signatureId.trim().equals("")) {
      throw new IllegalArgumentException("Parameter signatureId is empty");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    log.debug("Kontrasygnowanie podpisu, sygnatura id: " + signatureId);
    addCounterSignature(true, signature, signatureId, certificate, key, destination);
  }

  /**
   * Adds a non-qualified signature with no extra data and base directory ".". The call to
   * addSignature passes an empty varargs array.
   */
  @Override
  public void addSignXML(InputStream signature,
                         X509Certificate certificate,
                         PrivateKey key,
                         OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(false, signature, ".", certificate, key, destination);
  }

  /**
   * Same as the previous overload with a caller-given base directory, which is checked for null.
   */
  @Override
  public void addSignXML(InputStream signature,
                         String baseDir,
                         X509Certificate certificate,
                         PrivateKey key,
                         OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(false, signature, baseDir, certificate, key, destination);
  }

  /**
   * The extra data stream is wrapped in a ByteArrayReferenceDataSource built with the name-first
   * constructor, and addSignature receives it as the only data source.
   */
  @Override
  public void addSignXML(InputStream signature,
                         InputStream dataToSign,
                         X509Certificate certificate,
                         PrivateKey key,
                         OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    // The wrapper is created before the existing signature is parsed, so it is passed to
    // addSignature as an already built source.
    ReferenceDataSource dataSource = new ByteArrayReferenceDataSource("", dataToSign);
    addSignature(false, signature, ".", certificate, key, destination, dataSource);
  }

  /**
   * Adds a signature with the caller's data sources and base directory "."; dataSources is not
   * checked for null or length.
   */
  @Override
  public void addSignXML(InputStream signature,
                         X509Certificate certificate,
                         PrivateKey key,
                         OutputStream destination,
                         ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(false, signature, ".", certificate, key, destination, dataSources);
  }

  /**
   * Adds a signature with the caller's data sources and base directory; baseDir must be non-null,
   * but dataSources is passed on as given.
   */
  @Override
  public void addSignXML(InputStream signature,
                         String baseDir,
                         X509Certificate certificate,
                         PrivateKey key,
                         OutputStream destination,
                         ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(false, signature, baseDir, certificate, key, destination, dataSources);
  }

  /**
   * The call made here is identical to the one in the matching addSignXML overload. Nothing in
   * this method marks the data as binary, so the builder alone decides how the new signature
   * treats it.
   */
  @Override
  public void addSignBinary(InputStream signature,
                            X509Certificate certificate,
                            PrivateKey key,
                            OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(false, signature, ".", certificate, key, destination);
  }

  /**
   * This is the binary counterpart of addSignXML with a base directory, and it makes the same
   * addSignature call.
   */
  @Override
  public void addSignBinary(InputStream signature,
                            String baseDir,
                            X509Certificate certificate,
                            PrivateKey key,
                            OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(false, signature, baseDir, certificate, key, destination);
  }

  /**
   * Wraps the data stream the same way as addSignXML with a stream and adds a non-qualified
   * signature with base directory ".".
   */
  @Override
  public void addSignBinary(InputStream signature,
                            InputStream dataToSign,
                            X509Certificate certificate,
                            PrivateKey key,
                            OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    ReferenceDataSource dataSource = new ByteArrayReferenceDataSource("", dataToSign);
    addSignature(false, signature, ".", certificate, key, destination, dataSource);
  }

  /**
   * Passes the caller's data sources unchanged with base directory "."; no binary flag is set on
   * them here.
   */
  @Override
  public void addSignBinary(InputStream signature,
                            X509Certificate certificate,
                            PrivateKey key,
                            OutputStream destination,
                            ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(false, signature, ".", certificate, key, destination, dataSources);
  }

  /**
   * Passes the caller's data sources and base directory to addSignature as a non-qualified
   * signature.
   */
  @Override
  public void addSignBinary(InputStream signature,
                            String baseDir,
                            X509Certificate certificate,
                            PrivateKey key,
                            OutputStream destination,
                            ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(false, signature, baseDir, certificate, key, destination, dataSources);
  }

  /**
   * Adds a qualified signature with no extra data and base directory "."; qualified=true selects
   * the qualified default policy unless one is set.
   */
  @Override
  public void addSignXMLQualified(InputStream signature,
                                  X509Certificate certificate,
                                  PrivateKey key,
                                  OutputStream destination
  ) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(true, signature, ".", certificate, key, destination);
  }

  /**
   * Qualified form of adding a signature with a caller-given base directory and no extra data.
   */
  @Override
  public void addSignXMLQualified(InputStream signature,
                                  String baseDir,
                                  X509Certificate certificate,
                                  PrivateKey key,
                                  OutputStream destination
  ) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(true, signature, baseDir, certificate, key, destination);
  }

  /**
   * Wraps the data stream in a ByteArrayReferenceDataSource and adds a qualified signature over it
   * with base directory ".".
   */
  @Override
  public void addSignXMLQualified(InputStream signature,
                                  InputStream dataToSign,
                                  X509Certificate certificate,
                                  PrivateKey key,
                                  OutputStream destination
  ) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    // The wrapper is built the same way as in the non-qualified version, so only the qualified
    // flag differs between the two paths.
    ReferenceDataSource dataSource = new ByteArrayReferenceDataSource("", dataToSign);
    addSignature(true, signature, ".", certificate, key, destination, dataSource);
  }

  /**
   * Adds a qualified signature with the caller's data sources and base directory "."; dataSources
   * is not checked.
   */
  @Override
  public void addSignXMLQualified(InputStream signature,
                                  X509Certificate certificate,
                                  PrivateKey key,
                                  OutputStream destination,
                                  ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(true, signature, ".", certificate, key, destination, dataSources);
  }

  /**
   * Adds a qualified signature with the caller's data sources and base directory; baseDir must be
   * non-null.
   */
  @Override
  public void addSignXMLQualified(InputStream signature,
                                  String baseDir,
                                  X509Certificate certificate,
                                  PrivateKey key,
                                  OutputStream destination,
                                  ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(true, signature, baseDir, certificate, key, destination, dataSources);
  }

  /**
   * Qualified binary form without extra data; the addSignature call is the same as in
   * addSignXMLQualified without data.
   */
  @Override
  public void addSignBinaryQualified(InputStream signature,
                                     X509Certificate certificate,
                                     PrivateKey key,
                                     OutputStream destination
  ) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(true, signature, ".", certificate, key, destination);
  }

  /**
   * Qualified binary form with a base directory; it passes the same arguments as the XML variant.
   */
  @Override
  public void addSignBinaryQualified(InputStream signature,
                                     String baseDir,
                                     X509Certificate certificate,
                                     PrivateKey key,
                                     OutputStream destination
  ) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(true, signature, baseDir, certificate, key, destination);
  }

  /**
   * Wraps the binary data stream in a ByteArrayReferenceDataSource and adds a qualified signature
   * with base directory ".".
   */
  @Override
  public void addSignBinaryQualified(InputStream signature,
                                     InputStream dataToSign,
                                     X509Certificate certificate,
                                     PrivateKey key,
                                     OutputStream destination
  ) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == dataToSign) {
      throw new IllegalArgumentException("Parameter dataToSign is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    ReferenceDataSource dataSource = new ByteArrayReferenceDataSource("", dataToSign);
    addSignature(true, signature, ".", certificate, key, destination, dataSource);
  }

  /**
   * Qualified binary form with the caller's data sources and base directory ".".
   */
  @Override
  public void addSignBinaryQualified(InputStream signature,
                                     X509Certificate certificate,
                                     PrivateKey key,
                                     OutputStream destination,
                                     ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(true, signature, ".", certificate, key, destination, dataSources);
  }

  /**
   * Qualified binary form with the caller's data sources and base directory, both passed on
   * unchanged after the null checks.
   */
  @Override
  public void addSignBinaryQualified(InputStream signature,
                                     String baseDir,
                                     X509Certificate certificate,
                                     PrivateKey key,
                                     OutputStream destination,
                                     ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    if (null == certificate) {
      throw new IllegalArgumentException("Parameter certificate is null");
    }
    if (null == key) {
      throw new IllegalArgumentException("Parameter key is null");
    }
    if (!KeyUtils.isKeyPair(key, certificate.getPublicKey())) {
      throw new IllegalArgumentException("Signing key and certificate public key are not pair");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    addSignature(true, signature, baseDir, certificate, key, destination, dataSources);
  }
  
  /**
   * With three arguments only the varargs overload of validateSignature applies, so it receives an
   * empty ReferenceDataSource array and validates using what the signature document itself
   * provides.
   */
  @Override
  public void validate(InputStream signature
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    // Passing null as the id validates all signatures and not a chosen one.
    validateSignature(null, signature, ".");
  }

  /**
   * Same as validate(signature), but the references in the document are resolved against the given
   * base directory instead of ".".
   */
  @Override
  public void validate(InputStream signature,
                       String baseDir
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    validateSignature(null, signature, baseDir);
  }

  /**
   * The fourth argument is an InputStream, so Java picks the validateSignature overload that
   * buffers signedData when there is more than one equivalent signature, rather than the varargs
   * overload.
   */
  @Override
  public void validate(InputStream signature,
                       InputStream signedData
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
      throw new IllegalArgumentException("Parameter signedData is null");
    }
    validateSignature(null, signature, ".", signedData);
  }

  /**
   * This is the stream-data variant with a caller-given base directory; it logs once before
   * delegating.
   */
  @Override
  public void validate(InputStream signature,
                       InputStream signedData,
                       String baseDir
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (signature == null) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
      throw new IllegalArgumentException("Parameter signedData is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    log.debug("Walidacja podpisu");
    validateSignature(null, signature, baseDir, signedData);
  }

  /**
   * This overload validates one signature by id and rejects both null and blank ids, while the
   * validate overloads that also take data sources reject only null.
   */
  @Override
  public void validate(String signatureId,
                       InputStream signature
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    } else if (signatureId.trim().equals("")) {
      throw new IllegalArgumentException("Parameter signatureId is empty");
    }
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    validateSignature(signatureId, signature, ".");
  }

  /**
   * Validates one signature by id against a caller-given base directory, with the same blank-id
   * rule.
   */
  @Override
  public void validate(String signatureId,
                       InputStream signature,
                       String baseDir
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    } else if (signatureId.trim().equals("")) {
      throw new IllegalArgumentException("Parameter signatureId is empty");
    }
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    validateSignature(signatureId, signature, baseDir);
  }

  /**
   * Validates one signature by id against signed data read from a stream; the stream is buffered
   * only if the document has more than one equivalent signature.
   */
  @Override
  public void validate(String signatureId,
                       InputStream signature,
                       InputStream signedData
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    } else if (signatureId.trim().equals("")) {
      throw new IllegalArgumentException("Parameter signatureId is empty");
    }
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
      throw new IllegalArgumentException("Parameter signedData is null");
    }
    validateSignature(signatureId, signature, ".", signedData);
  }

  /**
   * Validates one signature by id with stream data and a base directory, and logs the id before
   * delegating.
   */
  @Override
  public void validate(String signatureId,
                       InputStream signature,
                       InputStream signedData,
                       String baseDir
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    } else if (signatureId.trim().equals("")) {
      throw new IllegalArgumentException("Parameter signatureId is empty");
    }
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
      throw new IllegalArgumentException("Parameter signedData is null");
    }
    if (null == baseDir) {
      throw new IllegalArgumentException("Parameter baseDir is null");
    }
    log.debug("Walidacja podpisu, sygnatura id: " + signatureId);
    validateSignature(signatureId, signature, baseDir, signedData);
  }

  /**
   * With no data argument, the varargs verifySignature overload receives an empty array. Because
   * no id is given, XADES_A is accepted.
   */
  @Override
  public void verify(InputStream signature,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == validationDataFormat) {
      throw new IllegalArgumentException("Parameter validationDataFormat is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    verifySignature(null, signature, ".", validationDataFormat, false, destination);
  }

  /**
   * Single-signature verification with no extra data; formats at or above XADES_A's level are
   * rejected before the destination is checked.
   */
  @Override
  public void verify(String signatureId,
                     InputStream signature,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(signatureId, signature, ".", validationDataFormat, false, destination);
  }

  /**
   * Verifies all signatures, with no extra data, against a caller-given base directory.
   */
  @Override
  public void verify(InputStream signature,
                     String baseDir,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(null, signature, baseDir, validationDataFormat, false, destination);
  }

  /**
   * Verifies one signature by id against a base directory; the XADES_A rule is checked after the
   * format null check.
   */
  @Override
  public void verify(String signatureId,
                     InputStream signature,
                     String baseDir,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(signatureId, signature, baseDir, validationDataFormat, false, destination);
  }

  /**
   * The InputStream argument selects the verifySignature overload that buffers signedData when
   * there are several equivalent signatures or when the format is XADES_A.
   */
  @Override
  public void verify(InputStream signature,
                     InputStream signedData,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
      throw new IllegalArgumentException("Parameter signedData is null");
    }
    if (null == validationDataFormat) {
      throw new IllegalArgumentException("Parameter validationDataFormat is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    verifySignature(null, signature, ".", validationDataFormat, false, destination, signedData);
  }

  /**
   * Single-signature stream verification. XADES_A is rejected here, so the XADES_A buffering rule
   * inside verifySignature cannot apply to this path.
   */
  @Override
  public void verify(String signatureId,
                     InputStream signature,
                     InputStream signedData,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    }
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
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
    verifySignature(signatureId, signature, ".", validationDataFormat, false, destination, signedData);
  }

  /**
   * Verifies all signatures against stream data and a base directory; XADES_A is allowed and
   * forces buffering.
   */
  @Override
  public void verify(InputStream signature,
                     InputStream signedData,
                     String baseDir,
                     ValidationDataFormat validationDataFormat,
                     OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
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
    verifySignature(null, signature, baseDir, validationDataFormat, false, destination, signedData);
  }

  /**
   * Qualified verification of all signatures with no extra data; it passes an empty data source
   * array and the qualified default verification policy.
   */
  @Override
  public void verifyQualified(InputStream signature,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == validationDataFormat) {
      throw new IllegalArgumentException("Parameter validationDataFormat is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    verifySignature(null, signature, ".", validationDataFormat, true, destination);
  }

  /**
   * Qualified verification of one signature by id, with formats limited to levels below XADES_A.
   */
  @Override
  public void verifyQualified(String signatureId,
                              InputStream signature,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(signatureId, signature, ".", validationDataFormat, true, destination);
  }

  /**
   * Qualified verification of all signatures against a caller-given base directory.
   */
  @Override
  public void verifyQualified(InputStream signature,
                              String baseDir,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(null, signature, baseDir, validationDataFormat, true, destination);
  }

  /**
   * Qualified single-signature verification with a base directory, with the same XADES_A
   * restriction.
   */
  @Override
  public void verifyQualified(String signatureId,
                              InputStream signature,
                              String baseDir,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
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
    verifySignature(signatureId, signature, baseDir, validationDataFormat, true, destination);
  }

  /**
   * Qualified verification against stream data; the stream is buffered for XADES_A or for several
   * equivalent signatures.
   */
  @Override
  public void verifyQualified(InputStream signature,
                              InputStream signedData,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
      throw new IllegalArgumentException("Parameter signedData is null");
    }
    if (null == validationDataFormat) {
      throw new IllegalArgumentException("Parameter validationDataFormat is null");
    }
    if (null == destination) {
      throw new IllegalArgumentException("Parameter destination is null");
    }
    verifySignature(null, signature, ".", validationDataFormat, true, destination, signedData);
  }

  /**
   * Qualified single-signature verification against stream data. The stream is buffered only if
   * the document holds more than one equivalent signature.
   */
  @Override
  public void verifyQualified(String signatureId,
                              InputStream signature,
                              InputStream signedData,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signatureId) {
      throw new IllegalArgumentException("Parameter signatureId is null");
    }
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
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
    verifySignature(signatureId, signature, ".", validationDataFormat, true, destination, signedData);
  }

  /**
   * Qualified verification of all signatures against stream data and a base directory.
   */
  @Override
  public void verifyQualified(InputStream signature,
                              InputStream signedData,
                              String baseDir,
                              ValidationDataFormat validationDataFormat,
                              OutputStream destination
  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
    if (null == signature) {
      throw new IllegalArgumentException("Parameter signature is null");
    }
    if (null == signedData) {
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
    verifySignature(null, signature, baseDir, validationDataFormat, true, destination, signedData);
  }

  /**
   * Returns the raw content of the policy set on this instance, or null when none is set. Default
   * policies are never returned here, even though signing falls back to them.
   */
  @Override
  public byte[] getSignaturePolicy() {
    if (null == this.signaturePolicy) {
      return null;
    }
    return this.signaturePolicy.getContent();
  }

  @Override
  public void setSignaturePolicy(byte[] signaturePolicy) throws UniXAdESException {
    // null clears the policy, so later signing falls back to a default signing
    // policy.
    if (signaturePolicy == null) {
      this.signaturePolicy = null;
      return;
    }
    // The bytes are wrapped in a stream and parsed by the stream overload, so both setters share
    // the same parsing and error handling.
    setSignaturePolicy(new ByteArrayInputStream(signaturePolicy));
  }

  /**
   * A null stream clears the policy just as a null array does, so the next signing call uses the
   * default policy for its qualified flag.
   */
  @Override
  public void setSignaturePolicy(InputStream signaturePolicy) throws UniXAdESException {
    if (signaturePolicy == null) {
      this.signaturePolicy = null;
      return;
    }
    // The field is assigned only after parsing succeeds, so a policy that fails to parse leaves
    // the previous policy in place and throws UniXAdESException.
    try {
      this.signaturePolicy = new XMLSignaturePolicy(signaturePolicy);
    } catch (Exception e) {
      log.error("Błąd podczas ustawiania polityki podpisu", e);
      throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
    }
  }

  /**
   * Parses the signature document and wraps each XAdESSignature returned by getSignatures(true) in
   * an XAdESSignatureInfo, in the collection's iteration order. The list is a SignatureInfoList,
   * and a document with no signatures gives an empty list.
   */
  @Override
  public List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException {
    List<SignatureInfo> result = new SignatureInfoList();
    SignatureBuilder signatureBuilder =
        new SignatureBuilder(signature, this.signProperties);
    Collection<XAdESSignature> equivalentSignatures = signatureBuilder.getSignatures(true);
    for (XAdESSignature equivalentSignature : equivalentSignatures) {
      result.add(new XAdESSignatureInfo(equivalentSignature));
    }
    return result;
  }

  /**
   * Parses the signature document with the current SignProperties and returns whatever the builder
   * finds for objectId.
   */
  @Override
  public XMLObject getXMLObjectById(InputStream signature, String objectId) throws IOException, PKIException {
    SignatureBuilder signatureBuilder =
        new SignatureBuilder(signature, this.signProperties);
    return signatureBuilder.getXMLObject(objectId);
  }

  /**
   * Parses the signature document and lets the builder write its content to the destination.
   */
  @Override
  public void getContent(InputStream signature, OutputStream destination) throws IOException, PKIException {
    SignatureBuilder signatureBuilder =
        new SignatureBuilder(signature, this.signProperties);
    signatureBuilder.getContent(destination);
  }

  /**
   * Selects the content by both signature id and reference id before writing it to the
   * destination.
   */
  @Override
  public void getContent(InputStream signature, String signatureId, String referenceId, OutputStream destination)
      throws IOException, PKIException {
    SignatureBuilder signatureBuilder =
        new SignatureBuilder(signature, this.signProperties);
    signatureBuilder.getContent(signatureId, referenceId, destination);
  }

  /**
   * Wraps the document stream in an InputStreamReferenceDataSource using the stream-first
   * constructor, so it is read as a stream and not buffered, and asks the builder to check it
   * against the signature.
   */
  @Override
  public void checkDataAndSignature(InputStream signature, InputStream document) throws IOException, PKIException {
    SignatureBuilder signatureBuilder =
        new SignatureBuilder(signature, this.signProperties);
    signatureBuilder.checkDataAndSignatureCompatibility(new InputStreamReferenceDataSource(document, ""));
  }

  /**
   * Parses the signature document and returns the OCSP values collected by the builder as raw byte
   * arrays.
   */
  @Override
  public List<byte[]> getOCSPValues(InputStream signature) throws IOException, PKIException {
    SignatureBuilder signatureBuilder =
        new SignatureBuilder(signature, this.signProperties);
    return signatureBuilder.getAllOCSPValues();
  }

  /**
   * null is rejected so that every SignatureBuilder made later always receives non-null
   * properties. The object is stored by reference, so later changes the caller makes to it affect
   * later operations.
   */
  @Override
  public void setSignProperties(SignProperties signProperties) {
    if (null == signProperties) {
      throw new IllegalArgumentException("Parameter signProperties is null");
    }
    this.signProperties = signProperties;
  }

  /**
   * Returns the stored object itself, so changing it changes the properties used by later signing
   * and reading calls.
   */
  @Override
  public SignProperties getSignProperties() {
    return this.signProperties;
  }

  /**
   * null is rejected so that getVerifyProperties, which validateSignature and verifySignature pass
   * to the factory, never returns null.
   */
  @Override
  public void setVerifyProperties(VerifyProperties props) {
    if (null == props) {
      throw new IllegalArgumentException("Parameter verifyProperties is null");
    }
    this.verifyProperties = props;
  }

  /**
   * Returns the stored object itself; validateSignature and verifySignature read it through this
   * getter at the start of each call.
   */
  @Override
  public VerifyProperties getVerifyProperties() {
    return this.verifyProperties;
  }
}
