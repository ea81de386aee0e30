package pl.pelritec.procertum.xades;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.policy.PolicyInfo;

/**
 * This class is abstract and package-private, and all its members are static.
 */
abstract class SignatureUtil {

    private static final Logger log = LoggerFactory.getLogger(SignatureUtil.class);

    /**
     * Dodaj atrybut <b>SignatureTimeStamp</b> do sygnatury XAdES
     * @param xmlSignatureDoc Dokument XML zawierajacy sygnature
     * @param signature       sygnatura XML Signature
     * @param signIdSuffix    przyrostek identyfikatora tworzonego atrybutu
     * @param signaturePolicy polityka podpisu przekazywana do procesora znacznikow czasu
     * @param qualified       Flaga informujaca o koniecznosci stosowania technologii kwalifikowanej
     * @param properties      Konfiguracja
     * @return {@link SignatureTimeStamp Atrybut SignatureTimeStamp}
     */
    public static SignatureTimeStamp addTimeStamp(
            final Document xmlSignatureDoc,
            final XAdESSignature signature,
            final String signIdSuffix,
            final XMLSignaturePolicy signaturePolicy,
            final boolean qualified,
            final BaseProperties properties)
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            XPathExpressionException,
            UniTSTException, PKIException {
        log.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId());
        // An XSecProvider instance is passed explicitly, so the IAIK implementation of the DOM
        // mechanism is used regardless of the installed provider order.
        final XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance(
                "DOM", new XSecProvider());
        final QualifyingPropertiesFactory qualifyingPropertiesFactory =
                QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        final UniTST uniTST = UniTSTFactory.getInstance();

        // A new processor is created for each call, so a failure recorded in one call cannot be
        // seen by another.
        final UniXAdESTimeStampProcessor timeStampProcessor = new UniXAdESTimeStampProcessor(
                uniTST,
                signaturePolicy,
                qualified,
                properties);

        // The Id is "SignatureTimeStamp" followed by the suffix. For example, the suffix "-2"
        // gives "SignatureTimeStamp-2", and a null suffix gives "SignatureTimeStampnull". Distinct
        // suffixes keep Ids unique within the document. The time stamp uses inclusive
        // canonicalization with no parameters.
        SignatureTimeStamp signatureTimeStamp = qualifyingPropertiesFactory.newSignatureTimeStamp(
                null,
                xmlSignatureFactory.newCanonicalizationMethod(
                        CanonicalizationMethod.INCLUSIVE,
                        (C14NMethodParameterSpec) null),
                "SignatureTimeStamp"+signIdSuffix,
                null);

        final DOMExtensionContext extensionContext = new DOMExtensionContext();
        // Reference caching is off, so dereferenced reference data is not kept on the references
        // after the append.
        extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        // These prefixes apply to the elements the library writes. Changing them changes the
        // serialized prefixes but not the namespaces.
        extensionContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        // The library looks the processor up under this exact key. If the key is misspelled, the
        // processor is never called and can record no failure.
        extensionContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
                timeStampProcessor);

        final NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "//*",
                xmlSignatureDoc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                   ((Element) nl.item(i)).hasAttribute("Id")) {
                // This registers the unqualified "Id" attribute of each element as a DOM ID, so
                // same-document references such as URI="#abc" can be resolved by identifier.
                // Attributes spelled "ID" or "id", or carrying a namespace, are not registered.
                extensionContext.setIdAttributeNS(
                        (Element) nl.item(i),
                        null,
                        "Id");
            }
        }

        // blad zapisany przez procesor znacznikow czasu ma pierwszenstwo przed wyjatkiem biblioteki
        try {
            // The library calls the registered processor during this append, and the processor
            // records any token failure it meets. The catch below therefore asks the processor
            // first and looks at the caught throwable only when nothing was recorded.
            signature.appendSignatureTimeStamp(
                    signatureTimeStamp,
                    extensionContext);
        } catch (Throwable throwable) {
            // A recorded failure takes precedence over whatever the library threw. Its cause is
            // rethrown unchanged when it is a UniTSTException or a PKIException. A missing cause
            // becomes UNEXPECTED_EXCEPTION tagged with the method name. Any other cause is wrapped
            // as EXTERNAL_EXCEPTION together with the cause's class name, for example
            // "java.lang.IllegalStateException".
            if (null != timeStampProcessor.getTSTFailure()) {
                Throwable cause = timeStampProcessor.getTSTFailure().getCause();
                if (null == cause) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                            "SignatureUtil::addTimeStamp");
                }
                if (cause instanceof UniTSTException) {
                    throw (UniTSTException) cause;
                }
                if (cause instanceof PKIException) {
                    throw (PKIException) cause;
                }
                throw new PKIException(cause,
                        PKIErrorCode.EXTERNAL_EXCEPTION,
                        cause.getClass().getName());
            }
            // When no failure was recorded, only unchecked exceptions are rethrown from here. For
            // any other throwable, control continues to the check after the try.
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
        }

        // procesor mogl zapisac blad bez rzucenia wyjatku przez biblioteke
        if (null != timeStampProcessor.getTSTFailure()) {
            // This uses the same mapping as the catch. Without it, a call where the processor
            // recorded a failure but the append returned normally would log completion and return
            // as if the time stamp had been added.
            Throwable cause = timeStampProcessor.getTSTFailure().getCause();
            if (null == cause) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                        "SignatureUtil::addTimeStamp");
            }
            if (cause instanceof UniTSTException) {
                throw (UniTSTException) cause;
            }
            if (cause instanceof PKIException) {
                throw (PKIException) cause;
            }
            throw new PKIException(cause,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    cause.getClass().getName());
        }

        log.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId() + " zakończone");
        // The returned object is the same one passed to the append, now attached to the signature.
        return signatureTimeStamp;
    }

    /**
     * Dodaj atrybut <b>RefsOnlyTimeStamp</b> do sygnatury XAdES
     * @param xmlSignatureDoc Dokument XML zawierajacy sygnature
     * @param signature       sygnatura XML Signature
     * @param signIdSuffix    przyrostek identyfikatora tworzonego atrybutu
     * @param signaturePolicy polityka podpisu przekazywana do procesora znacznikow czasu
     * @param qualified       Flaga informujaca o koniecznosci stosowania technologii kwalifikowanej
     * @param properties      Konfiguracja
     */
    public static void addRefsOnlyTimeStamp(
            final Document xmlSignatureDoc,
            final XAdESSignature signature,
            final String signIdSuffix,
            final XMLSignaturePolicy signaturePolicy,
            final boolean qualified,
            final BaseProperties properties)
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            XPathExpressionException,
            UniTSTException, PKIException {
        log.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + signature.getId());

        final UniTST uniTST = UniTSTFactory.getInstance();

        final UniXAdESTimeStampProcessor timeStampProcessor = new UniXAdESTimeStampProcessor(
                uniTST,
                signaturePolicy,
                qualified,
                properties);

        // The unsigned property is built before the context. The Id registration below covers only
        // elements already in the document.
        final RefsOnlyTimeStamp pRefsOnlyTimeStamp = createRefsOnlyTimeStamp(signature, signIdSuffix);

        final DOMExtensionContext extensionContext = new DOMExtensionContext();
        // Unlike the other three methods, this one turns reference caching on, so dereferenced
        // data stays available on the references after the append.
        extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", true);
        extensionContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        extensionContext.put(
                "iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
                timeStampProcessor);

        final NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "//*",
                xmlSignatureDoc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                    ((Element) nl.item(i)).hasAttribute("Id")) {
                extensionContext.setIdAttributeNS(
                        (Element) nl.item(i),
                        null,
                        "Id");
            }
        }

        // blad zapisany przez procesor znacznikow czasu ma pierwszenstwo przed wyjatkiem biblioteki
        try {
            // RefsOnlyTimeStamp and SigAndRefsTimeStamp are both appended through
            // appendValidationRefsTimeStamp.
            signature.appendValidationRefsTimeStamp(
                    pRefsOnlyTimeStamp,
                    extensionContext);
        } catch (Throwable throwable) {
            if (null != timeStampProcessor.getTSTFailure()) {
                Throwable cause = timeStampProcessor.getTSTFailure().getCause();
                if (null == cause) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                            "SignatureUtil::addRefsOnlyTimeStamp");
                }
                if (cause instanceof UniTSTException) {
                    throw (UniTSTException) cause;
                }
                if (cause instanceof PKIException) {
                    throw (PKIException) cause;
                }
                throw new PKIException(cause,
                        PKIErrorCode.EXTERNAL_EXCEPTION,
                        cause.getClass().getName());
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
        }

        // procesor mogl zapisac blad bez rzucenia wyjatku przez biblioteke
        if (null != timeStampProcessor.getTSTFailure()) {
            Throwable cause = timeStampProcessor.getTSTFailure().getCause();
            if (null == cause) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                        "SignatureUtil::addRefsOnlyTimeStamp");
            }
            if (cause instanceof UniTSTException) {
                throw (UniTSTException) cause;
            }
            if (cause instanceof PKIException) {
                throw (PKIException) cause;
            }
            throw new PKIException(cause,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    cause.getClass().getName());
        }

        log.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }

    /**
     * Dodaj atrybut <b>SigAndRefsTimeStamp</b> do sygnatury XAdES
     * @param xmlSignatureDoc Dokument XML zawierajacy sygnature
     * @param signature       sygnatura XML Signature
     * @param signIdSuffix    przyrostek identyfikatora tworzonego atrybutu
     * @param signaturePolicy polityka podpisu przekazywana do procesora znacznikow czasu
     * @param qualified       Flaga informujaca o koniecznosci stosowania technologii kwalifikowanej
     * @param properties      Konfiguracja
     */
    public static void addSigAndRefsTimeStamp(
            final Document xmlSignatureDoc,
            final XAdESSignature signature,
            final String signIdSuffix,
            final XMLSignaturePolicy signaturePolicy,
            final boolean qualified,
            final BaseProperties properties)
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            XPathExpressionException,
            UniTSTException,
            PKIException {
        log.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + signature.getId());
        final UniTST uniTST = UniTSTFactory.getInstance();
        final UniXAdESTimeStampProcessor timeStampProcessor = new UniXAdESTimeStampProcessor(
                uniTST,
                signaturePolicy,
                qualified,
                properties);

        final SigAndRefsTimeStamp pSigAndRefsTimeStamp = createSigAndRefsTimeStamp(signature, signIdSuffix);

        final DOMExtensionContext extensionContext = new DOMExtensionContext();
        extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        extensionContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        extensionContext.put(
                "iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
                timeStampProcessor);

        final NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "//*",
                xmlSignatureDoc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                    ((Element) nl.item(i)).hasAttribute("Id")) {
                extensionContext.setIdAttributeNS(
                        (Element) nl.item(i),
                        null,
                        "Id");
            }
        }

        // blad zapisany przez procesor znacznikow czasu ma pierwszenstwo przed wyjatkiem biblioteki
        try {
            signature.appendValidationRefsTimeStamp(
                    pSigAndRefsTimeStamp,
                    extensionContext);
        } catch (Throwable throwable) {
            if (null != timeStampProcessor.getTSTFailure()) {
                Throwable cause = timeStampProcessor.getTSTFailure().getCause();
                if (null == cause) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                            "SignatureUtil::addSigAndRefsTimeStamp");
                }
                if (cause instanceof UniTSTException) {
                    throw (UniTSTException) cause;
                }
                if (cause instanceof PKIException) {
                    throw (PKIException) cause;
                }
                throw new PKIException(cause,
                        PKIErrorCode.EXTERNAL_EXCEPTION,
                        cause.getClass().getName());
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
        }

        // procesor mogl zapisac blad bez rzucenia wyjatku przez biblioteke
        if (null != timeStampProcessor.getTSTFailure()) {
            Throwable cause = timeStampProcessor.getTSTFailure().getCause();
            if (null == cause) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                        "SignatureUtil::addSigAndRefsTimeStamp");
            }
            if (cause instanceof UniTSTException) {
                throw (UniTSTException) cause;
            }
            if (cause instanceof PKIException) {
                throw (PKIException) cause;
            }
            throw new PKIException(cause,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    cause.getClass().getName());
        }

        log.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }

    /**
     * Dodaj atrybut <b>ArchiveTimeStamp</b> do sygnatury XAdES
     * @param xmlSignatureDoc Dokument XML zawierajacy sygnature
     * @param signature       sygnatura XML Signature
     * @param signIdSuffix    przyrostek identyfikatora tworzonego atrybutu
     * @param signaturePolicy polityka podpisu przekazywana do procesora znacznikow czasu
     * @param qualified       Flaga informujaca o koniecznosci stosowania technologii kwalifikowanej
     * @param baseUri         Base URI dla referencji zdalnych
     * @param dereferencer    Obiekt do dereferencji URI, moze byc <b>null</b>
     * @param properties      Konfiguracja
     */
    public static void addArchiveTimeStamp(
            final Document xmlSignatureDoc,
            final XAdESSignature signature,
            final String signIdSuffix,
            final XMLSignaturePolicy signaturePolicy,
            final boolean qualified,
            final String baseUri,
            final URIDereferencer dereferencer,
            final BaseProperties properties)
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            XPathExpressionException,
            UniTSTException, PKIException {
        log.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + signature.getId());
        final UniTST uniTST = UniTSTFactory.getInstance();
        final UniXAdESTimeStampProcessor timeStampProcessor = new UniXAdESTimeStampProcessor(
                uniTST,
                signaturePolicy,
                qualified,
                properties);

        final ArchiveTimeStamp pArchiveTimeStamp = createArchiveTimeStamp(signature, signIdSuffix);

        final DOMExtensionContext extensionContext = new DOMExtensionContext();
        extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        extensionContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        // Relative reference URIs are resolved against baseUri. Only this method sets a base URI
        // and a dereferencer on the context.
        extensionContext.setBaseURI(baseUri);
        // Without a dereferencer, the context keeps its default one.
        if (null != dereferencer) {
            extensionContext.setURIDereferencer(dereferencer);
        }
        extensionContext.put(
                "iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
                timeStampProcessor);

        final NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "//*",
                xmlSignatureDoc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                    ((Element) nl.item(i)).hasAttribute("Id")) {
                extensionContext.setIdAttributeNS(
                        (Element) nl.item(i),
                        null,
                        "Id");
            }
        }

        // blad zapisany przez procesor znacznikow czasu ma pierwszenstwo przed wyjatkiem biblioteki
        try {
            signature.appendArchiveTimeStamp(
                    pArchiveTimeStamp,
                    extensionContext);
        } catch (Throwable throwable) {
            if (null != timeStampProcessor.getTSTFailure()) {
                Throwable cause = timeStampProcessor.getTSTFailure().getCause();
                if (null == cause) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                            "SignatureUtil::addArchiveTimeStamp");
                }
                if (cause instanceof UniTSTException) {
                    throw (UniTSTException) cause;
                }
                if (cause instanceof PKIException) {
                    throw (PKIException) cause;
                }
                throw new PKIException(cause,
                        PKIErrorCode.EXTERNAL_EXCEPTION,
                        cause.getClass().getName());
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
        }

        // procesor mogl zapisac blad bez rzucenia wyjatku przez biblioteke
        if (null != timeStampProcessor.getTSTFailure()) {
            Throwable cause = timeStampProcessor.getTSTFailure().getCause();
            if (null == cause) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                        "SignatureUtil::addArchiveTimeStamp");
            }
            if (cause instanceof UniTSTException) {
                throw (UniTSTException) cause;
            }
            if (cause instanceof PKIException) {
                throw (PKIException) cause;
            }
            throw new PKIException(cause,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    cause.getClass().getName());
        }

        log.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }


    /**
     * @return najwczesniejsza data sposrod znacznikow czasu lub <b>null</b> jesli zadnej nie ma
     */
    public static Date getFirstDate(final XAdESTimeStamp... xadesTSTTab) {
        Date firstDate = null;
        // A null array itself, as opposed to a null element, throws NullPointerException here.
        for (XAdESTimeStamp xadesTST : xadesTSTTab) {
            if (null == xadesTST) {
                continue;
            }
            TimeStampToken tst = xadesTST.getTimeStampToken();
            if (null == tst) {
                continue;
            }
            Date tstDate = tst.getTime();
            if (null == tstDate) {
                continue;
            }
            // Null tokens, tokens without a TimeStampToken and tokens without a time are all
            // skipped. Because the comparison is a strict "after", the earlier-listed token wins a
            // tie. For example, times 10:05, none and 10:01 give 10:01. No arguments, or only
            // skipped entries, give null.
            if (null == firstDate || firstDate.after(tstDate)) {
                firstDate = tstDate;
            }
        }
        return firstDate;
    }



    /**
     * @return <b>CertificateValues</b> lub <b>null</b> jesli nie zdefiniowano
     * @param signature Obiekt <b>XAdESSignature</b>, nie moze byc <b>null</b>
     */
    public static CertificateValues getCertificateValues(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        CertificateValues certificateValues = null;
        List<XMLStructure> list = getUnsignedProperty(signature, ObjectID.id_aa_ets_certValues);
        if (list.size() > 0) {
            // Only the first CertificateValues property is returned, and any further ones are
            // ignored.
            certificateValues = (CertificateValues) list.get(0);
        }

        return certificateValues;
    }

    /**
     * @return <b>RevocationValues</b> lub <b>null</b> jesli nie zdefiniowano
     * @param signature Obiekt <b>XAdESSignature</b>, nie moze byc <b>null</b>
     */
    public static RevocationValues getRevocationValues(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        List<XMLStructure> list = getUnsignedProperty(signature, ObjectID.id_aa_ets_revocationValues);

        RevocationValues revocationValues = null;
        if (list.size() > 0) {
            // Only the first RevocationValues property is returned, and any further ones are
            // ignored.
            revocationValues = (RevocationValues) list.get(0);
        }

        return revocationValues;
    }

    /**
     * @return <b>CompleteCertificateRefs</b> lub <b>null</b> jesli nie zdefiniowano
     * @param signature Obiekt <b>XAdESSignature</b>, nie moze byc <b>null</b>
     */
    public static CompleteCertificateRefs getCompleteCertificateRefs(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        CompleteCertificateRefs completeCertificateRefs = null;
        List<XMLStructure> list = getUnsignedProperty(signature, ObjectID.id_aa_ets_certificaterefs);
        if (list.size() > 0) {
            // Only the first CompleteCertificateRefs property is returned, and any further ones
            // are ignored.
            completeCertificateRefs = (CompleteCertificateRefs) list.get(0);
        }
        return completeCertificateRefs;
    }

    /**
     * @return lista atrybutow <b>ArchiveTimeStamp</b>, pusta jesli nie zdefiniowano
     * @param signature Obiekt <b>XAdESSignature</b>
     */
    public static List<ArchiveTimeStamp> getArchiveTimeStamps(XAdESSignature signature) {
        // The result is a new list, so changing it does not touch the signature. Entries keep the
        // order returned by getUnsignedProperty.
        List<ArchiveTimeStamp> archiveTimeStampArrayList = new ArrayList<ArchiveTimeStamp>();
        for (Object xmlStr : getUnsignedProperty(signature, ObjectID.id_aa_ets_archiveTimestamp)) {
            archiveTimeStampArrayList.add((ArchiveTimeStamp) xmlStr);
        }
        return archiveTimeStampArrayList;
    }

    /**
     * Sprawdza daty wydania danych rewokacyjnych (CRL i OCSP) wzgledem daty <b>startTime</b>
     * i okresu karencji (caution period) z polityki. Gdy polityka nie okresla okresu karencji, sprawdzanie jest pomijane.
     * @param crlVals       lista atestów CRL, moze to byc null
     * @param ocspVals      lista atestów OCSP, moze to byc null
     * @param startTime     data, wzgledem ktorej sprawdzane sa atesty
     * @param policyInfo    polityka zawierajaca caution period, nie moze byc null
     * @exception           PKIException - jesli sprawdzenie atestow nie powiedzie sie
     * @see                 PolicyInfo#getCautionPeriodTTS()
     */
    public static void checkCautionPeriodInRevocationVals(
            List<X509CRL> crlVals,
            List<byte[]> ocspVals,
            Date startTime,
            PolicyInfo policyInfo) throws PKIException {
        // A null policy is rejected before anything else, even when both lists are null.
        if (policyInfo == null) throw new IllegalArgumentException("'policyInfo' mustn't be null");

        DeltaTime cautionPeriod = policyInfo.getCautionPeriodTTS();
        // A policy without a caution period turns off both checks. This is a normal return, not an
        // error.
        if (null == cautionPeriod) {
            log.debug("Brak 'cautionPeriod' w polityce podpisu - pomijam sprawdzanie dat wydania OCSP/CRL");
            return;
        }
        // Each list is checked on its own, and a null list is skipped. startTime is passed on
        // without a null check.
        if (null != crlVals) {
            checkCautionPeriodInCrlVals(crlVals, startTime, cautionPeriod);
        }
        if (null != ocspVals) {
            checkCautionPeriodInOcspVals(ocspVals, startTime, cautionPeriod);
        }
    }

    /**
     * @see #checkCautionPeriodInCrlVals(List, Date, DeltaTime)
     */
    static void checkCautionPeriodInOcspVals(
            List<byte[]> ocspVals,
            Date startTime,
            DeltaTime cautionPeriod) throws PKIException {
        // These guards repeat the caller's, so the method behaves the same when called directly
        // from inside the package.
        if (null == cautionPeriod) {
            log.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        if (null == ocspVals) {
            log.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }

        for (byte[] ocspVal : ocspVals) {
            // Null or empty responses are logged and skipped, so they never cause a PKIException.
            // Only non-empty responses reach the date check.
            if (null == ocspVal || 0 == ocspVal.length) {
                log.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
                continue;
            }
            checkCautionPeriodInOcsp(ocspVal, startTime, cautionPeriod);
        }
    }

    /**
     * @see #checkCautionPeriodInCrlVals(List, Date, DeltaTime)
     */
    static void checkCautionPeriodInEncapOcspVals(List<EncapsulatedOCSPValue> encapOcspValList,
                                                  Date startTime,
                                                  DeltaTime cautionPeriod) throws PKIException {
        if (null == cautionPeriod) {
            log.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        if (null == encapOcspValList) {
            log.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }

        for (EncapsulatedOCSPValue encapsulatedOCSPValue : encapOcspValList) {
            // Both a null wrapper and a wrapper with no response bytes are skipped with a warning.
            // Only non-empty responses are checked, using the same rule as for raw responses.
            if (null == encapsulatedOCSPValue) {
                log.warn("Lista odpowiedzi OCSP zawiera null");
                continue;
            }

            byte[] ocspVal = encapsulatedOCSPValue.getOCSPResponse();
            if (null == ocspVal || 0 == ocspVal.length) {
                log.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
                continue;
            }
            checkCautionPeriodInOcsp(ocspVal, startTime, cautionPeriod);
        }
    }

}
