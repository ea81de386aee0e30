/*
 * Signs PDF documents with detached PKCS#7 signatures and checks the signatures already in them,
 * reading its options (digest algorithm, timestamp, visible field, page, image, reason, place)
 * from a lazily created SignProperties under string keys. Each signing entry point first checks
 * its arguments and the certificate's usage, then runs createSignature: build the chain, reserve
 * room for the signature, digest the covered byte ranges, embed the signature, and check it again
 * on the written bytes. The validate methods check only integrity, the verify methods add
 * key-usage and certification-path checks, and getSignatures lists what each signature carries.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SignedData;
import iaik.smime.ess.utils.ESSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Implementacja interfejsu {@link UniPDF}
 */
class PdfSignerImpl implements UniPDF
{
  /**
   * Used by getDigestAlgorithm whenever the digest property is missing or blank.
   */
  private static final String DEFAULT_DIGEST_ALG = "SHA-256";

  private static final Logger LOG = LoggerFactory.getLogger(PdfSignerImpl.class);

  private SignProperties signProperties;

  /**
   * PDF version passed to the stamper; '\0' keeps the version of the original document.
   */
  private char pdfVersion = 0;

  /**
   * Loading the PDF library's Document class here makes a missing library fail at construction,
   * wrapped in a RuntimeException, instead of at the first sign or verify call.
   */
  PdfSignerImpl()
  {
    try
    {
      Class.forName("com.lowagie.text.Document");
    }
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void sign(final InputStream input, final X509Certificate signingCertificate, final PrivateKey privateKey,
      final OutputStream output) throws IOException, UniPDFException, IllegalArgumentException
  {
    // The usage check runs before any stream is read, so a rejected certificate leaves both
    // streams untouched.
    checkDigitalSignatureCert(input, signingCertificate, privateKey, output);

    // The false flag writes a new file rather than an incremental update, so signatures already in
    // the input are not carried over as valid ones; addSign passes true.
    createSignature(input, signingCertificate, privateKey, output, false);
  }

  @Override
  public void signQualified(final InputStream input, final X509Certificate signingCertificate,
      final PrivateKey privateKey, final OutputStream output) throws IOException, UniPDFException
  {
    checkQualifiedCert(input, signingCertificate, privateKey, output);

    createSignature(input, signingCertificate, privateKey, output, false);
  }

  @Override
  public void addSign(final InputStream input, final X509Certificate signingCertificate, final PrivateKey privateKey,
      final OutputStream output) throws IOException, UniPDFException
  {
    checkDigitalSignatureCert(input, signingCertificate, privateKey, output);

    // Append mode adds the signature as an incremental update after the existing bytes, so earlier
    // revisions and the signatures covering them stay as written.
    createSignature(input, signingCertificate, privateKey, output, true);
  }

  @Override
  public void addSignQualified(final InputStream input, final X509Certificate signingCertificate,
      final PrivateKey privateKey, final OutputStream output) throws IOException, UniPDFException
  {
    checkQualifiedCert(input, signingCertificate, privateKey, output);

    createSignature(input, signingCertificate, privateKey, output, true);
  }

  protected void createSignature(InputStream input, final X509Certificate signingCertificate,
      final PrivateKey privateKey, OutputStream output, boolean multisign) throws UniPDFException
  {
    // This runs before the try block, so an invalid algorithm name reaches the caller as the
    // IllegalArgumentException itself, not wrapped in UniPDFException.
    String digestAlgorithm = getDigestAlgorithm();
    PdfName filter = PdfSignatureAppearance.WINCER_SIGNED;

    // do not currently support revocation data
    CRL[] crlList = null;
    byte[] ocspResponseData = null;

    try
    {
      // The chain comes from the certificate store rather than from the caller, so signing fails,
      // wrapped in UniPDFException, when no certification path can be built for the signing
      // certificate.
      Certificate[] signingCertificateChain = UniCertificateStoreManagerFactory.getInstance()
          .getCertificationPath(signingCertificate).getPath().toArray(new Certificate[0]);

      UniTSAClient tsaClient = null;
      // Without the flag tsaClient stays null and getEncodedPKCS7 embeds no timestamp token.
      if (isTimestampRequested())
      {
        LOG.debug("Using timestamp");
        tsaClient = new UniTSAClient(getSignProperties());
      }

      // create PDF stamper to give PDF document a signature apperance
      PdfReader reader = new PdfReader(input);
      // Passing multisign as the append flag is what separates sign from addSign.
      PdfStamper stamp = PdfStamper.createSignature(reader, output, pdfVersion, null, multisign);

      PdfSignatureAppearance sap = stamp.getSignatureAppearance();
      sap.setCrypto(privateKey, signingCertificateChain, crlList, filter);

      // getSignatureReason reads the field directly; the getDigestAlgorithm call above has already
      // gone through getSignProperties, so the properties exist by this point.
      sap.setReason(getSignatureReason());
      sap.setLocation(getSignatureLocation());

      if (isVisibleSignature())
      {
        setupVisibleSignature(sap);
      }

      // The signature dictionary is built by hand with the detached PKCS#7 subfilter and copies
      // reason, location and date from the appearance, so the visible field and the dictionary
      // agree.
      PdfSignature dic = new PdfSignature(filter, PdfName.ADBE_PKCS7_DETACHED);
      dic.setReason(sap.getReason());
      dic.setLocation(sap.getLocation());
      dic.setDate(new PdfDate(sap.getSignDate()));
      sap.setCryptoDictionary(dic);

      // Size of the signature slot in bytes. The chain, any timestamp token and the signed
      // attributes must fit in it, or the length check below stops the signing.
      int contentEstimated = 15000;
      HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
      // The reserved CONTENTS entry is a hex string, two characters per byte plus the two angle
      // brackets: 15000 * 2 + 2 = 30002 characters.
      exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
      // preClose fixes the layout and byte ranges of the output. Everything except the reserved
      // CONTENTS gap is final after this, and that is what gets digested next.
      sap.preClose(exc);

      PdfPKCS7 sgn = new PdfPKCS7(privateKey, signingCertificateChain, crlList, digestAlgorithm, null, false);

      byte[] pdfDocumentDigest = computeDigest(sap, digestAlgorithm);

      Calendar cal = Calendar.getInstance();
      // The same Calendar is passed here and to getEncodedPKCS7 so that the signed attributes and
      // the encoded signature carry one signing time.
      byte[] authenticatedAttributeBytes = sgn.getAuthenticatedAttributeBytes(pdfDocumentDigest, cal, ocspResponseData);
      // Feeding the DER authenticated attributes into the signer makes the private key sign those
      // attributes, which include the document digest, not the document bytes directly.
      sgn.update(authenticatedAttributeBytes, 0, authenticatedAttributeBytes.length);

      byte[] encodedPdfPkcs7 = sgn.getEncodedPKCS7(pdfDocumentDigest, cal, tsaClient, ocspResponseData);

      // A signature longer than the reserved slot cannot be written without moving the byte
      // ranges. The generic catch below turns this into a UniPDFException.
      if (contentEstimated < encodedPdfPkcs7.length)
      {
        throw new Exception("Not enough space");
      }

      // The array is padded with zeros up to exactly contentEstimated bytes, so the hex string
      // fills the 30002-character gap that preClose reserved.
      byte[] outc = new byte[contentEstimated];
      System.arraycopy(encodedPdfPkcs7, 0, outc, 0, encodedPdfPkcs7.length);

      PdfDictionary dic2 = new PdfDictionary();

      dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));
      // close writes the final CONTENTS into the gap and finishes the output stream. After this
      // the document is complete.
      sap.close(dic2);

      SignedData signedData;
      // The signature just produced is decoded again and checked against the covered byte ranges
      // of the written document. A mismatch throws out of verify and the call fails even though
      // the output has already been written.
      signedData = new SignedData(DerCoder.decode(encodedPdfPkcs7));

      signedData.setInputStream(sap.getRangeStream());

      signedData.verify(ESSUtil.convertCertificate(signingCertificate));
    }
    catch (InvalidPdfException e)
    {
      throw new IllegalArgumentException("Unsupported PDF file", e);
    }
    catch (BadPasswordException e)
    {
      throw new UniPDFException(e, PKIErrorCode.UNI_PDF_DOCUMENT_IS_PROTECTED);
    }
    catch (Exception e)
    {
      // Logged here because the wrapped exception may be mapped to a generic error code by the
      // caller.
      LOG.error("", e);
      throw new UniPDFException(e);
    }
  }

  /**
   * konfiguruje jaki ta bedzie "wizualizacja" - wyglad podpisu w dokumencie pdf
   * 
   * @param appearance
   */
  protected void setupVisibleSignature(final PdfSignatureAppearance appearance)
  {
    // A random UUID in the field name keeps each new field distinct from fields already in the
    // document, which matters when several signatures are appended.
    appearance.setVisibleSignature(getSignatureRectangle(), getSignaturePage(), "Signature-" + UUID.randomUUID().toString());
    applySignatureImage(appearance);
  }

  /**
   * ustawia grafike - obrazek do ramki podpisu - jezeli dostarczono
   * 
   * @param appearance
   */
  protected void applySignatureImage(final PdfSignatureAppearance appearance)
  {
    final Image image = getSignatureImage();
    if (image == null)
    {
      return;
    }

    // Layered Acrobat 6 appearance together with graphic-and-description rendering draws the image
    // next to the signature text. When there is no image these settings are skipped and the
    // default text-only appearance remains.
    appearance.setAcro6Layers(true);
    appearance.setSignatureGraphic(image);
    appearance.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
  }

  /**
   * pobiera z konfiguracji grafiki (obrazek) do wyswietlenia w pdf - w "ramce podpisu" - jako "eksponat" sygnatury.
   * 
   * @return
   */
  protected Image getSignatureImage()
  {
    // Read signature image
    final Object value = getSignProperties().get("pdf.signature.image");
    Image result = null;
    if (value != null)
    {
      try
      {
        if (value instanceof String)
        {
          // A String goes to Image.getInstance(String), which treats it as a file name or URL.
          result = Image.getInstance((String) value);
        }
        else if (value instanceof URL)
        {
          result = Image.getInstance((URL) value);
        }
        else if (value instanceof byte[])
        {
          // Any other value type leaves result null, and so does a load failure in the catch
          // below; either way the field is drawn without a graphic.
          result = Image.getInstance((byte[]) value);
        }
      }
      catch (final Exception e)
      {
        LOG.warn("Nie można załadować grafiki do wyświetlenia w polu wizualizacji podpisu", e);
      }
    }
    return result;
  }

  protected int getSignaturePage()
  {
    Object pageProp = getSignProperties().get("pdf.signature.page.no");

    Integer page;
    // domyslna wartosc
    page = 1;

    if (pageProp != null)
    {
      boolean warnOnDefault = true;
      if (pageProp instanceof String)
      {
        try
        {
          page = Integer.parseInt((String) pageProp);
        }
        catch (NumberFormatException e)
        {
          LOG.warn("Niepoprawna wartość parametru pdf.signature.page.no"
              + ". Oczekiwano wartości liczbowej, a otrzymano inną. Przekazana wartość: " + pageProp);
        }
      }
      else if (pageProp instanceof Number)
      {
        // A fractional Number is truncated by intValue, so 2.7 selects page 2.
        page = ((Number) pageProp).intValue();
      }
      else
      {
        LOG.warn("Niepoprawna wartość parametru pdf.signature.page.no"
            + ". Oczekiwano wartości liczbowej, a otrzymano inną. Przekazana wartość: " + pageProp);
      }
      // Zero and negative pages fall back to 1. Page numbers beyond the document's length are not
      // checked here.
      if (page == null || page <= 0)
      {
        page = 1;
        if (warnOnDefault)
        {
          LOG.warn("Ustawiam parametr pdf.signature.page.no na wartość domyślną (1).");
        }
      }
    }
    return page;
  }

  public void validate(InputStream input) throws IOException, UniPDFException
  {
    if (input == null)
    {
      throw new IllegalArgumentException("document input stream is null");
    }

    // A null id makes validateStream check every signature in the document.
    validateStream(input, null);
  }

  @Override
  public void validate(InputStream input, String signatureId) throws IOException, UniPDFException
  {
    if (input == null)
    {
      throw new IllegalArgumentException("document input stream is null");
    }
    else if (StringUtils.isBlank(signatureId))
    {
      // A blank id is rejected here rather than passed on, because validateStream would treat it
      // as a request to check every signature.
      throw new IllegalArgumentException("signature id is null");
    }

    validateStream(input, signatureId);
  }

  protected void validateStream(final InputStream input, final String signatureId) throws IllegalArgumentException,
      IOException, UniPDFException
  {
    try
    {
      PdfReader reader = new PdfReader(input);
      AcroFields fields = reader.getAcroFields();
      ArrayList<String> signatures;

      signatures = fields.getSignatureNames();

      // A document without signatures is reported as a bad argument, not as a failed check.
      if (signatures.isEmpty())
      {
        throw new IllegalArgumentException("PDF document doesn't have any signatures to be validate");
      }

      if (StringUtils.isNotBlank(signatureId))
      {
        validateSignature(fields, signatureId);
      }
      else
      {
        for (String signatureName : signatures)
        {
          validateSignature(fields, signatureName);
        }
      }
    }
    catch (InvalidPdfException e)
    {
      throw new IllegalArgumentException("Unsupported PDF file", e);
    }
    catch (IllegalArgumentException e)
    {
      // Rethrown unchanged so that the generic catch below does not wrap argument errors,
      // including the unknown-signature error from validateSignature.
      throw e;
    }
    catch (Exception e)
    {
      // Anything else, including a UniPDFException from validateSignature, ends up wrapped in a
      // new UniPDFException.
      throw new UniPDFException(e);
    }
  }

  /**
   * sprawdza czy podpis pn "signatureName" jest poprawny - dokumentu. ("integralnosc dokumentu")
   */
  protected void validateSignature(final AcroFields fields, String signatureName) throws UniPDFException
  {
    try
    {
      LOG.debug("Signature name: " + signatureName);
      // The coverage and revision facts are only logged. A signature that covers an earlier
      // revision is not rejected here.
      LOG.debug("Signature covers whole document: " + fields.signatureCoversWholeDocument(signatureName));
      LOG.debug("Document revision: " + fields.getRevision(signatureName) + " of " + fields.getTotalRevisions());

      // verifySignature rebuilds the PKCS#7 object from the named field and returns null when no
      // signature has that name.
      PdfPKCS7 pk = fields.verifySignature(signatureName);

      if (pk == null)
      {
        throw new IllegalArgumentException("Signature '" + signatureName + "' not found");
      }

      LOG.debug("Subject: " + PdfPKCS7.getSubjectFields(pk.getSigningCertificate()));

      // verify compares the digest of the covered bytes and the signature value; false means the
      // document or the signature was changed.
      if (!pk.verify())
      {
        throw new UniPDFException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, signatureName);
      }
    }
    catch (SignatureException e)
    {
      throw new UniPDFException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, signatureName);
    }
  }

  @Override
  public void verify(InputStream input) throws IOException, UniPDFException
  {
    requireStream(input);

    // The false flag skips the qualified-certificate check but keeps the digital-signature usage
    // and certification-path checks.
    verifyStream(input, false, null);
  }

  @Override
  public void verify(final InputStream input, String signatureId) throws IOException, UniPDFException
  {
    requireStream(input);
    if (StringUtils.isBlank(signatureId))
    {
      throw new IllegalArgumentException("Signature id is null or empty");
    }

    verifyStream(input, false, signatureId);
  }

  @Override
  public void verifyQualified(InputStream input) throws IOException, UniPDFException
  {
    requireStream(input);

    // The true flag adds the qualified-certificate check before the usage and path checks.
    verifyStream(input, true, null);
  }

  @Override
  public void verifyQualified(final InputStream input, String signatureId) throws IOException, UniPDFException
  {
    requireStream(input);
    if (StringUtils.isBlank(signatureId))
    {
      throw new IllegalArgumentException("Signature id is null or empty");
    }

    verifyStream(input, true, signatureId);
  }

  /**
   * weryfikuje podpis w dokumencie pdf
   * 
   * @param input strumien z dokumentem pdf
   * @param qualified czy chcemy aby sprawdzano kwalifikowanos c podpisu.
   * @param signatureId id podpisu do zweryfikowania
   * @throws UniPDFException
   */
  protected void verifyStream(final InputStream input, final boolean qualified, final String signatureId)
      throws UniPDFException
  {
    try
    {
      PdfReader reader = new PdfReader(input);
      AcroFields fields = reader.getAcroFields();
      ArrayList<String> signatures;

      signatures = fields.getSignatureNames();

      if (signatures.isEmpty())
      {
        throw new IllegalArgumentException("PDF document doesn't have any signatures to verify");
      }

      // jezeli id jest puste weryfikuje wszystkie podpisy w dokumencie:
      if (StringUtils.isBlank(signatureId))
      {
        // Signatures are checked in order and the first failure stops the loop, so later
        // signatures are not checked.
        for (String signatureName : signatures)
        {
          verifyAcroSignature(fields, signatureName, qualified);
        }
      }
      else
      {
        verifyAcroSignature(fields, signatureId, qualified);
      }

    }
    catch (InvalidPdfException e)
    {
      throw new IllegalArgumentException("Unsupported PDF file", e);
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (UniPDFException e)
    {
      // Rethrown as is so that the error code set in verifyAcroSignature reaches the caller.
      throw e;
    }
    catch (PKIException e)
    {
      // Other PKI errors, such as those from the certification path check, keep their code and
      // parameters when wrapped.
      throw new UniPDFException(e, e.getErrorCode(), e.getErrorCodeParams());
    }
    catch (Exception e)
    {
      throw new UniPDFException(e);
    }
  }

  /**
   * Weryfikuje podpis (i zgodnosc z wymagan) w <strong>dokumencie acro</strong>, ktorego reprezentacja jest obiekt
   * {@link AcroFields}.<br>
   * Weryfikacja integralnosci podpisu ({@link #validateSignature(AcroFields, String)}), a nastepnie sprawdzenie
   * przeznaczenia certyfikatu (np. nonrepudation) <strong>podpisu</strong> i na koniec sprawdzenie calego
   * certyfikacyjnego podpisującego dokument.<br>
   * 
   * @param fields
   * @param qualified
   * @param signatureName
   * @throws CertificateException
   * @throws PKIException
   * @throws InvalidKeyException
   * @throws KeyStoreException
   * @throws SignatureException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  protected void verifyAcroSignature(final AcroFields fields, final String signatureName, final boolean qualified)
      throws CertificateException, PKIException, InvalidKeyException, KeyStoreException, SignatureException,
      NoSuchProviderException, NoSuchAlgorithmException, IOException
  {
    // integralnosc danych
    validateSignature(fields, signatureName);

    // Read a second time to get at the certificate. The call above has already thrown if the name
    // is unknown, so signature is not null here.
    PdfPKCS7 signature = fields.verifySignature(signatureName);

    X509Certificate signingCertificate = signature.getSigningCertificate();

    // sprawdz czy certyfikat jest na kwalifikowanos c podpisu

    if (qualified)
    {
      // Checked before digital-signature usage, so a certificate failing both checks is reported
      // as not qualified.
      if (!CertificateUsage.isQualified(signingCertificate))
      {
        // certyfikat nie qualified
        throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
            CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
      }
    }

    // zawsze sprawdz czy certyfikat jest na podpis cyfrowy
    if (!CertificateUsage.isForDigitalSignature(signingCertificate))
    {
      // This check runs in both modes.
      throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
          CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
    }

    // sprawdz certyfikacyjny certyfikat sygnatariusza
    LOG.debug("Checking certificate: " + signingCertificate);

    // The same revocation requirement is passed for both requirement arguments, and the last two
    // arguments are left null. Any failure propagates as a PKIException and is translated in
    // verifyStream.
    UniX509Factory.getInstance().verifyCertificationPath(signingCertificate, EnuRevReq.eitherCheck, EnuRevReq.eitherCheck,
        null, null);
  }

  @Override
  public void setSignProperties(final SignProperties properties)
  {
    // Passing null makes the next getSignProperties call create a fresh PDFSignProperties.
    this.signProperties = properties;
  }

  @Override
  public SignProperties getSignProperties()
  {
    if (signProperties == null)
    {
      // Lazy default, so property readers going through this getter always see a non-null object.
      signProperties = new PDFSignProperties();
    }
    return signProperties;
  }

  @Override
  public void setVerifyProperties(VerifyProperties verifyProperties)
  {
    // Verification takes no configurable properties here; both verify-property accessors always
    // throw.
    throw new UnsupportedOperationException("Not implemented and won't be implemented");
  }

  @Override
  public VerifyProperties getVerifyProperties()
  {
    throw new UnsupportedOperationException("Not implemented and won't be implemented");
  }

  @Override
  public List<SignatureInfo> getSignatures(InputStream document) throws IOException, UniPDFException,
      IllegalArgumentException
  {
    // A document without signatures yields an empty list, not an exception as in validate and
    // verify.
    List<SignatureInfo> result = new ArrayList<SignatureInfo>();

    try
    {
      PdfReader reader = new PdfReader(document);
      AcroFields fields = reader.getAcroFields();

      ArrayList<String> signatures = fields.getSignatureNames();

      for (String signatureName : signatures)
      {

        // verifySignature is used here only to parse the signature. The result of pk.verify is not
        // consulted, so entries are returned for signatures whether or not they are intact.
        PdfPKCS7 pk = fields.verifySignature(signatureName);

        PDFSignatureInfo info = new PDFSignatureInfo();
        info.setId(signatureName);
        info.setCertificate(pk.getSigningCertificate());

        Calendar signDate = pk.getSignDate();
        if (signDate != null)
        {
          // The signing time is set only when the signature carries one.
          info.setSigningTime(signDate.getTime());
        }

        TimeStampToken timeStampToken = pk.getTimeStampToken();
        if (timeStampToken != null)
        {
          // The same encoded token is stored as the first timestamp and also appended to the
          // timestamp list, so both views agree.
          byte[] timeStampTokenBytes = timeStampToken.getEncoded();
          info.setFirstTimeStamp(timeStampTokenBytes);
          info.getSignatureTimeStamps().add(timeStampTokenBytes);
        }

        // TODO ustawic dobry signedDataRef
        info.getSignedDataReferences().add(new SignedDataReference(new URI(""), null, null));

        result.add(info);
      }
    }
    catch (InvalidPdfException e)
    {
      throw new IllegalArgumentException("Unsupported PDF file", e);
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      LOG.error("", e);
      throw new UniPDFException(e);
    }
    return result;
  }

  public String getDigestAlgorithm() throws IllegalArgumentException
  {
    // The value is trimmed and blank counts as missing: null, "" and "  " all fall back to
    // SHA-256, while " SHA-512 " becomes "SHA-512".
    String result = StringUtils.trimToNull((String) getSignProperties()
        .get("pl.pelritec.procertum.pdf.defaultDigestAlg"));

    if (result == null)
    {
      LOG.debug("Using default hash algorithm: " + DEFAULT_DIGEST_ALG);
      return DEFAULT_DIGEST_ALG;
    }

    // The name must be one the IAIK AlgorithmID lookup knows, or signing is refused before any
    // output is written.
    if (AlgorithmID.getAlgorithmID(result) == null)
    {
      throw new IllegalArgumentException("Invalid PDF signature algorithm name: " + result);
    }

    return result;
  }

  public String getSignatureLocation()
  {
    SignProperties signProperties = getSignProperties();
    String city = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.city");
    String postalCode = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode");
    String stateOrProvince = (String) signProperties
        .get("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince");
    String country = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.countryName");

    // The parts are joined in a fixed order: city, postal code, state or province, country.
    // Missing parts are skipped.
    StringBuilder location = new StringBuilder();
    appendPart(location, city);
    appendPart(location, postalCode);
    appendPart(location, stateOrProvince);
    appendPart(location, country);

    // When every part is blank the builder stays empty and the method returns null, not an empty
    // string.
    return StringUtils.trimToNull(location.toString());
  }

  private StringBuilder appendPart(StringBuilder builder, String substring)
  {
    if (StringUtils.isNotBlank(substring))
    {
      // The separator is skipped before the first part and after a part that already ends with
      // ";". Traces: city "A" and country "B" give "A; B"; city "A;" and postal code "B" give
      // "A;B".
      if (builder.length() > 0 && !builder.toString().endsWith(";"))
      {
        builder.append("; ");
      }
      builder.append(substring);
    }
    return builder;
  }

  public String getSignatureReason()
  {
    // Reads the field directly rather than through getSignProperties, so a call made before any
    // getter or setter has run finds it null.
    return (String) this.signProperties.get("pl.pelritec.procertum.sign.signer.declaration");
  }

  /**
   * Pobiera wymiary pola podpisu (Rectangle)
   * 
   */
  protected Rectangle getSignatureRectangle() throws ClassCastException
  {
    Rectangle result = null;
    final Object value = getSignProperties().get("pdf.signature.rectangle");

    if (value != null)
    {
      // A value of any other type is ignored without a warning and the default rectangle is used.
      if (value instanceof Rectangle)
      {
        result = (Rectangle) value;
      }
    }

    if (result == null)
    {
      LOG.debug("Using default signature rectangle dimmenstions");
      // Coordinates are lower-left x, lower-left y, upper-right x and upper-right y in PDF points,
      // giving a box 200 wide and 100 high whose lower-left corner is at (100, 100).
      result = new Rectangle(100, 100, 300, 200);
    }

    return result;
  }

  private void checkArguments(InputStream input, X509Certificate signingCertificate, PrivateKey privateKey,
      OutputStream output) throws IllegalArgumentException
  {
    // The four checks run in this order, so only the first null argument is reported.
    if (input == null)
    {
      throw new IllegalArgumentException("document input stream is null");
    }
    if (signingCertificate == null)
    {
      throw new IllegalArgumentException("signing certificate is null");
    }
    if (privateKey == null)
    {
      throw new IllegalArgumentException("privateKey is null");
    }
    if (output == null)
    {
      throw new IllegalArgumentException("document output stream is null");
    }
  }

  private void checkDigitalSignatureCert(InputStream input, X509Certificate signingCertificate, PrivateKey privateKey,
      OutputStream output) throws IllegalArgumentException, UniPDFException
  {
    checkArguments(input, signingCertificate, privateKey, output);
    try
    {
      if (!CertificateUsage.isForDigitalSignature(signingCertificate))
      {
        // An unsuitable certificate is reported as an argument error here, while
        // checkQualifiedCert reports its failure as a UniPDFException with an error code.
        throw new IllegalArgumentException("Certificate is not for digital signature purpose");
      }
    }
    catch (CertificateException e)
    {
      throw new UniPDFException(e);
    }
    catch (PKIException e)
    {
      throw new UniPDFException(e);
    }
  }

  private void checkQualifiedCert(InputStream input, X509Certificate signingCertificate, PrivateKey privateKey,
      OutputStream output) throws IllegalArgumentException, UniPDFException
  {
    checkArguments(input, signingCertificate, privateKey, output);
    try
    {
      if (!CertificateUsage.isQualified(signingCertificate))
      {
        // The message parameter names the certificate by subject and serial number, the same form
        // used by verifyAcroSignature.
        throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
            CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
      }
    }
    catch (CertificateException e)
    {
      throw new UniPDFException(e);
    }
  }

  protected void requireStream(InputStream input)
  {
    if (input == null)
    {
      throw new IllegalArgumentException("document input stream is null");
    }
  }

  protected boolean isTimestampRequested()
  {
    // Both flags accept only the text "true", ignoring case and surrounding spaces; anything else,
    // or a missing value, is off.
    return isEnabled("pdf.signature.use.timestamp");
  }

  protected boolean isVisibleSignature()
  {
    return isEnabled("pdf.signature.visible");
  }

  /**
   * Pobiera parametr konfiguracji, który jeśli jest żadany przez właściciela ustawienia - skutkuje przyjęciem stanu
   * włączenia go.
   * @param property
   * @return
   */
  protected boolean isEnabled(String property)
  {
    Boolean result = readBooleanProperty(property);
    if (result == null)
    {
      return false;
    }
    return result;
  }

  private Boolean readBooleanProperty(String property)
  {
    SignProperties props = getSignProperties();
    if (props == null)
    {
      return null;
    }
    Object value = props.get(property);
    if (value == null)
    {
      return null;
    }
    // Any value is turned into text before the comparison. Boolean.TRUE and " TRUE " give true,
    // while "yes" and "1" give false.
    return StringUtils.trimToEmpty(value.toString()).equalsIgnoreCase("true");
  }

  protected byte[] computeDigest(PdfSignatureAppearance pdfSignatureAppearance, String algorithm)
      throws NoSuchAlgorithmException, IOException
  {
    InputStream rangeStream = null;
    try
    {
      // The range stream yields the document bytes outside the reserved CONTENTS gap, which are
      // exactly what the signature covers.
      rangeStream = pdfSignatureAppearance.getRangeStream();
      return digest(rangeStream, algorithm);
    }
    finally
    {
      // The stream is closed even when digesting fails, and any error during close is ignored.
      IOUtils.closeQuietly(rangeStream);
    }
  }

  protected byte[] sha1Digest(RandomAccessFileOrArray reader) throws IOException, NoSuchAlgorithmException
  {
    if (reader == null)
    {
      return null;
    }
    // The reader is consumed in 4096-byte chunks until read returns -1, and a null reader gives
    // null instead of a digest.
    byte buf[] = new byte[4096];
    int n;
    MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
    while ((n = reader.read(buf, 0, buf.length)) != -1)
    {
      messageDigest.update(buf, 0, n);
    }
    return messageDigest.digest();
  }

  protected byte[] digest(InputStream inputStream, String algorithm) throws NoSuchAlgorithmException, IOException
  {
    // Unlike sha1Digest, the algorithm is chosen by the caller; createSignature passes the name
    // from getDigestAlgorithm.
    return Digest.digest(inputStream, algorithm);
  }
}
