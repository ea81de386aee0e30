/*
 * Static helpers for CMS SignedData signatures that carry CAdES unsigned attributes. They find a
 * signer's certificate, first in the embedded certificate list and then in the certificate store,
 * and address top-level signers and nested countersignatures by one depth-first index. They also
 * parse a signature stream, attaching detached content when the signature is explicit, decode the
 * certificate-reference, revocation-reference and revocation-value attributes, and compare digests
 * across signers or against a supplied document. The index search keeps its position in a shared
 * static counter, so it must run only under the synchronized entry method.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.HexUtil;

import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.CompleteRevocationRefs;
import pelritec.x509.attr.RevocationValues;

/**
 * All members are static; the only mutable state is the signatureIndex counter used by the
 * signature search.
 */
public class UniETSIUtils {

    /**
     * Klasa logujaca.
     */
    private static final Logger log = LoggerFactory.getLogger(UniETSIUtils.class);

    /**
     * Przeszukuje pola 'certificates' w SignnedData oraz magazyn certyfikatow
     * w poszukiwaniu certyfikatu o podanym identyfikatorze.
     * @param signedData
     * @param certificateIdentifier Identyfikator certyfikatu, ktorego szukamy
     * @return Znaleziony certyfikat lub <b>null</b> jesli taki nie istnieje
     */
    public static X509Certificate getCertificate(SignedDataStream signedData, CertificateIdentifier certificateIdentifier)
            throws CertificateException,
                   KeyStoreException,
                   UniCertificateStoreManagerException,
                   IOException, PKIException {

        // Stays null when neither the embedded certificates nor the store hold a match, and null
        // is then returned to the caller.
        X509Certificate foundCert = null;

        // Embedded certificates are tried in their stored order and the first match returns at
        // once, so the certificate store is consulted only when none of them matches.
        for (X509Certificate cert: signedData.getX509Certificates()) {

            // The library's own identifier match is tried first; the truncated key-identifier
            // comparison below is a second chance for the same certificate.
            if (certificateIdentifier.identifiesCert(cert)) {
                foundCert = cert;
                return foundCert;
            }

            /*
             * W przypadku SubjectKeyID porownywany jest identyfikator z podpisu
             * bez pierwszych 4 bajtow z rozszerzeniem SKI certyfikatu.
             */
            if (certificateIdentifier instanceof SubjectKeyID) {
                SubjectKeyID skiFromSignature = (SubjectKeyID)certificateIdentifier;

                try {
                    SubjectKeyIdentifier skiFromCertificate =
                            (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);

                    // A certificate without the SubjectKeyIdentifier extension cannot match by key
                    // ID, so the loop moves on to the next certificate.
                    if (null == skiFromCertificate) {
                        // Certyfikat nie posiada atrybutu SKI...
                        continue;
                    }

                    byte[] skiFromSignatureBytes = skiFromSignature.getKeyIdentifier();
                    // Drops the first 4 bytes of the identifier taken from the signature. Example:
                    // a 24-byte identifier keeps bytes 4 to 23, and those 20 bytes must equal the
                    // certificate's SKI value. An identifier of 4 bytes or fewer gives an empty
                    // array.
                    byte[] skiFromSignatureBytesTruncated = ArrayUtils.subarray(skiFromSignatureBytes,
                                                                                4,
                                                                                skiFromSignatureBytes.length);
                    if (Arrays.equals(skiFromSignatureBytesTruncated, skiFromCertificate.get())) {
                        foundCert = cert;
                        return foundCert;
                    }

                } catch(X509ExtensionInitException e) {
                    // An unreadable extension is logged and only that certificate is skipped; the
                    // search continues.
                    log.error("Błąd podczas pobierania SubjectKeyIdentifier z certyfikatu", e);
                    continue;
                }
            }

        }

        /*
         * Jezeli nie znaleziono certyfikatu w SignedData, to nalezy go szukac
         * w magazynie certyfikatow.
         */
        if (null == foundCert  &&  log.isDebugEnabled()) {
            // Every match has already returned, so foundCert is always null here and the condition
            // only decides whether to log.
            log.debug("Nie znaleziono certyfikatu w SignedData (" +
                      certificateIdentifier.toString() +
                      ")");
        }

        // The store is searched with the same identifier; a store miss leaves foundCert null.
        UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
        java.security.cert.X509Certificate jFoundCert = csm.getCertificate(certificateIdentifier);
        // A store hit comes back as a JCE certificate and is rebuilt from its encoding as the IAIK
        // certificate type this method returns.
        if(null == jFoundCert) {
            
            if (log.isDebugEnabled()) {
                log.debug("Nie znaleziono certyfikatu w magazynie certyfikatów (" +
                          certificateIdentifier.toString() +
                          ")");
            }
        } else {
            // Tworzymy X509Certificate z IAIKa na podstawie X509Certificate z JCE
            foundCert = new X509Certificate(jFoundCert.getEncoded());
        }

        return foundCert;
    }


    /**
     * Position of the most recent node in the depth-first walk over signers and countersignatures.
     * It is static and reset at the start of every search, so concurrent searches would corrupt
     * each other without the synchronized entry method.
     */
    private static int signatureIndex = -1;

    /**
     * Wyszukanie podpisu o podanym identyfikatorze.
     * @param id Identyfkator podpisu
     * @return Instancja <b>SignnerInfo</b> lub <b>CounterSignnature</b>
     */
    public static Object searchForSignById(SignedDataStream signedData, int id) {
        // Delegates to the synchronized search and keeps only the found signature, dropping its
        // parent.
        Object[] signnerAndParent = searchForSignnerAndParentById(signedData, id);

        if (signnerAndParent == null)
            return null;
        
        return signnerAndParent[0];
    }
    
    /**
     * Wyszukanie rodzica podpisu o podanym identyfikatorze.
     * @param id Identyfkator podpisu
     * @return Instancja <b>null</b> jesli to jest SignnerInfo,
     * <b>SignnerInfo</b> lub <b>CounterSignnature</b> jesli to jest kontrasygnta
     */
    public static Object searchForSignParentById(SignedDataStream signedData, int id) {
        Object[] signnerAndParent = searchForSignnerAndParentById(signedData, id);
        if (signnerAndParent == null)
            return null;

        // Element 1 is null for a top-level SignerInfo, so a null result here can mean either "not
        // found" or "no parent".
        return signnerAndParent[1];
    }
    
    /**
     * Wyszukanie podpisu o podanym identyfikatorze i jego rodzica.
     * @param id Identyfkator podpisu
     * @return Tablica obiektow:
     * <ul>
     *  <li>Obiekt o indeksie 0, to bedzie SignnerInfo lub CounterSignnature</li>
     *  <li>Obiekt o indeksie 1, to bedzie null jesli to jest SignnerInfo, w
     *      przeciwnym razie SignnerInfo lub CounterSignnature (rodzic - podpis,
     *      ktory kontrasygnujemy)</li>
     * </ul>
     */
    public synchronized static Object[] searchForSignnerAndParentById(SignedDataStream signedData, int id) {
        // indeks licza od zera
        signatureIndex = -1;

        // Indexes are assigned in pre-order: each SignerInfo, then all of its countersignatures
        // with their nested ones, and only then the next SignerInfo. Example: signers S and T,
        // where S has countersignature C and C has countersignature N, gives S=0, C=1, N=2, T=3,
        // so id 2 returns [N, C]. The same array is passed into the recursion and is filled only
        // on a match.
        Object[] sigerAndParent = new Object[2];
        SignerInfo[] signer_infos = signedData.getSignerInfos();
        for (int i=0; i<signer_infos.length; i++) {
            SignerInfo signerInfo = signer_infos[i];
            // The counter starts at -1, so incrementing before the comparison gives the first
            // signer index 0.
            signatureIndex++;

            if (id == signatureIndex) {
                sigerAndParent[1] = null;
                sigerAndParent[0] = signerInfo;
                return sigerAndParent;
            }
            
            // Only countersignature attributes are requested here; null means this signer has
            // none.
            Attribute[] counterSignatures = signerInfo.getUnsignedAttributes(ObjectID.countersignature);
            if (counterSignatures != null) {
                for (int j=0; j<counterSignatures.length; j++) {
                    CounterSignature counterSignature = null;
                    try {
                        // A decoding failure aborts the whole search as an unchecked exception
                        // rather than skipping the entry, because skipping would shift every later
                        // index.
                        counterSignature = (CounterSignature)counterSignatures[j].getAttributeValue();
                    } catch (CodingException ce) {
                        log.error("Błąd wyszukiwania podpisu o id = " + id, ce);
                        throw new RuntimeException(ce);
                    }
                    signatureIndex++;

                    if (id == signatureIndex) {
                        sigerAndParent[1] = signerInfo;
                        sigerAndParent[0] = counterSignature;
                        return sigerAndParent;
                    }

                    // Recurses into this countersignature before its siblings, so its nested
                    // countersignatures take the indexes directly after it.
                    Object[] o = searchForSignById(id, sigerAndParent, counterSignature);
                    if (o != null)
                        return o;
                }
            }
        }

        // Reached when id is negative or greater than the last assigned index.
        return null;
    }

    /**
     * Wyszukiwanie w kontrasygnatach, tzn. rekurencyjnie przeszukuje.
     * @param id Identyfkator podpisu
     * @param sigerAndParent Tablica obiektow podpisujacych i parentow @see searchForSignById
     * @param counterSignature Kontrasygantura
     * @return Tablica obiektow lub null jesli nie znaleziono
     */
    private static Object[] searchForSignById(int id, Object[] sigerAndParent, CounterSignature counterSignature) {
        // Unlike the top level, all unsigned attributes are fetched here, so each one is filtered
        // by type before it is decoded and counted.
        Attribute[] childCounterSignatures = counterSignature.getUnsignedAttributes();
        
        if (childCounterSignatures != null) {
            for (int j=0; j<childCounterSignatures.length; j++) {
                if (childCounterSignatures[j].getType().equals(ObjectID.countersignature)) {
                    CounterSignature childCounterSignature = null;
                    try {
                        childCounterSignature = (CounterSignature)childCounterSignatures[j].getAttributeValue();
                    } catch (CodingException ce) {
                        log.error("Błąd wyszukiwania podpisu o id = " + id, ce);
                        throw new RuntimeException(ce);
                    }
                    signatureIndex++;

                    if (signatureIndex == id) {
                        // The parent is the countersignature whose own unsigned attributes hold
                        // the match.
                        sigerAndParent[1] = counterSignature;
                        sigerAndParent[0] = childCounterSignature;
                        return sigerAndParent;
                    }

                    Object[] o = searchForSignById(id, sigerAndParent, childCounterSignature);
                    if (o != null)
                        return o;
                }
            }
        }
        
        return null;

    }

                       
    /**
     * Konwertuje dokument w podpisie na instancję SignedDataStream oraz właściwie
     * ustawia {@code InputStream} (jeżeli podpis jest zewnętrzny).
     * @param signatureStream Strumien z podpisem
     * @param explicitDataStream {@code InputStream}, który ma zostać przekazany
     * do {@code SignedDataStream.setInputStream(...)} (w przypadku podpisu
     * zewnętrznego)
     * @return
     */
    public static SignedDataStream inputStream2SignedDataStream(InputStream signatureStream,
                                                                InputStream explicitDataStream) throws UniETSIException, IOException {
        // Null is rejected up front so that the parser never receives a missing stream.
        if (null == signatureStream) {
            throw new IllegalArgumentException("'signatureStream' mustn't be null");
        }

        SignedDataStream signedDataStream = null;
        try {
            // After parsing, the content is read to the end into a null sink, whether it is
            // embedded or attached below. This lets the library finish processing the data before
            // the caller inspects the signers.
            signedDataStream = new SignedDataStream(new ASN1InputStream(signatureStream));
            // tryb 2 - podpis zewnetrzny
            if (SignedDataStream.EXPLICIT == signedDataStream.getMode()) {
                // A detached signature with no document gets an empty stream, so the content it
                // covers is treated as zero bytes.
                if (null == explicitDataStream) {
                    explicitDataStream = new ByteArrayInputStream(new byte[0]);
                }
                signedDataStream.setInputStream(explicitDataStream);
            }
            
            // Wczytanie calej zawartosci strumienia danych
            IOUtils.copy(signedDataStream.getInputStream(), new NullOutputStream());

        } catch(CMSParsingException e) {
            // A parse failure is reported as UNI_ETSI_SIGNATURE_NOT_SIGNED; an IOException while
            // reading the content propagates unchanged.
            log.warn("Bład podczas wczytywania podpisu CAdES", e);
            throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }

        return signedDataStream;
    }


    /**
     * Dekoduje referencje z atrybutu 'Complete Certificatesa Refs' z postaci
     * ASN.1 do postaci zrozumialej dla obiektu {@code CompleteCertificateRefs}
     * @param signer
     * @return
     * @throws CodingException
     */
    public static CompleteCertificateRefs getCompleteCertificateRefs(Object signer) throws CodingException {
        Attribute attr = null;
        // Accepts a SignerInfo or a CounterSignature; any other object, including null, leaves
        // attr null and yields null instead of an exception.
        if (signer instanceof SignerInfo)
            attr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
        else if (signer instanceof CounterSignature) {
            attr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
        }

        if (null == attr) {
            return null;
        }

        // The attribute value is re-read as a generic ASN.1 object and handed to
        // CompleteCertificateRefs for decoding.
        CompleteCertificateRefs ccr = new CompleteCertificateRefs(attr.getAttributeValue().toASN1Object());
        return ccr;
    }


    /**
     * Dekoduje wartosc atrybutu 'Complete Revocation Refs'.
     */
    public static CompleteRevocationRefs getCompleteRevocationRefs(Object signer) throws CodingException {
        Attribute attr = null;
        // Same dispatch as getCompleteCertificateRefs: an absent attribute or an unknown signer
        // type returns null.
        if (signer instanceof SignerInfo)
            attr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
        else if (signer instanceof CounterSignature) {
            attr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
        }

        if (null == attr) {
            return null;
        }
        
        CompleteRevocationRefs crr = new CompleteRevocationRefs(attr.getAttributeValue().toASN1Object());
        return crr;
    }


    /**
     * Zwraca listę CRL-i z atrybutu {@code RevocationValues}.
     */
    public static List<X509CRL> getCRLVals(Object signer) throws CodingException {
        Attribute revocationValuesAttr = null;
        // Unlike the reference getters, an unsupported signer type throws here instead of
        // returning null.
        if (signer instanceof SignerInfo) {
            revocationValuesAttr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
        } else if (signer instanceof CounterSignature) {
            revocationValuesAttr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
        } else {
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }

        // Each call decodes the revocation-values attribute afresh; getOCSPVals decodes the same
        // attribute again to reach the OCSP part.
        RevocationValues revocationValues = new RevocationValues();
        revocationValues.decode(revocationValuesAttr.getAttributeValue().toASN1Object());
        List<X509CRL> crlVals = revocationValues.getCRLs();
        return crlVals;

    }


    /**
     * Zwraca listę odpowiedzi o statusie certyfikatu (OCSP) z atrybutu {@code RevocationValues}.
     */
    public static List<BasicOCSPResponse> getOCSPVals(Object signer) throws CodingException {
        Attribute revocationValuesAttr = null;
        // Same signer dispatch and decoding as getCRLVals, but the OCSP responses are returned
        // instead of the CRLs.
        if (signer instanceof SignerInfo) {
            revocationValuesAttr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
        } else if (signer instanceof CounterSignature) {
            revocationValuesAttr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
        } else {
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }

        RevocationValues revocationValues = new RevocationValues();
        revocationValues.decode(revocationValuesAttr.getAttributeValue().toASN1Object());
        List<BasicOCSPResponse> ocspVals = revocationValues.getOCSPs();
        return ocspVals;
    }


    /**
     * Sprawdza, czy wszystkie podpisy (SignerInfo) w strukturze SignedData
     * korzystają z tego samego algorytmu skrótu i zawierają ten sam skrót.
     * @param signedData
     */
    public static void checkSignerInfoDigests(SignedDataStream signedData) throws CMSException, UniETSIException {
        // Every signer is compared with signer 0, and the algorithm is checked before the digest.
        // With one signer the loop never runs and the check passes; an empty signer array makes
        // the index-0 access throw ArrayIndexOutOfBoundsException.
        SignerInfo[] signerInfos = signedData.getSignerInfos();

        // Pobierz skrót i algorytm z pierwszego podpisu
        byte[] lastHash = signerInfos[0].getSignedDigest();
        AlgorithmID lastHashAlg = signerInfos[0].getDigestAlgorithm();

        log.debug("Hash[0]: {}", HexUtil.bytesToHex(lastHash));

        // Sprawdzenie wszystkich podpisow kolejno - czy maja taki sam skrot i algorytm
        for (int i = 1; i < signerInfos.length; i++) {
            SignerInfo si = signerInfos[i];

            byte[] currentHash = si.getSignedDigest();

            log.debug("Hash[{}]: {}", i, HexUtil.bytesToHex(currentHash));


            AlgorithmID currentHashAlg = si.getDigestAlgorithm();

            // An algorithm mismatch is reported with the same INVALID_HASH_VALUE code as a digest
            // mismatch.
            if (!currentHashAlg.equals(lastHashAlg)) {
                log.error("Algorytmy skrótów są różne");
                throw new UniETSIException(PKIErrorCode.INVALID_HASH_VALUE);
            }

            // lastHash is never reassigned, so every signer is checked against the first one;
            // because equality is transitive, this gives the same result as checking neighbouring
            // pairs.
            if (false == Arrays.equals(lastHash, currentHash)) {
                log.error("Skróty w podpisach są różne");
                throw new UniETSIException(PKIErrorCode.INVALID_HASH_VALUE);
            }
        }
        
    }


    /**
     * Sprawdza, czy skrót z przekazanych danych dokumentu równa się
     * temu skrótowi, który jest w strukturze <strong>SignnerInfo[0]</strong>.<br />
     * To, czy podpis jest zewnętrzny, czy nie nie ma znaczenia.
     */
    public static void checkContentDigest(InputStream signature, InputStream document) throws PKIException, IOException, NoSuchAlgorithmException {
        SignedDataStream signedData = null;
        try {
            // The signature stream is parsed here and not through inputStream2SignedDataStream, so
            // its content is not read in advance.
            signedData = new SignedDataStream(new ASN1InputStream(signature));
        } catch(CMSParsingException cmspe) {
            throw new UniETSIException(cmspe, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
        // Uzywany jest pierwszy algorytm skrótu ze struktury
        AlgorithmID digestAlgID = signedData.getDigestAlgorithms()[0];

        /*
         * Wyliczenie skrótu dokumentu
         */
        byte[] h1 = null;
        // tryb 2 - podpis zewnetrzny
        if (SignedDataStream.EXPLICIT == signedData.getMode()) {
            // The digest algorithm is the first entry of the SignedData digestAlgorithms set. For
            // a detached signature the document is mandatory and is attached first, then read
            // through the SignedData stream.
            if (null == document) {
                throw new IllegalArgumentException("document can't be null in explicit signature");
            }
            signedData.setInputStream(document);
            // MessageDigest.getInstance resolves the IAIK algorithm name against the installed JCA
            // providers and throws NoSuchAlgorithmException if none supports it.
            DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(),
                                                            MessageDigest.getInstance(digestAlgID.getName()));
            IOUtils.copy(signedData.getInputStream(), dos);
            h1 = dos.getMessageDigest().digest();
        } else {
            // For an embedded signature, the supplied document is what gets hashed, not the
            // embedded content, so the caller must pass the same bytes.
            DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(),
                                                            MessageDigest.getInstance(digestAlgID.getName()));
            IOUtils.copy(document, dos);
            h1 = dos.getMessageDigest().digest();
        }

        // Re-encoding the whole structure into a null sink drives the content through the library
        // so that the stored digest of signer 0 can then be read.
        signedData.setBlockSize(2048);
        ContentInfoStream contentInfo = new ContentInfoStream(signedData);
        try {
            contentInfo.writeTo(new NullOutputStream());
            byte[] h2 = signedData.getSignedDigest(0);

            // h1 is the digest of the supplied data and h2 is the digest recorded in signer 0; any
            // difference is reported as SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA.
            if (false == Arrays.equals(h1, h2)) {
                log.error("Skrót (" + digestAlgID.getName() + ") obliczony z danych i skrót w strukturze są różne");
                log.error("Skrót obliczony z danych: " + HexUtil.bytesToHex(h1));
                log.error("Skrót w strukturze:       " + HexUtil.bytesToHex(h2));

                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
            }
        } catch(Exception e) {
            log.error("Błąd podczas sprawdzania skrótu z dokumentu i znajdującego się w podpisie", e);
            // The mismatch exception thrown inside the try passes through unchanged when it is a
            // PKIException; any other exception becomes UNEXPECTED_EXCEPTION, with the exception's
            // simple class name and message as parameters.
            if (e instanceof PKIException)
                throw (PKIException)e;
            else
                throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
        }
    }
    
    
    /**
     * Accepts only a signedFilename attribute whose value is an OCTET_STRING; the raw bytes are
     * decoded as windows-1250 text, so a name written in another encoding may come out garbled.
     */
    public static String getSignedFileName(Attribute attr) throws CodingException, UnsupportedEncodingException {
        if (false == attr.getType().equals(ObjectID.signedFilename)) {
            throw new IllegalArgumentException("Illegal attribute type. Expected type: " +
                                               ObjectID.signedFilename.getNameAndID());
        }
        
        ASN1Object asn1Object = attr.getAttributeValue().toASN1Object();
        if (asn1Object instanceof OCTET_STRING) {
            OCTET_STRING os = (OCTET_STRING)asn1Object;
            String filename = new String((byte[])os.getValue(), "windows-1250");
            
            return filename;
        } else {
            throw new CodingException("Cannot decode signedFilename attribute. Expected OCTET_STRING!");
        }
    }
    
}
