/*
 * Pulls the ePUAP PodpisZPTyp structure out of a XAdES signature stream. It parses the stream with
 * SignatureUtil and requires exactly one signature. It then follows QualifyingProperties,
 * SignedProperties, SignedSignatureProperties and SignerRole down to a single ClaimedRole. Finally
 * it unmarshals the first content node of that role with JAXB. XML, signature-marshalling and JAXB
 * errors are logged and wrapped in UniXAdESException, while structural violations surface as
 * IllegalArgumentException.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import pl.gov.fenvoro.xml.schematy.ppzp.PodpisZPTyp;

/**
 * Klasa narzędziowa dla formatu XAdES ePUAP
 *
 */
public class EPUAPUtils {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(EPUAPUtils.class);

    /**
     * Metoda usiłuje odnaleźć strukturę common:PodpisZPTyp w atrybucie
     * podpisanym ClaimedRole
     * 
     * @param signature
     *            format podpisu XAdES-BES/EPES
     * @return struktura PodpisZPTyp
     * @throws UniXAdESException
     *             jeżeli wystąpił błąd podczas parsowania struktury podpisu
     * @throws IOException
     *             jeżeli wystąpił błąd wejścia/wyjścia
     */
    public static PodpisZPTyp getPodpisZP(InputStream signature)
        throws UniXAdESException, IOException {

        // pobranie podpisu XAdES ze strumienia
        XAdESSignature xadesSignature = null;
        // Only the three parsing exceptions are caught and wrapped; the IllegalArgumentException
        // from the count check is outside them and reaches the caller unchanged.
        try {
            Document document = SignatureUtil.parseSignature(signature);
            List<XAdESSignature> signatures = SignatureUtil.getSignatures(document, true);
            // A document with no signatures, or with two or more signatures (for example a
            // countersigned one), is rejected here.
            if (signatures.size() != 1) {
                throw new IllegalArgumentException(
                        "Niepoprawny podpis ePUAP. Liczba podpisów różna od 1");
            }
            xadesSignature = signatures.get(0);
        } catch (MarshalException e) {
            log.error("Błąd podczas parsowania podpisu", e);
            throw new UniXAdESException(e);
        } catch (ParserConfigurationException e) {
            log.error("Błąd podczas parsowania podpisu", e);
            throw new UniXAdESException(e);
        } catch (SAXException e) {
            log.error("Błąd podczas parsowania podpisu", e);
            throw new UniXAdESException(e);
        }

        ClaimedRole claimedRole = null;

        // Any link of this chain may be null; a missing link leaves claimedRole null, and that
        // case is rejected by the check after the chain rather than by a NullPointerException.
        QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
        if (qualifyingProperties != null) {
            SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
            if (signedProperties != null) {
                SignedSignatureProperties signedSignatureProperties = signedProperties
                        .getSignedSignatureProperties();
                if (signedSignatureProperties != null) {
                    SignerRole signerRole = signedSignatureProperties.getSignerRole();
                    if (signerRole != null) {
                        List<ClaimedRole> claimedRoles = signerRole.getClaimedRoles();
                        if (claimedRoles != null) {
                            // A null list falls through to the missing-ClaimedRole error, while an
                            // empty list or one with several roles fails here, so exactly one role
                            // is accepted.
                            if (claimedRoles.size() != 1) {
                                throw new IllegalArgumentException(
                                        "Niepoprawny podpis ePUAP. Liczba ról różna od 1");
                            }
                            claimedRole = claimedRoles.get(0);
                        }
                    }
                }
            }
        }

        // This single check covers a missing QualifyingProperties, SignedProperties,
        // SignedSignatureProperties, SignerRole or ClaimedRole list.
        if (claimedRole == null) {
            throw new IllegalArgumentException(
                    "Niepoprawny podpis ePUAP. Brak atrybutu ClaimedRole w atrybutach podpisanych");
        }

        /*
         * Pobierana jest pierwsza składowa
         * iaik.xml.crypto.xades.ClaimedRole.getContent()
         */
        DOMStructure domStructure = (DOMStructure) claimedRole.getContent().get(0);

        // pobranie węzła XML z podpisem
        Node node = domStructure.getNode();

        // rozpakowanie struktury z parsowaniem do struktury podpisu ePUAP
        try {
            // The context is built from a package name on every call, so that package must provide
            // an ObjectFactory or jaxb.index for JAXB to resolve the PodpisZP root element.
            JAXBContext jaxbContext = JAXBContext.newInstance("pl.gov.fenvoro.xml.schematy.ppzp");

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // The cast assumes the root element is returned wrapped in a JAXBElement; a
            // ClassCastException here would not be caught by the JAXBException handler below.
            @SuppressWarnings("unchecked")
            JAXBElement<PodpisZPTyp> jaxbElement = (JAXBElement<PodpisZPTyp>) jaxbUnmarshaller.unmarshal(node);
            PodpisZPTyp podpisZP = jaxbElement.getValue();

            return podpisZP;
        } catch (JAXBException e) {
            log.error("Błąd podczas parsowania struktury PodpisZP", e);
            throw new UniXAdESException(e);
        }
    }
}
