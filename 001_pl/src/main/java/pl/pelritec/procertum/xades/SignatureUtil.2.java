package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SigningCertificate;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.policy.PolicyInfo;

abstract class SignatureUtil {

    private static final Logger log = LoggerFactory.getLogger(SignatureUtil.class);

    /**
     * Weryfikacja zgodności listy referencji wynikowego dokumentu z
     * pobraną listą referencji dokumentu bazowego
     */
    private static boolean verifyReferenceCompatibility(Element baseSignatureElement, Element resultSignatureElement) {
        log.debug("Weryfikacja zgodności referencji sygnatur: id = {}, id = {}",
                new Object[]{baseSignatureElement.getAttribute("Id"), resultSignatureElement.getAttribute("Id")});
        log.debug("Pobieranie listy referencji sygnatur");
        List<Element> baseReferenceElements = getDataReferenceElementsFromSignatureElement(baseSignatureElement);
        List<Element> resultReferenceElements = getDataReferenceElementsFromSignatureElement(resultSignatureElement);
        log.debug("Pobrano referencji: {}, {}",
                new Object[]{baseReferenceElements.size(), resultReferenceElements.size()});
        if (baseReferenceElements.size() != resultReferenceElements.size()) {
            log.debug("Niezgodna ilość referencji");
            return false;
        }
        Object[] logParameters;
        log.debug("Porównywanie kolejnych referencji z pobranych list");
        for (int baseReferenceIndex = 0; baseReferenceIndex < baseReferenceElements.size(); baseReferenceIndex++) {
            Element baseReferenceElement = baseReferenceElements.get(baseReferenceIndex);
            Element resultReferenceElement = resultReferenceElements.get(baseReferenceIndex);
            logParameters = new Object[]{"Id: " + baseReferenceElement.getAttribute("Id") + " Type: " + baseReferenceElement.getAttribute("Type") + " URI: " + baseReferenceElement.getAttribute("URI"), "Id: " + resultReferenceElement.getAttribute("Id") + " Type: " + resultReferenceElement.getAttribute("Type") + " URI: " + resultReferenceElement.getAttribute("URI")};
            log.debug("Porównywanie referencji: {}, {}", logParameters);
            if (!StringUtils.equals(baseReferenceElements.get(baseReferenceIndex).getAttribute("Type"), resultReferenceElements.get(baseReferenceIndex).getAttribute("Type"))) {
                log.debug("Niezgodne typy referencji");
                return false;
            }
            log.debug("Pobieranie elementów DigestMethod referencji");
            Element baseDigestMethodElement = DOMUtil.getChildElement(baseReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
            Element resultDigestMethodElement = DOMUtil.getChildElement(resultReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
            if (null != baseDigestMethodElement && null != resultDigestMethodElement) {
                logParameters = new Object[]{"Algorithm: " + baseDigestMethodElement.getAttribute("Algorithm"), "Algorithm: " + resultDigestMethodElement.getAttribute("Algorithm")};
                log.debug("Porównanie elementów DigestMethod: {}, {}", logParameters);
                if (!StringUtils.equals(baseDigestMethodElement.getAttribute("Algorithm"), resultDigestMethodElement.getAttribute("Algorithm"))) {
                    log.debug("Niezgodne algorytmy skrótu");
                    return false;
                }
                log.debug("Pobieranie elementów DigestValue referencji");
                // The DigestMethod variables are reused from here on for DigestValue, then
                // Transforms, then each Transform element.
                baseDigestMethodElement = DOMUtil.getChildElement(baseReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
                resultDigestMethodElement = DOMUtil.getChildElement(resultReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
                if (null != baseDigestMethodElement && null != resultDigestMethodElement) {
                    logParameters = new Object[]{baseDigestMethodElement.getTextContent(), resultDigestMethodElement.getTextContent()};
                    log.debug("Porównanie elementów DigestValue: {}, {}", logParameters);
                    if (!StringUtils.equals(baseDigestMethodElement.getTextContent(), resultDigestMethodElement.getTextContent())) {
                        log.debug("Niezgodne wartości skrótu");
                        return false;
                    }
                    logParameters = new Object[]{baseReferenceElement.getAttribute("Id")};
                    log.debug("Pobieranie elementu Transforms referencji: {}", logParameters);
                    baseDigestMethodElement = DOMUtil.getChildElement(baseReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "Transforms");
                    List<Element> baseTransformElements;
                    // A reference without a Transforms element counts as having an empty transform
                    // list. It matches a reference whose Transforms element has no Transform
                    // children.
                    if (null != baseDigestMethodElement) {
                        log.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", logParameters);
                        baseTransformElements = DOMUtil.getChildElements(baseDigestMethodElement, "http://www.w3.org/2000/09/xmldsig#", "Transform");
                        log.debug("Pobrano {} elementów Transform", baseTransformElements.size());
                    } else {
                        log.debug("Referencja: {} nie posiada elementu transforms", logParameters);
                        baseTransformElements = new ArrayList();
                    }
                    logParameters = new Object[]{resultReferenceElement.getAttribute("Id")};
                    log.debug("Pobieranie elementu Transforms referencji: {}", logParameters);
                    resultDigestMethodElement = DOMUtil.getChildElement(resultReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "Transforms");
                    List<Element> resultTransformElements;
                    if (null != resultDigestMethodElement) {
                        log.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", logParameters);
                        resultTransformElements = DOMUtil.getChildElements(resultDigestMethodElement, "http://www.w3.org/2000/09/xmldsig#", "Transform");
                        log.debug("Pobrano {} elementów Transform", resultTransformElements.size());
                    } else {
                        log.debug("Referencja: {} nie posiada elementu transforms", logParameters);
                        resultTransformElements = new ArrayList();
                    }
                    log.debug("Porównywanie list transformat");
                    if (baseTransformElements.size() != resultTransformElements.size()) {
                        log.debug("Niezgodna ilość elementów list");
                        return false;
                    }
                    for (int transformElementIndex = 0; transformElementIndex < baseTransformElements.size(); transformElementIndex++) {
                        baseDigestMethodElement = baseTransformElements.get(transformElementIndex);
                        Element resultTransformElement = resultTransformElements.get(transformElementIndex);
                        logParameters = new Object[]{"Algorithm: " + baseDigestMethodElement.getAttribute("Algorithm"), "Algorithm: " + resultTransformElement.getAttribute("Algorithm")};
                        log.debug("Porównywanie transformat: {}, {}", logParameters);
                        if (!StringUtils.equals(baseDigestMethodElement.getAttribute("Algorithm"), resultTransformElement.getAttribute("Algorithm"))) {
                            log.debug("Niezgodne algorytmy transformat");
                            // Algorithms may differ and still pass if both transforms drop the
                            // signature element, one as enveloped-signature and one as the XPath
                            // filter accepted by isEnveloped. Their parameters are then not
                            // compared.
                            if (isEnveloped(baseDigestMethodElement) && isEnveloped(resultTransformElement)) {
                                log.debug("Niezgodne algorytmy transformat, ale obie traktujemy jako enveloped");
                                continue;
                            }
                            return false;
                        }
                        List<Element> baseTransformParameters = DOMUtil.getChildElements(baseDigestMethodElement);
                        List<Element> resultTransformParameters = DOMUtil.getChildElements(resultTransformElement);
                        log.debug("Pobrano listy parametrów transformat o liczebności: {} elementów i {} elementów", baseTransformParameters.size(), resultTransformParameters.size());
                        log.debug("Porównywanie list parametrów transformat");
                        if (baseTransformParameters.size() != resultTransformParameters.size()) {
                            log.debug("Niezgodna ilość elementów list");
                            return false;
                        }
                        // Transform parameters are compared child by child in document order; a
                        // reordered parameter list fails.
                        for (int transformParameterIndex = 0; transformParameterIndex < baseTransformParameters.size(); transformParameterIndex++) {
                            Element baseTransformParameter = baseTransformParameters.get(transformParameterIndex);
                            Element resultTransformParameter = resultTransformParameters.get(transformParameterIndex);
                            logParameters = new Object[]{baseTransformParameter.getNamespaceURI() + ":" + baseTransformParameter.getNodeName(), resultTransformParameter.getNamespaceURI() + ":" + resultTransformParameter.getNodeName()};
                            log.debug("Porównywanie parametrów transformat: {}, {}", logParameters);
                            if (!DOMUtil.compareElements(baseTransformParameter, resultTransformParameter)) {
                                log.debug("Niezgodność parametrów transformat");
                                return false;
                            }
                        }
                    }
                } else {
                    // A missing DigestValue on either side fails the whole check, even if the
                    // other side also lacks it.
                    log.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestValue = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                    return false;
                }
            } else {
                // A missing DigestMethod on either side fails the whole check, even if the other
                // side also lacks it.
                log.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestMethod = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                return false;
            }
        }
        log.debug("Listy referencji są zgodne");
        return true;
    }

    /**
     * True for the enveloped-signature transform. Also true for an XPath 1.0 transform with
     * exactly one child element whose text is exactly "not(ancestor-or-self::ds:Signature)". Any
     * other expression, extra whitespace or extra child elements gives false.
     */
    private static boolean isEnveloped(Element transform) {
        String transformAlg = transform.getAttribute("Algorithm");
        if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(transformAlg)) {
            return true;
        }
        if ("http://www.w3.org/TR/1999/REC-xpath-19991116".equals(transformAlg)) {
            List<Element> xpathElements = DOMUtil.getChildElements(transform);
            if (xpathElements.size() == 1) {
                Element xpath = xpathElements.get(0);
                String xpathString = DOMUtils.getAllTextFromChildren(xpath);
                if ("not(ancestor-or-self::ds:Signature)".equals(xpathString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends controlSum to idName, then "_" and a control sum of that joined string. For example,
     * "KeyInfo" and "abc" give "KeyInfoabc_" followed by the control sum of "KeyInfoabc".
     */
    public static String generateId(String idName, String controlSum) {
        String fullIdName = idName + controlSum;
        fullIdName = fullIdName + "_" + IdVerifier.generateControlSum(fullIdName);
        return fullIdName;
    }

    public static boolean verifyId(String id) {
        return IdVerifier.verifyId(id);
    }

    /**
     * Only an XPath Filter 2.0 transform with a non-null namespace map is rebuilt. Each XPath
     * keeps its expression and filter but takes the given namespace map. Every other transform
     * reuses its parameter spec unchanged. The cast assumes an XPATH2 transform carries an
     * XPathFilter2ParameterSpec.
     */
    public static Transform cloneTransform(Transform transform, Map nameSpaceMap) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        log.debug("Kopiowanie elementu podpisu: Transform");
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        String algorithm = transform.getAlgorithm();
        TransformParameterSpec paramSpec = (TransformParameterSpec) transform.getParameterSpec();
        if (Transform.XPATH2.equals(algorithm) && null != nameSpaceMap) {
            XPathFilter2ParameterSpec xpathParam = (XPathFilter2ParameterSpec) paramSpec;
            List<XPathType> oldPathList = xpathParam.getXPathList();
            List<XPathType> newPathList = new ArrayList<>(oldPathList.size());
            for (XPathType e : oldPathList) {
                newPathList.add(new XPathType(e.getExpression(), e.getFilter(), nameSpaceMap));
            }
            paramSpec = new XPathFilter2ParameterSpec(newPathList);
        }
        return signatureFactory.newTransform(algorithm, paramSpec);
    }

    /**
     * The default canonicalization is inclusive C14N 1.0 without comments. The SignedProperties
     * reference is added only when the format property is exactly "XAdES", the default. Any other
     * value yields a plain XML signature.
     */
    public static SignedInfo createSignedInfo(SignProperties signProperties, boolean isCountersignature, PolicyInfo policyInfo, String suffix, List<javax.xml.crypto.dsig.Reference> customReferences) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        log.debug("Tworzenie elementu podpisu: SignedInfo");
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        String canonicalizationAlgorithmUri = signProperties.getProperty("pl.pelritec.procertum.xades.signedInfo.canonicalizationMethod", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        CanonicalizationMethod canonicalizationMethod = signatureFactory.newCanonicalizationMethod(canonicalizationAlgorithmUri, (C14NMethodParameterSpec) null);
        String signatureMethodAlgorithmUri = getSignatureMethod(signProperties);
        SignatureMethod signatureMethod = signatureFactory.newSignatureMethod(signatureMethodAlgorithmUri, null);
        List<javax.xml.crypto.dsig.Reference> allReference = new ArrayList();
        String xmlSignatureFormat = signProperties.getProperty("pl.pelritec.procertum.xades.xmlSignatureFormat", "XAdES");
        if (xmlSignatureFormat.equals("XAdES")) {
            String digestMethodAlgorithmUri = getDigestMethod(signProperties);
            DigestMethod digestMethod = signatureFactory.newDigestMethod(digestMethodAlgorithmUri, null);
            // The URI resolves only if the SignedProperties element carries the Id
            // generateId("SignedProperties", suffix). Both must therefore be built with the same
            // suffix.
            javax.xml.crypto.dsig.Reference qualiftingPropertiesReference = signatureFactory.newReference("#" + generateId("SignedProperties", suffix), digestMethod, null, "http://uri.etsi.org/01903#SignedProperties", generateId("SignedProperties-Reference", suffix));
            // the SignedProperties reference is appended to the caller's list, after its own references
            customReferences.add(qualiftingPropertiesReference);
        }
        if (null != customReferences) {
            allReference.addAll(customReferences);
        }
        // The SignedInfo Id uses the same suffix as the other elements of this signature.
        return signatureFactory.newSignedInfo(canonicalizationMethod, signatureMethod, allReference, generateId("SignedInfo", suffix));
    }

    /**
     * The keyInfo mode selects the X509Data content. "ISSUERSERIAL" puts only the issuer name and
     * serial number of the target certificate. "CERTIFICATIONPATH" puts every certificate of the
     * path in path order. Any other value puts the target certificate alone.
     */
    public static KeyInfo createKeyInfo(SignProperties signProperties, PolicyInfo policyInfo, String controlSum, CertificationPath certificationPath, String keyInfo) {
        log.debug("Tworzenie elementu podpisu: KeyInfo");
        KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance("DOM", new XSecProvider());
        List<Object> certificateDatas = new ArrayList();
        List<XMLStructure> keyInfoElementList = new ArrayList();
        X509Certificate cert = certificationPath.getTargetCertificate();

        if (keyInfo.equals("ISSUERSERIAL")) {
            // getName() returns the issuer in the RFC 2253 string form.
            certificateDatas.add(keyInfoFactory.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
        } else if (keyInfo.equals("CERTIFICATIONPATH")) {
            for (X509Certificate certificate : certificationPath.getPath()) {
                certificateDatas.add(certificate);
            }
        } else {
            certificateDatas.add(cert);
        }
        X509Data x509Data = keyInfoFactory.newX509Data(certificateDatas);
        keyInfoElementList.add(x509Data);
        
    	// A KeyName element is added only when the property is set to a non-empty value; the
    	// default is empty.
    	String keyName = signProperties.getProperty("pl.pelritec.procertum.unixades.keyName","");
        if (!keyName.equals("")) {
        	keyInfoElementList.add(keyInfoFactory.newKeyName(keyName));
        }
        return keyInfoFactory.newKeyInfo(keyInfoElementList, generateId("KeyInfo", controlSum));
    }

    /**
     * Returns null when the policy does not require the signing-certificate property, so callers
     * must handle null. Otherwise the result holds exactly one CertID for the given certificate.
     * Its digest uses the same digest method as the data references.
     */
    public static SigningCertificate createSigningCertificate(SignProperties signProperties, PolicyInfo policyInfo, X509Certificate certificate) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException {
        if (policyInfo.isSignedPropertyRequired(ObjectID.signingCertificate)) {
            log.debug("Tworzenie elementu podpisu: SigningCertificate");
            XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            String digestAlgorithmUri = getDigestMethod(signProperties);
            DigestMethod digestMethod = signatureFactory.newDigestMethod(digestAlgorithmUri, null);

            // The CertID URI is optional; with the property unset it is null.
            String uri = signProperties.getProperty("pl.pelritec.xades.signingCertificate.uri", null);

            List<CertID> certIDList = new ArrayList<CertID>();
            CertID sgnngCertificate = qualifyingPropertiesFactory.newCertID(uri, certificate, digestMethod);
            certIDList.add(sgnngCertificate);

            SigningCertificate signingCertificate = qualifyingPropertiesFactory.newSigningCertificate(certIDList);
            return signingCertificate;
        } else {
            return null;
        }
    }

    /**
     * Returns null when the policy does not require a policy identifier. Otherwise the policy hash
     * is computed over policyInfo.getContent() with the digest method from the sign properties.
     */
    public static SignaturePolicyIdentifier createSignaturePolicyIdentifier(SignProperties signProperties, PolicyInfo policyInfo, String controlSum) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException {
        if (policyInfo.isSignedPropertyRequired(ObjectID.policyId)) {
            log.debug("Tworzenie elementu podpisu: SignaturePolicyIdentifier");
            XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

            Data policyHashValueData = new OctetStreamData(new ByteArrayInputStream(policyInfo.getContent()));

            ObjectIdentifier objectIdentifier = qualifyingPropertiesFactory.newObjectIdentifier(policyInfo.getPolicyId(), null, null, null);


            List<SigPolicyQualifier> sigPolicyQualifierList = new ArrayList<SigPolicyQualifier>();
            // A single qualifier holding one SPURI, the policy URL.
            SigPolicyQualifier sigPolicyQualifier = qualifyingPropertiesFactory.newSigPolicyQualifier(Collections.nCopies(1, qualifyingPropertiesFactory.newSPURI(policyInfo.getPolicyURL())));
            sigPolicyQualifierList.add(sigPolicyQualifier);

            String policyHashValueDigestAlgorithmUri = getDigestMethod(signProperties);

            SignaturePolicyId signaturePolicyId = qualifyingPropertiesFactory.newSignaturePolicyId(objectIdentifier, null, signatureFactory.newDigestMethod(policyHashValueDigestAlgorithmUri, null), policyHashValueData, sigPolicyQualifierList);
            SignaturePolicyIdentifier signaturePolicyIdentifier = qualifyingPropertiesFactory.newSignaturePolicyIdentifier(signaturePolicyId);
            return signaturePolicyIdentifier;
        } else {
            return null;
        }
    }

    /**
     * The element is produced when the policy requires the signer location or when the
     * production-place property is true. The property is read from a new SignProperties instance,
     * not from properties supplied by the caller. Returns null otherwise.
     */
    public static SignatureProductionPlace createSignatureProductionPlace(PolicyInfo policyInfo, String city, String stateOrProvince, String postalCode, String countryName) throws NoSuchMechanismException, PKIException {
    	SignProperties signProperties = new SignProperties();
    	// BooleanUtils.toBoolean treats "true", "on" and "yes" in any case as true and everything
    	// else, including null, as false.
    	boolean attributeProductionPlace = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace", "false"));
    	
        if (policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerLocation) || attributeProductionPlace) {
            log.debug("Tworzenie elementu podpisu: SignatureProductionPlace");
            QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            SignatureProductionPlace signatureProductionPlace = qualifyingPropertiesFactory.newSignatureProductionPlace(city, stateOrProvince, postalCode, countryName);
            return signatureProductionPlace;
        } else {
            return null;
        }
    }
}
