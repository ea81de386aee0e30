package pl.pelritec.procertum.xades;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertifiedRole;
import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.xades.impl.dom.properties.SigningTimeUTC;

/**
 * Klasa narzędziowa zawierająca operacje na obiektach iaik.xml.crypto.xades.
 */
abstract class SignatureUtil {

    private static final Logger log = LoggerFactory.getLogger(SignatureUtil.class);


    /**
     * Tworzy element SignerRole z podanych wartości.
     *
     * @param policyInfo     polityka zawierająca informacje o tym czy atrybut powinien zostać dodany
     * @param signProperties zbiór właściwości zawierające wartość role
     * @return SignerRole element do umieszczenia w SignedSignatureProperties
     * @throws NoSuchMechanismException
     * @throws ParserConfigurationException
     */
    public static SignerRole createSignerRole(PolicyInfo policyInfo, SignProperties signProperties, String idSuffix) throws NoSuchMechanismException, ParserConfigurationException, PKIException {
        String signerRole = signProperties.getProperty("pl.pelritec.procertum.sign.role", "");
        String attributeCertificate = signProperties.getProperty("pl.pelritec.procertum.sign.attribute.certificate", "");


        // Returns null unless the policy requires the signer attribute or a non-blank attribute
        // certificate is configured. Either condition alone is enough to build SignerRole.
        if (!policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr) && !StringUtils.isNotBlank(attributeCertificate)) {
            //Do not put SignerRole in Signature at all
            return null;
        }

        QualifyingPropertiesFactory qualifyingPropertiesFactory =
                QualifyingPropertiesFactory.getInstance(
                        "DOM", new XSecProvider());

        List<ClaimedRole> claimedRoles = null;
        // The claimed role and the certified role are decided independently, so SignerRole may
        // carry either one or both.
        if (policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr)) {
            log.debug("Tworzenie elementu podpisu: SignerRole z wartości: {}", signerRole);

            DOMStructure role = null;
            try {

                Document document = DOMUtils.parse(new ByteArrayInputStream(signerRole.getBytes()));
                role = new DOMStructure(document.getDocumentElement());
            } catch (Exception e) {
                log.debug("Błąd parsowania roli z wartości: {} jako dokumentu XML", signerRole, e);
                // Any failure to parse the role as XML, including a role given as plain text,
                // falls back to a single text node with the raw value. A missing role property
                // therefore still yields a ClaimedRole.
                role = new DOMStructure(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createTextNode(signerRole));
            }
            // The claimed role always holds exactly one node, either the parsed root element or
            // the text node.
            ClaimedRole claimedRole = qualifyingPropertiesFactory.newClaimedRole(Collections.nCopies(1, role));
            claimedRoles = Collections.singletonList(claimedRole);
        }

        List<CertifiedRole> certifiedRoles = null;
        if (StringUtils.isNotBlank(attributeCertificate)) {
            try {
                // If decoding or building the certified role fails, the error is only logged and
                // certifiedRoles stays null. SignerRole is then built from the claimed role alone.
                byte[] attrCert = Base64.decode(attributeCertificate);
                // The attribute certificate must be Base64 text. Its decoded bytes are stored with
                // the DER encoding URI.
                CertifiedRole certifiedRole = qualifyingPropertiesFactory.newCertifiedRole(attrCert, generateId("CertifiedRole", idSuffix), "http://uri.etsi.org/01903/v1.2.2#DER");
                certifiedRoles = Collections.singletonList(certifiedRole);
            } catch (Exception e) {
                log.debug("Błąd parsowania certyfikatu atrybutów: {}", attributeCertificate, e);
            }
        }

        SignerRole signerRoleEl = qualifyingPropertiesFactory.newSignerRole(claimedRoles, certifiedRoles);

        return signerRoleEl;
    }

    /**
     * Tworzy element SignedSignatureProperties.
     *
     * @param signProperties zbiór właściwości użyty w kofiguracji
     * @param policyInfo     polityka podpisu
     * @param idSuffix       przyrostek identyfikatorów elementów
     * @param cert           certyfikat użyty do podpisu
     * @return element SignedSignatureProperties
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchMechanismException
     * @throws PKIException
     */
    public static SignedSignatureProperties createSignedSignatureProperties(SignProperties signProperties, PolicyInfo policyInfo, String idSuffix, X509Certificate cert)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchMechanismException,
            ParserConfigurationException, PKIException {
        log.debug("Tworzenie elementu podpisu: SignedSignatureProperties");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        SigningTimeUTC signingTimeUTC = null;
        // SigningTime is produced only when the policy requires it. Otherwise signingTimeUTC stays
        // null and is passed on as null.
        if (policyInfo.isSignedPropertyRequired(ObjectID.signingTime)) {
            log.debug("Tworzenie elementu podpisu: SigningTime");
            final String signingTimeProviderClassProperty = "pl.pelritec.procertum.xades.signingTimeProviderClass";
            // The provider class name comes from the global CommonProperties, not from
            // signProperties. It can therefore not be changed per signature.
            String signingTimeProviderClassName = CommonProperties.getInstance().getProperty(signingTimeProviderClassProperty, "pl.pelritec.procertum.util.DefaultSigningTimeProvider");
            Date currentTime;
            try {
                log.debug("Używamy klasy: " + signingTimeProviderClassName + " udostępniającej bieżący czas");

                Class<?> signingTimeProviderClass = Class.forName(signingTimeProviderClassName);

                Method method = signingTimeProviderClass.getMethod("getTime");
                if (null == method) {
                    throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
                } else {
                    // The receiver is null, so getTime must be static on the provider class. Its
                    // result is cast to Date, so it must return a Date. A null result is rejected
                    // below.
                    currentTime = (Date) method.invoke(null);
                    if (null == currentTime) {
                        throw new UniXAdESException(PKIErrorCode.UNI_XADES_CAN_NOT_GET_SIGNING_TIME_FROM_PROVIDER_CLASS, signingTimeProviderClassName);
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_EXIST_IN_CLASS_PATH, signingTimeProviderClassName);
            } catch (SecurityException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
            } catch (NoSuchMethodException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
            } catch (IllegalArgumentException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
            } catch (IllegalAccessException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
            } catch (InvocationTargetException e) {
                // This wraps an exception thrown inside getTime itself. Its cause is passed on,
                // unlike the reflection failures above, which are all mapped to provider
                // configuration error codes.
                throw new PKIException(e.getCause(), PKIErrorCode.EXTERNAL_EXCEPTION);
            }

            signingTimeUTC = new SigningTimeUTC(currentTime);
        }

        //signed signature properties
        SigningCertificate signingCertificate = createSigningCertificate(signProperties, policyInfo, cert);

        // SignaturePolicyIdentifier is always passed as null, whatever the policy says.
        SignaturePolicyIdentifier signaturePolicyIdentifier = null; // nie umieszczamy polityki

        SignatureProductionPlace signatureProductionPlace = createSignatureProductionPlace(policyInfo,
                signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city"),
                signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince"),
                signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode"),
                signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName"));

        // SignerRole may be null here, in which case it is passed on as null.
        SignerRole signerRole = createSignerRole(policyInfo, signProperties, idSuffix);

        // The ids of the nested elements are all derived from the same idSuffix. Callers that
        // build several signatures in one document need distinct suffixes so that the ids do not
        // clash.
        return qualifyingPropertiesFactory.newSignedSignatureProperties((SigningTime) signingTimeUTC, signingCertificate,
                signaturePolicyIdentifier, signatureProductionPlace,
                signerRole, generateId("SignedSignatureProperties", idSuffix));
    }

    /**
     * Tworzy element DataObjectFormat.
     *
     * @param description opis typu podpisywanego obiektu
     * @param mimeType    typ MIME podpisywanego obiektu
     * @param uri         URI do schematu dla typu
     * @param identifier  identifier dofinicji dla typu
     * @return DataObjectFormat
     */
    public static DataObjectFormat createDataObjectFormat(String description, String mimeType, String uri,
                                                          ObjectIdentifier identifier) {
        log.debug("Tworzenie elementu podpisu: DataObjectFormat");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        // The encoding argument is always null for newly created formats. Only
        // cloneDataObjectFormat copies an encoding.
        return qualifyingPropertiesFactory.newDataObjectFormat(description, identifier, mimeType, null, uri);
    }

    /**
     * Metoda dokonuje kopii obiektu dataObjectFormat i naprawia w nim referencję do podpisywanego dokumentu.
     *
     * @param dataObjectFormat element DataObjectFormat
     * @param references       mapa id obiektów podpisywanych na id przypisane im w kopiowanym elemencie
     * @return DataObjectFormat
     */
    public static DataObjectFormat cloneDataObjectFormat(DataObjectFormat dataObjectFormat,
                                                         Map<String, String> references)
    {
        log.debug("Kopiowanie elementu podpisu: DataObjectFormat");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = getQualifyingPropertiesFactory();

        // The object identifier is rebuilt field by field rather than reused, so the copy does not
        // share this object with the source element. A missing identifier stays null.
        ObjectIdentifier dataObjectOid = dataObjectFormat.getObjectIdentifier();
        ObjectIdentifier newDataObjectOid = null;

        if (dataObjectOid != null) {
            // kopiowanie obiektu
            newDataObjectOid = qualifyingPropertiesFactory.newObjectIdentifier(
                    dataObjectOid.getIdentifer().getURI(),
                    dataObjectOid.getQualifier(), dataObjectOid.getDescription(),
                    dataObjectOid.getDocumentationReferences());
        }

        // The "#" prefix marks a same-document reference. It is stripped here because the map is
        // keyed by bare ids.
        String objectReference = dataObjectFormat.getObjectReference().getURI();

        if (objectReference.startsWith("#")) {
            objectReference = objectReference.substring(1);
        }
        //Pozyskiwanie referencji, która posłuży jako odnośnik do elementu podpisu
        //poprzez wykorzystanie utworzonej uprzednio mapy.
        objectReference = references.get(objectReference);

        // An id with no entry in the map gives an empty reference URI rather than keeping the old
        // one.
        if (null == objectReference) {
            objectReference = "";
        } else {
            objectReference = "#" + objectReference;
        }

        DataObjectFormat newDataObjectFormat = qualifyingPropertiesFactory.newDataObjectFormat(
                dataObjectFormat.getDescription(),
                newDataObjectOid,
                dataObjectFormat.getMIMEType(),
                dataObjectFormat.getEncoding(),
                objectReference);
        return newDataObjectFormat;
    }

    /**
     * Tworzy element SignedDataObjectProperties.
     *
     * @param signProperties    zbiór właściwości z konfiguracji
     * @param dataObjectFormats lista elementów DataObjectFormat
     * @return element SignedDataObjectProperties dla elementu QualifyingProperties elementu QualifyingPropertiesFactory
     */
    public static SignedDataObjectProperties createSignedDataObjectProperties(SignProperties signProperties, List<DataObjectFormat> dataObjectFormats,
                                                                              String idSuffix) {
        log.debug("Tworzenie elementu podpisu: SignedDataObjectProperties");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        // DataObjectFormat
        List<DataObjectFormat> signedDataObjectFormats = dataObjectFormats;
        // CommitmentTypeIndications
        List<CommitmentTypeIndication> commitmentTypeIndications = createCommitmentTypeIndications(signProperties);
        return qualifyingPropertiesFactory.newSignedDataObjectProperties(signedDataObjectFormats,
                commitmentTypeIndications, null, null, generateId("SignedDataObjectProperties", idSuffix));
    }

    /**
     * Builds one CommitmentTypeIndication per recognised token. Output order follows the checks
     * below, not the order in the property. A token repeated in the property still adds its entry
     * only once. A blank or missing property gives an empty list, never null.
     */
    private static List<CommitmentTypeIndication> createCommitmentTypeIndications(SignProperties signProperties) {
        List<CommitmentTypeIndication> cids = new ArrayList<CommitmentTypeIndication>();

        String cidsStr = signProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
        if (StringUtils.isNotBlank(cidsStr)) {
            // Both spaces and commas are separators, and adjacent separators are treated as one.
            // "PROOF_OF_APPROVAL, PROOF_OF_SENDER" gives two tokens. Tokens are matched exactly
            // and case-sensitively, and unknown tokens are ignored.
            String[] ids = StringUtils.split(cidsStr, " ,");
            QualifyingPropertiesFactory qfac = getQualifyingPropertiesFactory();

            if (ArrayUtils.contains(ids, "PROOF_OF_APPROVAL")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_CREATION")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfCreation", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_DELIVERY")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_ORIGIN")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfReceiptOrigin", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_RECEIPT")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_SENDER")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfSender", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }
        }

        return cids;
    }

    /**
     * Tworzy element SignedProperties.
     *
     * @param signProperties    zbiór właściowości z konfiguracji
     * @param dataObjectFormats lista elementów DataObjectFormat
     * @param certificate       certyfikat użyty do podpisu
     * @return element SignedProperties dla elementu QualifyingProperties elementu QualifyingPropertiesFactory
     * @throws PKIException
     */
    public static SignedProperties createSignedProperties(SignProperties signProperties, PolicyInfo policyInfo, List<DataObjectFormat> dataObjectFormats,
                                                          String idSuffix, X509Certificate certificate) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchMechanismException, ParserConfigurationException, PKIException {
        log.debug("Tworzenie elementu podpisu: SignedProperties");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        // SignedSignatureProperties
        SignedSignatureProperties signedSignatureProperties = createSignedSignatureProperties(signProperties, policyInfo, idSuffix, certificate);
        // SignedDataObjectProperties
        SignedDataObjectProperties signedDataObjectProperties = null;
        // SignedDataObjectProperties is always created, even when the format list is empty and no
        // commitment types are configured.
        signedDataObjectProperties = createSignedDataObjectProperties(signProperties, dataObjectFormats, idSuffix);

        return qualifyingPropertiesFactory.newSignedProperties(signedSignatureProperties, signedDataObjectProperties,
                generateId("SignedProperties", idSuffix));
    }

    /**
     * Tworzy element SignatureTimeStamps.
     *
     * @return lista elementów SignatureTimeStamp
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public static List<SignatureTimeStamp> createSignatureTimeStamps(PolicyInfo policyInfo, String idSuffix) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        log.debug("Tworzenie elementu podpisu: SignatureTimeStamps");
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM",
                new XSecProvider());
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        // SignatureTimeStamp-y
        List<SignatureTimeStamp> result = new ArrayList<SignatureTimeStamp>();

        // Inclusive canonicalization is used without parameters for the time stamp.
        CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(
                CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
        // Exactly one SignatureTimeStamp is created per call, with an id derived from idSuffix.
        result.add(qualifyingPropertiesFactory.newSignatureTimeStamp(null, canonicalizationMethod, generateId(
                "SignatureTimeStamp", idSuffix), null));

        return result.size() == 0 ? null : result;
    }

    /**
     * Tworzy element CompleteCertificateRefs.
     *
     * @param signProperties     zbiór właściwości z konfiguracji
     * @param certificationPath  ścieżka certyfikacji
     * @return element CompleteCertificateRefs dla elementu UnsignedSignatureProperties
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public static CompleteCertificateRefs createCompleteCertificateRefs(BaseProperties signProperties,
                                                                        CertificationPath certificationPath, String idSuffix) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, CertificateEncodingException {
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM",
                new XSecProvider());
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        String digestMethodAlg = getDigestMethod(signProperties);


        // BooleanUtils.toBoolean treats only "true", "yes" and "on", in any case, as true. Any
        // other value keeps certificates inline.
        boolean storeCertPathExternally = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
        // The default "." is resolved against the process working directory.
        String certPathDownloadPath = signProperties.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");

        List<CertID> certIds = new ArrayList<CertID>();

        Vector<X509Certificate> path = certificationPath.getPath();
        // Index 0 of the path is skipped, so only the certificates after it are referenced. An
        // empty path makes subList(1, 0) throw IllegalArgumentException. A path of one certificate
        // yields an empty CertID list.
        for (X509Certificate cert : path.subList(1, path.size())) {
            if (false == storeCertPathExternally) {
                certIds.add(qualifyingPropertiesFactory.newCertID(null, cert,
                        xmlSignatureFactory.newDigestMethod(digestMethodAlg, null)));
                log.debug("CertificateRef zapisano wewnętrznie");
            } else {
                // The certificate is written under certPathDownloadPath, and the returned URI is
                // stored in the CertID in place of the inline form.
                String uri = saveCertificate(certPathDownloadPath, cert);
                certIds.add(qualifyingPropertiesFactory.newCertID(uri, cert,
                        xmlSignatureFactory.newDigestMethod(digestMethodAlg, null)));
                log.debug("CertificateRef zapisano zewnętrznie: " + uri + " w " + certPathDownloadPath);
            }

        }

        // The path is read as given, so the CertIDs appear in path order starting from index 1.
        return qualifyingPropertiesFactory.newCompleteCertificateRefs(certIds, generateId(
                "CompleteCertificateRefs", idSuffix));
    }

    /**
     * Tworzy element CompleteCertificateRefs.
     *
     * @param signProperties     zbiór właściwości z konfiguracji
     * @param sourceCertificates certyfikaty do zawarcia w reference
     * @param signerCertificate  certyfikat usera użyty do podpisu
     * @return element CompleteCertificateRefs dla elementu UnsignedSignatureProperties
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws PKIException
     */
    public static CompleteCertificateRefs createCompleteCertificateRefs(BaseProperties signProperties,
                                                                        Collection<X509Certificate> sourceCertificates, X509Certificate signerCertificate, String idSuffix)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateException, PKIException {

        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM",
                new XSecProvider());
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        boolean storeCertPathExternally = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
        String certPathDownloadPath = signProperties.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");

        List<CertID> certIds = new ArrayList<CertID>();
        // The digest algorithm is read once and used for every CertID in this element.
        String digestMethodAlg = getDigestMethod(signProperties);

        for (X509Certificate cert : sourceCertificates) {

            // Certificates are compared by their full DER encoding, so only copies of the signer
            // certificate are left out. Other duplicates in the collection each produce their own
            // CertID.
            if (!Arrays.equals(cert.getEncoded(), signerCertificate.getEncoded())) {
                // The critical extension check runs only for certificates that will be referenced,
                // never for the signer certificate.
                CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);

                if (false == storeCertPathExternally) {

                    certIds.add(qualifyingPropertiesFactory.newCertID(null, cert,
                            xmlSignatureFactory.newDigestMethod(digestMethodAlg, null)));
                    log.debug("CertificateRef zapisano wewnętrznie");
                } else {
                    String uri = saveCertificate(certPathDownloadPath, cert);
                    certIds.add(qualifyingPropertiesFactory.newCertID(uri, cert,
                            xmlSignatureFactory.newDigestMethod(digestMethodAlg, null)));
                    log.debug("CertificateRef zapisano zewnętrznie: " + uri + " w " + certPathDownloadPath);
                }

            }

        }

        // CertIDs appear in the iteration order of sourceCertificates.
        return qualifyingPropertiesFactory.newCompleteCertificateRefs(certIds, generateId(
                "CompleteCertificateRefs", idSuffix));
    }

}
