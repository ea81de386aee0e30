/*
 * Builds display lists of Property entries from two signature formats: XAdES signatures, read
 * through their qualifying properties, and CAdES signer infos, read attribute by attribute. Four
 * public entry points, each with a default-locale overload, load the resource bundle for the
 * locale and create an empty list. They pass the list and the bundle to protected add methods,
 * which append entries in a fixed call order. Three static OID tables link the dedicated CAdES
 * handlers to two catch-all methods that dump every remaining attribute as truncated hex.
 * Successfully decoded timestamp entries carry their DER bytes and the timeStampToken OID beside
 * the hex text, and formatted dates go through one shared SimpleDateFormat field.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.IssuerSerial;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedDataObjectProperty;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CRLRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedOCSPValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherValueImpl;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.xml.crypto.dom.DOMStructure;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.etsi.UniETSIUtils;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.CommitmentTypeIndication;
import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.CompleteRevocationRefs;
import pelritec.x509.attr.CrlValidatedID;
import pelritec.x509.attr.OcspResponsesID;
import pelritec.x509.attr.OtherCertID;
import pelritec.x509.attr.RevocationValues;
import pelritec.x509.attr.SignaturePolicyId;
import pelritec.x509.attr.SignerAttribute;

/**
 * Turns the signed and unsigned properties of XAdES signatures and CAdES signer infos into display
 * entries. Each public parse method builds a new list, and the order of its calls fixes the order
 * of the entries. A failure in one property is logged and, in most places, replaced by an entry
 * holding the error text instead of aborting the list.
 */
public class SignaturePropertiesParser {

	private static final Logger log = LoggerFactory.getLogger(SignaturePropertiesParser.class);
	
    /**
     * Every key passed to getString below must exist in this bundle for the locale or its
     * fallbacks. A missing key throws MissingResourceException, which escapes wherever the lookup
     * is not inside a catch-all block.
     */
    private final String BUNDLE_BASE_NAME = "pl/pelritec/procertum/dialogs/Messages";
    /**
     * SimpleDateFormat keeps mutable state, so one parser instance must not format dates from
     * several threads at once. The pattern uses the JVM default time zone and appends its numeric
     * offset.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    /**
     * Counts bytes of the DER encoding, before hex conversion. Both catch-all dumpers, for signed
     * and for unsigned attributes, cut their previews at this size and report the remainder as a
     * skipped-byte count.
     */
    private static final int OTHER_ATTRIBUTE_MAX_VIEW_SIZE = 128;

    /**
     * These types have a dedicated CAdES handler. addOtherSignedAttrETSI dumps every signed
     * attribute whose type is not in this list. A new handler therefore needs its OID added here,
     * or its attribute is shown twice.
     */
    private static final List<iaik.asn1.ObjectID> signedAttrs = new ArrayList<iaik.asn1.ObjectID>();

    static {
        // addOtherSignedAttrETSI matches these entries with equals against each attribute's type.
        // Removing an OID here makes that attribute appear twice, once from its handler and once
        // as a hex dump. Adding one that has no handler hides the attribute completely.
        signedAttrs.add(ObjectID.signingCertificate);
        signedAttrs.add(SigningCertificateV2.oid);
        signedAttrs.add(ObjectID.contentType);
        signedAttrs.add(ObjectID.messageDigest);
        signedAttrs.add(ObjectID.policyId);
        signedAttrs.add(ObjectID.contentHint);
        signedAttrs.add(ObjectID.signedFilename);
        signedAttrs.add(ObjectID.signingTime);
        signedAttrs.add(ObjectID.contentTimestamp);
        signedAttrs.add(CommitmentTypeIndication.objectID);
        // This entry uses the library's own ObjectID constant rather than the project class used
        // on the other lines; only equality with the attribute type matters.
        signedAttrs.add(iaik.asn1.ObjectID.contentIdentifier);
        // Handled by addRevocationInfoArchival, which renders the value as revocation values.
        signedAttrs.add(ObjectID.revocationInfoArchival);
        // Handled by addSignerAttributes.
        signedAttrs.add(ObjectID.id_aa_ets_signerAttr);
    }

    /**
     * These, together with the keys of timeStampsAttrs, are the unsigned types that
     * addOtherUnsignedPropsETSI leaves to their own handlers. Keep both in step with the calls in
     * parseCAdESUnsignedProperties.
     */
    private static final List<iaik.asn1.ObjectID> unsignedAttrs = new ArrayList<iaik.asn1.ObjectID>();

    static {
        // These four types each have a handler that reads its attribute through
        // getUnsignedAttribute: addCertificateValuesETSI, addRevocationValuesETSI,
        // addCompleteCertificateRefsETSI and addCompleteRevocationRefsETSI. A type listed here
        // keeps all of its attributes out of the generic dump.
        unsignedAttrs.add(ObjectID.id_aa_ets_certValues);
        unsignedAttrs.add(ObjectID.id_aa_ets_revocationValues);
        unsignedAttrs.add(ObjectID.id_aa_ets_certificaterefs);
        unsignedAttrs.add(ObjectID.id_aa_ets_revocationRefs);
        // addCounterSignaturesETSI prints counter signatures as full hex, so they must not also
        // reach the truncated dump.
        unsignedAttrs.add(ObjectID.countersignature);
    }

    /**
     * Maps each CAdES timestamp OID to the bundle key for its label. parseCAdESUnsignedProperties
     * iterates it to call addTimeStampsTokensETSI once per OID, and addOtherUnsignedPropsETSI
     * treats its keys as an exclusion set.
     */
    private final static Map<iaik.asn1.ObjectID, String> timeStampsAttrs;

    static {
        // LinkedHashMap keeps insertion order. parseCAdESUnsignedProperties therefore lists
        // timestamps as signature, refs-only, sig-and-refs, then archive. A HashMap would reorder
        // them. The values are bundle keys, not display labels.
        timeStampsAttrs = new LinkedHashMap<iaik.asn1.ObjectID, String>();
        timeStampsAttrs.put(ObjectID.timeStampToken, "timeStamp");
        timeStampsAttrs.put(ObjectID.id_aa_ets_certCRLTimestamp, "refTimeStamp");
        timeStampsAttrs.put(ObjectID.id_aa_ets_escTimeStamp, "sigAndRefTimeStamp");
        timeStampsAttrs.put(ObjectID.id_aa_ets_archiveTimestamp, "archTimeStamp");
        // Both archive timestamp OIDs map to the same "archTimeStamp" key, so both versions appear
        // under one label.
        timeStampsAttrs.put(ObjectID.id_aa_ets_archiveTimestamp2, "archTimeStamp");
    }

    /**
     * A null locale falls back to the JVM default. Returns an empty list when the signature has no
     * qualifying or signed properties; each missing level is simply skipped.
     */
    public List<Property> parseXAdESSignedProperties(XAdESSignature signature, Locale locale) {

        if (locale == null) {
            locale = Locale.getDefault();
        }

        List<Property> properties = new ArrayList<Property>();
        // The bundle is resolved on every call and passed down as a parameter, so one parser can
        // serve callers with different locales. The date format field is the only instance state
        // the helpers share.
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale);
        // SignedProps
        QualifyingProperties selectedQProps = signature.getQualifyingProperties();
        if (selectedQProps != null) {
            SignedProperties signedProps = selectedQProps.getSignedProperties();
            if (signedProps != null) {
                // SignedSignatureProperties
                SignedSignatureProperties signedSignatureProps = signedProps
                        .getSignedSignatureProperties();
                // Signing certificate, signing time, policy, production place and role all come
                // from this one element. Each is added only when present, in this order.
                if (signedSignatureProps != null) {
                    // Signing certificate
                    addSigningCertificateXAdES(properties, signedSignatureProps, bundle);
                    // Signing time
                    if (signedSignatureProps.getSigningTime() != null) {
                        // Only the parsed Date is formatted. The lexical form written in the XML,
                        // including its own zone designator, is not shown.
                        String date = sdf.format(signedSignatureProps.getSigningTime().getDate());
                        // The sigPropTime key is shared with addSigningTimeETSI, so XAdES and
                        // CAdES signing times appear under the same label.
                        properties.add(new Property(bundle.getString("sigPropTime"), date));
                    }
                    // Signature policy identifier
                    SignaturePolicyIdentifier spi = signedSignatureProps.getSignaturePolicyIdentifier();
                    if (spi != null) {
                        // The property is shown as serialized XML. The object must be DOM-backed
                        // for this cast to succeed.
                        String value = serializeDOMStructure((DOMStructure) spi);
                        // The label here is a fixed element name, not a bundle text, so it stays
                        // the same in every locale. The same holds for the production place and
                        // signer role entries.
                        properties.add(new Property("SignaturePolicyIdentifier", value));
                    }

                    SignatureProductionPlace spp = signedSignatureProps.getSignatureProductionPlace();
                    if (spp != null) {
                        // Casts through Object before DOMStructure. At run time the same
                        // DOM-backed requirement applies as for the policy identifier above.
                        String value = serializeDOMStructure((DOMStructure) (Object) spp);
                        properties.add(new Property("SignatureProductionPlace", value));
                    }
                    // SignerRole
                    SignerRole sr = signedSignatureProps.getSignerRole();
                    if (sr != null) {
                        String value = serializeDOMStructure((DOMStructure) sr);
                        properties.add(new Property("SignerRole", value));
                    }
                }
                // SignedDataObjectProperties
                SignedDataObjectProperties signedDataObjectProps = signedProps.getSignedDataObjectProperties();
                // This block does not depend on the signature properties block above; either can
                // be absent without affecting the other. Its entries follow those from the signed
                // signature properties.
                if (signedDataObjectProps != null) {
                    // Commitment Type Indication
                    addCommitmentTypeIndicationXAdES(properties, signedDataObjectProps, bundle);
                    // Timestamp token
                    addSignatureTimeStampsTokensXAdES(properties, signedDataObjectProps, bundle);
                    // Data Object Format
                    addDataObjectFormatXAdES(properties, signedDataObjectProps, bundle);
                    // IndividualDataObjectsTimeStamp 
                    addIndividualDataObjectsTimeStampsTokensXAdES(properties, signedDataObjectProps, bundle);
                }
            }
        }
        return properties;
    }

    /**
     * Passes the default locale explicitly, which matches what the main method does when given
     * null.
     */
    public List<Property> parseXAdESSignedProperties(XAdESSignature signature) {
        return parseXAdESSignedProperties(signature, Locale.getDefault());
    }

    /**
     * Each CertID is expected to carry IssuerSerial and CertDigest, because both are dereferenced
     * without null checks. The detail text is built in one StringBuilder across all CertIDs and
     * stored in a single entry tagged PropVersion1.
     */
    protected void addSigningCertificateXAdES(List<Property> properties, SignedSignatureProperties signedSignatureProps,
                                              ResourceBundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Each CertID becomes a numbered block starting at [1], and all blocks go into one entry
        // with an empty summary.
        if (signedSignatureProps.getSigningCertificate() == null) {
            return;
        }
        List<CertID> signingCert = signedSignatureProps.getSigningCertificate().getCertIDs();
        int i = 0;
        for (CertID scert : signingCert) {
            i++;
            sb.append(bundle.getString("Certyfikat") + "[" + i + "]:\n");
            sb.append("---------------\n");
            sb.append(bundle.getString("Wystawca") + ": ");
            // The issuer name is concatenated exactly as getIssuerName returns it, with no
            // reformatting.
            sb.append(scert.getIssuerSerial().getIssuerName() + "\n");
            // The serial is shown as upper-case hex. The same padding and grouping steps appear in
            // addSigningCertificateETSI, addCompleteCertificateRefsXAdES and
            // addCompleteCertificateRefsETSI, so a change here belongs in all of them.
            String hexSerial = HexUtil.biToHex(scert.getIssuerSerial().getSerialNumber()).toUpperCase();
            // Odd-length hex gets one leading zero so the text covers whole bytes: "ABC" becomes
            // "0ABC" before spacing.
            if (hexSerial.length() % 2 != 0) {
                hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
            }
            // Grouped with addSpaces at a group size of 2, while the certificate digest below uses
            // 4.
            hexSerial = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerial, 2);
            sb.append(bundle.getString("Numer seryjny") + ": " + hexSerial + "\n");
            // The digest algorithm is the DigestMethod URI exactly as stored in the XML, not a
            // short name. Only the complete references handlers shorten the SHA-1 URI.
            String hashAlg = scert.getCertDigest().getDigestMethod().getAlgorithm();
            sb.append(bundle.getString("Algorytm skrótu") + ": " + hashAlg + "\n");
            sb.append(bundle.getString("Skrót z certyfikatu") + ": ");
            // Each block ends with a blank line, so consecutive CertIDs stay apart in the detail
            // text.
            sb.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(scert.getCertDigest().getDigestValue()), 4) + "\n\n");

        }
        // Added once after the loop. An empty CertID list still adds the entry, with empty detail
        // text.
        properties.add(new Property(bundle.getString("signingCert"), "", sb.toString(), Property.PropVersion1));

    }

    /**
     * Collects every commitment type indication into one entry with a null summary and the joined
     * names as detail. Each indication's identifier URI is fetched again for each comparison
     * against the fixed URIs below.
     */
    protected void addCommitmentTypeIndicationXAdES(List<Property> properties,
                                                    SignedDataObjectProperties signedDataObjectProps,
                                                    ResourceBundle bundle) {
        List<iaik.xml.crypto.xades.CommitmentTypeIndication> ctis = signedDataObjectProps.getCommitmentTypeIndications();
        if (ctis != null) {
            String value = "";
            for (Iterator<iaik.xml.crypto.xades.CommitmentTypeIndication> iterator = ctis.iterator(); iterator.hasNext(); ) {
                iaik.xml.crypto.xades.CommitmentTypeIndication cti = iterator.next();
                // Only exact matches of the v1.2.2 URIs are translated. Any other URI, including
                // the same names under another namespace version, is logged and shown verbatim.
                if ("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval".equals(cti.getCommitmentTypeId().getIdentifer().getURI())) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_APPROVAL");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfCreation".equals(cti.getCommitmentTypeId().getIdentifer().getURI())) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_CREATION");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery".equals(cti.getCommitmentTypeId().getIdentifer().getURI())) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_DELIVERY");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin".equals(cti.getCommitmentTypeId().getIdentifer().getURI())
                        || "http://uri.etsi.org/01903/v1.2.2#ProofOfReceiptOrigin".equals(cti.getCommitmentTypeId().getIdentifer().getURI())) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_ORIGIN");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt".equals(cti.getCommitmentTypeId().getIdentifer().getURI())) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_RECEIPT");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfSender".equals(cti.getCommitmentTypeId().getIdentifer().getURI())) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_SENDER");
                } else {
                    log.warn("Nieprawidłowa wartość Commitment Type Indication: " + cti.getCommitmentTypeId().getIdentifer().getURI());
                    // Appending the raw URI still gives the entry a visible value for an
                    // unrecognised commitment type.
                    value += cti.getCommitmentTypeId().getIdentifer().getURI();
                }
                // The separator goes only between items, so the text has no trailing comma.
                if (iterator.hasNext()) {
                    // With ProofOfApproval followed by ProofOfCreation, the text is the approval
                    // text, then a comma, a space and a newline, then the creation text.
                    value += ", \n";
                }
            }
            // An empty list yields blank text and therefore no entry.
            if (StringUtils.isNotBlank(value)) {
                // The name and commitment keys are shared with addCommitmentTypeIndicationETSI, so
                // both formats show identical labels and texts.
                properties.add(new Property(bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.name"), null, value));
            }
        }
    }


    /**
     * Reads the AllDataObjectsTimeStamp list from the signed data object properties. This method
     * overloads the unsigned SignatureTimeStamp handler of the same name, and the declared
     * argument type decides which one runs.
     */
    protected void addSignatureTimeStampsTokensXAdES(List<Property> properties,
                                                     SignedDataObjectProperties signedDataObjectProps,
                                                     ResourceBundle bundle) {

        // Each token is handled in its own try block. A bad token, including an element that fails
        // the cast, produces an error entry and the loop continues, so the entry count matches the
        // list.
        List<Object> dots = signedDataObjectProps.getAllDataObjectsTimeStamps();
        if (dots != null) {
            for (Iterator<Object> iterator = dots.iterator(); iterator.hasNext(); ) {
                Object object = iterator.next();
                try {
                    AllDataObjectsTimeStamp dot = (AllDataObjectsTimeStamp) object;
                    // The cast assumes the token implementation offers getDEREncoded. Any other
                    // implementation raises ClassCastException, which the catch below turns into
                    // an error entry.
                    TSPTimeStampToken tspTimeStampToken = (TSPTimeStampToken) dot.getTimeStampToken();
                    // The XAdES token is re-parsed from its DER bytes into an IAIK TimeStampToken,
                    // so its encoding can be stored as the raw value next to the hex text.
                    TimeStampToken tt = new TimeStampToken(tspTimeStampToken.getDEREncoded());
                    // The hex text and the byte value both come from the re-encoded token, so they
                    // describe the same bytes.
                    String content = HexUtil.bytesToHex(tt.getEncoded());
                    // The label is the fixed element name AllDataObjectsTimeStamp, not a bundle
                    // text.
                    Property prop = new Property("AllDataObjectsTimeStamp", content, Property.TimeStamp);
                    prop.setOid(iaik.asn1.ObjectID.timeStampToken);
                    // Consumers get the raw DER bytes and the timeStampToken OID here; the hex
                    // string is only for display.
                    prop.setByteValue(tt.getEncoded());
                    properties.add(prop);

                } catch (Exception e) {
                    // The log text here is a bundle key, unlike in the sibling handlers. It must
                    // exist, or the lookup throws out of the catch block.
                    log.error(bundle.getString("Błąd pobierania informacji o znacznikach czasu"),e);
                    // The error entry keeps the label and kind of a good one but gets no OID and
                    // no byte value, so only successful entries carry those fields.
                    properties.add(new Property("AllDataObjectsTimeStamp",
                            bundle.getString("Błąd pobierania informacji o znaczniku czasu"),
                            Property.TimeStamp));
                }

            }
        }

    }

    /**
     * Handles IndividualDataObjectsTimeStamp entries the same way as the all-data-objects handler,
     * labelled with the element name. Its log message is a literal, so only the error value needs
     * a bundle key.
     */
    protected void addIndividualDataObjectsTimeStampsTokensXAdES(List<Property> properties,
                                                                 SignedDataObjectProperties signedDataObjectProps,
                                                                 ResourceBundle bundle) {
        List<Object> idots = signedDataObjectProps
                .getIndividualDataObjectsTimeStamps();
        if (idots != null) {
            for (Iterator<Object> iterator = idots.iterator(); iterator.hasNext(); ) {
                Object object = iterator.next();
                try {
                    IndividualDataObjectsTimeStamp idot = (IndividualDataObjectsTimeStamp) object;
                    TSPTimeStampToken tspTimeStampToken = (TSPTimeStampToken) idot.getTimeStampToken();
                    TimeStampToken tt = new TimeStampToken(tspTimeStampToken.getDEREncoded());
                    String content = HexUtil.bytesToHex(tt.getEncoded());
                    Property prop = new Property("IndividualDataObjectsTimeStamp", content, Property.TimeStamp);
                    prop.setOid(iaik.asn1.ObjectID.timeStampToken);
                    prop.setByteValue(tt.getEncoded());
                    properties.add(prop);
                } catch (Exception e) {
                    log.error("Błąd pobierania informacji o znacznikach czasu",e);
                    properties.add(new Property("IndividualDataObjectsTimeStamp",
                            bundle.getString("Błąd pobierania informacji o znaczniku czasu"),
                            Property.TimeStamp));
                }
            }
        }

    }

    /**
     * Adds one entry per DataObjectFormat, each with an empty summary. For the declaration URI the
     * detail is the description alone; otherwise it holds one line per present field.
     */
    protected void addDataObjectFormatXAdES(List<Property> properties,
                                            SignedDataObjectProperties signedDataObjectProps,
                                            ResourceBundle bundle) {

        List<DataObjectFormat> dofs = signedDataObjectProps.getDataObjectFormats();
        if (dofs != null) {
            for (Iterator<DataObjectFormat> iterator = dofs.iterator(); iterator.hasNext(); ) {
                DataObjectFormat dof = iterator.next();

                ObjectIdentifier oi = dof.getObjectIdentifier();
                // Data objects tagged with this signer's-declaration URI are shown as the signing
                // reason, using only their description. All other formats list whichever fields
                // are present.
                if (oi != null
                        && oi.getIdentifer()
                        .getURI()
                        .equals("http://www.certum.pl/OIDAsURI/signersDeclaration/1.2.616.1.113527.3.1.1.3.2")) {
                    // The description is passed without the blank check used in the general
                    // branch, so whatever getDescription returns becomes the detail.
                    properties
                            .add(new Property(bundle
                                    .getString("sigPropSignReason"), "", dof
                                    .getDescription()));
                } else {
                    // For a format with only the MIME type text/xml, the detail is the single line
                    // MIMEType: text/xml followed by the platform line separator.
                    StringBuilder sb = new StringBuilder();
                    // Blank fields are omitted. With every field blank and no identifier, the
                    // entry is still added with empty text.
                    if (StringUtils.isNotBlank(dof.getDescription()))
                        sb.append("Description: ").append(dof.getDescription()).append(SystemUtils.LINE_SEPARATOR);
                    if (StringUtils.isNotBlank(dof.getEncoding()))
                        sb.append("Encoding: ").append(dof.getEncoding()).append(SystemUtils.LINE_SEPARATOR);
                    if (StringUtils.isNotBlank(dof.getMIMEType()))
                        sb.append("MIMEType: ").append(dof.getMIMEType()).append(SystemUtils.LINE_SEPARATOR);
                    // The identifier line is printed whenever the object exists; its URI is not
                    // checked for blankness.
                    if (oi != null)
                        sb.append("ObjectIdentifier: ").append(oi.getIdentifer().getURI()).append(SystemUtils.LINE_SEPARATOR);

                    // Every format in the general branch gets its own entry under the same
                    // sigPropDataObjectFormat label.
                    properties.add(new Property(bundle
                            .getString("sigPropDataObjectFormat"), "", sb.toString()));
                }
            }
        }

    }

    /**
     * On failure the exception message is returned in place of the XML, so callers always get a
     * value to show, possibly null.
     */
    private String serializeDOMStructure(DOMStructure ds) {
        String xml = null;
        try {
            xml = DOMUtil.serializeNodeToString(ds.getNode(),
                    false);
        } catch (Exception e) {
        	// The log message is empty; the exception's stack trace carries the detail.
        	log.error("", e);
            xml = e.getMessage();
        }
        return xml;
    }

    /**
     * The locale rule is the same as for the XAdES parser. Entries appear in the call order below.
     * The catch-all for other signed attributes runs last and skips every type listed in
     * signedAttrs.
     */
    public List<Property> parseCAdESSignedProperties(SignerInfo signerInfo, Locale locale) {

        if (locale == null) {
            locale = Locale.getDefault();
        }
        List<Property> properties = new ArrayList<Property>();
        // The locale itself, not the bundle, goes to addSignedFilenameETSI below, since that
        // entry's label comes from the OID's friendly name.
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale);


        // SignedProps

        // Signing Certificate
        addSigningCertificateETSI(properties, signerInfo, bundle);

        // Content Hints
        addContentHintsETSI(properties, signerInfo, bundle);

        //signed filename
        addSignedFilenameETSI(properties, signerInfo, locale);
        
        // Signature Policy Id
        addPolicyIdETSI(properties, signerInfo, bundle);


        // Content Type
        addContentTypeETSI(properties, signerInfo, bundle);

        // Message Digest
        addMessageDigestETSI(properties, signerInfo, bundle);
                    
        // Signing Time
        addSigningTimeETSI(properties, signerInfo, bundle);

        // Content Timestamp
        addContentTimestampETSI(properties, signerInfo, bundle);

        // Commitment Type Indication
        addCommitmentTypeIndicationETSI(properties, signerInfo, bundle);

        // Content Identifier
        addContentIdentifierETSI(properties, signerInfo, bundle);
        

        // Revocation Info Archival
        addRevocationInfoArchival(properties, signerInfo, bundle);
        
        // Signer Attributes
        addSignerAttributes(properties, signerInfo, bundle);
        
        // Other signed attributes
        addOtherSignedAttrETSI(properties, signerInfo, bundle);

        return properties;
    }
    
    /**
     * Each signer attribute holds either claimed attributes or an attribute certificate. Claimed
     * ones are listed by friendly type name with one line per value; certified ones are shown
     * through toString.
     */
    private void addSignerAttributes(List<Property> properties, SignerInfo signerInfo, ResourceBundle bundle) {
    	
		Attribute[] attrs = (Attribute[])signerInfo.getSignedAttributes(ObjectID.id_aa_ets_signerAttr);
		// Without a signerAttr attribute nothing is added.
		if (attrs == null) {
			return;
		}
		
		for (Attribute attribute : attrs) {
			// A fresh buffer per attribute makes each signer attribute its own entry.
			StringBuffer sb = new StringBuffer();
		
			try {
				
				ASN1Object asn1Object = attribute.getAttributeValue().toASN1Object();
				SignerAttribute signerAttr = new SignerAttribute();
				signerAttr.decode(asn1Object);
				// If the value is neither the claimed nor the certified choice, the buffer stays
				// empty and an entry with empty detail is still added below.
				if (signerAttr.isClaimedAttributes()) {
					
					List<Attribute> claimedAttributes = signerAttr.getClaimedAttributes();
					int i = 0;
					for (Attribute claimAttr : claimedAttributes) {
						AttributeValue[] attributeValues = claimAttr.getAttributeValues();
						// getFriendlyName turns the claimed attribute's OID into the name written
						// before the colon.
						String name = ObjectID.getFriendlyName(claimAttr.getType());
						
						// Claimed attributes are numbered from [1] within each signer attribute.
						sb.append("[").append(++i).append("] ").append(name).append(": ");
						// Values go one per line, and only the first shares its line with the
						// name. An attribute with values a and b prints [1] name: a, a line break,
						// then b.
						for (int j = 0; j < attributeValues.length; j++) {
							AttributeValue attrVal = attributeValues[j];
							
							String value = ASN1Utils.getAttributeValueString(attrVal);
							sb.append(value.toString() + SystemUtils.LINE_SEPARATOR);
						}
					}
					
				} else if (signerAttr.isCertifiedAttributes()) {
					AttributeCertificate certifiedAttributes = signerAttr.getCertifiedAttributes();
					// The attribute certificate is shown in full through its toString.
					sb.append(certifiedAttributes.toString());
				}

			} catch (CodingException e) {
				// The error entry shows the attribute's own text, and continue skips the normal
				// add below, so the attribute is listed once.
				log.error("Błąd pobierania wartości atrybutu id_aa_ets_signerAttr", e);
				properties.add(new Property(bundle.getString("signerAttributes"), "", attribute.toString(), Property.NoValInTab));
				continue;
			}
			
			// Every signer attribute uses the same signerAttributes label, so several attributes
			// produce several entries under one name.
			properties.add(new Property(bundle.getString("signerAttributes"), "", sb.toString(), Property.NoValInTab));	
		}
    }
    
    /**
     * The archival attribute is decoded as RevocationValues and rendered by
     * generateRevocationValueString. On a decode error the raw attribute text is shown.
     */
    private void addRevocationInfoArchival(List<Property> properties, SignerInfo signerInfo, ResourceBundle bundle) {
    	
		// Every revocationInfoArchival attribute is read, and each gets its own entry under the
		// revocationValues label, the same label addRevocationValuesETSI uses for the unsigned
		// values.
		Attribute[] attrs = (Attribute[])signerInfo.getSignedAttributes(ObjectID.revocationInfoArchival);
		if (attrs == null) {
			return;
		}

		for (Attribute attribute : attrs) {
			RevocationValues revocationValues = new RevocationValues();
	        try {
	            revocationValues.decode(attribute.getAttributeValue().toASN1Object());
	        } catch (CodingException e) {
	            log.error("Błąd pobierania wartości odnośników do unieważnień", e);
	            properties.add(new Property(bundle.getString("revocationValues"), "", attribute.toString(), Property.NoValInTab));
	            // Clearing the reference is what stops the normal entry from also being added
	            // after the error entry.
	            revocationValues = null;
	        }
	
	        if (revocationValues != null) {
	            // generateRevocationValueString lists OCSP responses before CRLs in this text.
	            properties.add(new Property(bundle.getString("revocationValues"), "", generateRevocationValueString(revocationValues, bundle), Property.NoValInTab));
	        }	
		}
    }
    
   

    public List<Property> parseCAdESSignedProperties(SignerInfo signerInfo) {
        return parseCAdESSignedProperties(signerInfo, Locale.getDefault());
    }

    /**
     * Adds one entry per signedFilename attribute, labelled with the OID's friendly name rather
     * than a bundle text. A failure shows the exception message as the value.
     */
    protected void addSignedFilenameETSI(List<Property> properties, SignerInfo signerInfo, Locale locale) {

        Attribute[] attrs = signerInfo.getSignedAttributes(ObjectID.signedFilename);
        if (attrs != null) {
        	for (Attribute attr : attrs) {
        		try {
					// UniETSIUtils.getSignedFileName extracts the name. Any exception it raises,
					// checked or runtime, becomes an entry holding the message.
					String str = UniETSIUtils.getSignedFileName(attr);
					// This Property is built with two arguments and no kind, unlike most CAdES
					// entries in this class.
					properties.add(new Property(ObjectID.getFriendlyName(ObjectID.signedFilename), str));
				} catch (Exception e) {
					log.error("Błąd podczas pobierania wartości atrybutu signedFilename", e);
					properties.add(new Property(ObjectID.getFriendlyName(ObjectID.signedFilename), e.getMessage()));
				}
			}
        }
    	
    }
    
    

    /**
     * The plain-data and TSTInfo types get localized names. Any other OID shows as dotted text,
     * and a non-OID value as its raw value.
     */
    protected void addContentTypeETSI(List<Property> properties, SignerInfo signerInfo,
                                      ResourceBundle bundle) {
        StringBuilder content = new StringBuilder();
        Attribute sAttr = signerInfo
                .getSignedAttribute(ObjectID.contentType);
        if (sAttr != null) {
            try {
                ASN1Object contentType = sAttr.getAttributeValue().toASN1Object();
                // The instanceof check passes a content type that is not an OID through as its raw
                // value instead of failing.
                if (contentType instanceof iaik.asn1.ObjectID) {
                    iaik.asn1.ObjectID oid = (iaik.asn1.ObjectID) contentType;
                    // For example, the data OID shows the Dane text, while an unrecognised type
                    // such as 1.2.3 shows as that dotted string.
                    if (ObjectID.pkcs7_data.equals(oid)) {
                        content.append(bundle.getString("Dane"));
                    } else if (ObjectID.tstInfo.equals(oid)) {
                        content.append(bundle.getString("Znacznik czasu"));
                    } else {
                        content.append(oid.getID());
                    }
                } else {
                    // The string form of getValue is appended, so the text depends on how that
                    // object converts itself to a String.
                    content.append(contentType.getValue());
                }

            } catch (CodingException e) {
                log.error("Błąd pobierania informacji o typie danych", e);
            }
            // A decode failure leaves the text empty, and no entry is added.
            if (content.length() > 0) {
                properties.add(new Property(bundle.getString("contentType"), content.toString(), Property.PropVersion1));
            }
        }


    }

    /**
     * The entry is added whenever the attribute exists. A value that fails to decode, or is not an
     * OCTET STRING, therefore appears with empty text.
     */
    protected void addMessageDigestETSI(List<Property> properties, SignerInfo signerInfo,
                                        ResourceBundle bundle) {

        StringBuilder content = new StringBuilder();
        Attribute sAttr = signerInfo.getSignedAttribute(ObjectID.messageDigest);
        if (sAttr != null) {
            // Starts as null so a failed decode falls through the instanceof test below, which is
            // false for null.
            ASN1Object messageDigest = null;
            try {
                messageDigest = sAttr.getAttributeValue().toASN1Object();
            } catch (CodingException e) {
                log.error("Błąd pobierania informacji o skrócie podpisu", e);
            }
            if (messageDigest instanceof OCTET_STRING) {
                // If getWholeValue fails, s stays empty and the entry is added with empty text.
                String s = "";
                try {
                    s = HexUtil.bytesToHex(((OCTET_STRING) messageDigest).getWholeValue());
                } catch (IOException e) {
                    log.error("Błąd pobierania skrótu podpisu", e);
                }
                // The digest hex is grouped with addSpaces at a group size of 2.
                content.append(pl.pelritec.procertum.util.StringUtils.addSpaces(s, 2));
            }
            properties.add(new Property(bundle.getString("messageDigest"),
                    content.toString(), Property.PropVersion1));
        }
    }

    /**
     * Shows the policy ID, hash algorithm, hash and qualifiers, each only when present.
     */
    protected void addPolicyIdETSI(List<Property> properties, SignerInfo signerInfo, ResourceBundle bundle) {
        StringBuilder content = new StringBuilder();
        Attribute sAttr = signerInfo.getSignedAttribute(ObjectID.policyId);
        if (sAttr != null) {

            try {

                ASN1Object policy = sAttr.getAttributeValue().toASN1Object();

                // ASN.1 NULL is the implied-policy choice of this attribute. It is shown literally
                // as "NULL" in both the summary and the detail.
                if (policy instanceof NULL) {
                    content.append("NULL");
                    properties.add(new Property(bundle.getString("policyId"), content.toString(), content.toString(), Property.PropVersion1));
                } else {

                    // The non-NULL choice is taken as a policy identifier structure, and its parts
                    // are read one by one below.
                    SignaturePolicyId policyId = new SignaturePolicyId(policy);
                    // This stays null when the policy carries no OID, and the entry then has a
                    // null summary.
                    String policyOID = null;
                    if (policyId.getSigPolicyID() != null) {
                        policyOID = policyId.getSigPolicyID().getID();
                        content.append("ID").append(": ").append(policyOID).append(SystemUtils.LINE_SEPARATOR);
                    }
                    if (policyId.getHashAlgorithm() != null)
                        content.append(bundle.getString("Algorytm skrótu"))
                                .append(": ").append(policyId.getHashAlgorithm()).append(SystemUtils.LINE_SEPARATOR);
                    if (policyId.getHashValue() != null) {
                        content.append(bundle.getString("Skrót"))
                                .append(": ").append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(policyId.getHashValue()), 2));
                        content.append(SystemUtils.LINE_SEPARATOR);
                    }

                    if (policyId.getSigQualifiers() != null) {
                        // Each qualifier string goes on its own line, ended by a plain newline
                        // rather than the platform separator used above.
                        for (IA5String s : policyId.getSigQualifiers()) {
                            content.append(s.getValue() + "\n");
                        }
                    }

                    // If nothing could be extracted, the structure's own toString is shown instead
                    // of empty text.
                    if (content.length() > 0) {
                        properties.add(new Property(bundle.getString("policyId"), policyOID,
                                content.toString(), Property.PropVersion1));
                    } else {
                        // This branch is reached only when no policy OID was found, so the summary
                        // passed here is null.
                        properties.add(new Property(bundle.getString("policyId"), policyOID,
                                policyId.toString(), Property.PropVersion1));
                    }

                }

            } catch (Exception e) {
                log.error("Błąd pobierania informacji o polityce podpisu", e);
                // Any failure, including runtime errors while decoding, yields one entry whose
                // summary is the exception message.
                properties.add(new Property(bundle.getString("policyId"), e.getMessage(), Property.PropVersion1));
            }
        }
    }

    /**
     * Adds one entry per contentHint attribute. Each value contributes its content description on
     * its own line.
     */
    protected void addContentHintsETSI(List<Property> properties, SignerInfo signerInfo, ResourceBundle bundle) {

        Attribute[] attrs = signerInfo.getSignedAttributes(ObjectID.contentHint);
        if (attrs != null) {
            for (Attribute attr : attrs) {
                StringBuilder value = new StringBuilder();
                try {
                    // A CodingException while reading the values turns the whole attribute into
                    // one error entry.
                    AttributeValue[] attrValues = attr.getAttributeValues();
                    for (int i = 0; i < attrValues.length; i++) {
                        // A decode error in any value discards the text collected so far for that
                        // attribute; only the error entry is added.
                        ContentHints attrValue = new ContentHints((ASN1Object) attrValues[i].toASN1Object());
                        value.append(attrValue.getContentDescription()).append(SystemUtils.LINE_SEPARATOR);
                    }
                    // The descriptions are joined with the platform line separator, one per value.
                    properties.add(new Property(bundle.getString("contentHint"), value.toString(), Property.PropVersion1));
                } catch (CodingException e) {
                    log.error("Błąd podczas pobierania wartości atrybutu ContentHints", e);
                    properties.add(new Property(bundle.getString("contentHint"), e.getMessage(), Property.PropVersion1));
                }
            }
        }

    }

    /**
     * The label is fixed English text, not a bundle key. On a decode error only a log line is
     * written and no entry is added.
     */
    private void addContentIdentifierETSI(List<Property> properties, SignerInfo signerInfo, ResourceBundle bundle) {

        Attribute sAttr = signerInfo.getSignedAttribute(ObjectID.contentIdentifier);
        if (sAttr != null) {

            StringBuilder sb = new StringBuilder();
            try {
                // The value is decoded into a ContentIdentifier, and the entry is added only if
                // that succeeds.
                ContentIdentifier contentIdentifier = new ContentIdentifier(sAttr.getAttributeValue().toASN1Object());

                StringBuilder value = new StringBuilder();
                // The ContentIdentifier's toString supplies the detail, and the summary is null.
                value.append(contentIdentifier);
                properties.add(new Property("Content Identifier", null, value.toString()));

            } catch (CodingException e) {
                log.error("Błąd pobierania informacji o Commitment Type Indication", e);
                sb.append(sAttr.toString());
            }
        }
    }

    /**
     * Handles a single attribute and only its commitment type OID. Known types get localized
     * names; unknown ones are logged and shown as OID text. A decode error adds no entry.
     */
    protected void addCommitmentTypeIndicationETSI(List<Property> properties, SignerInfo signerInfo,
                                                   ResourceBundle bundle) {

        Attribute sAttr = signerInfo.getSignedAttribute(CommitmentTypeIndication.objectID);
        if (sAttr != null) {

            StringBuilder sb = new StringBuilder();
            try {
                // The value is decoded into the project's CommitmentTypeIndication class, not the
                // XAdES one used by the XML handler.
                CommitmentTypeIndication attrValue = new CommitmentTypeIndication((ASN1Object) sAttr.getAttributeValue().toASN1Object());

                iaik.asn1.ObjectID commitmentTypeIdentifier = attrValue.getCommitmentTypeIdentifier();

                String value = "";
                // Identifiers are matched with equals against the class's six constants; for
                // example, proofOfApproval yields the PROOF_OF_APPROVAL text.
                if (CommitmentTypeIndication.proofOfApproval.equals(commitmentTypeIdentifier)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_APPROVAL");
                } else if (CommitmentTypeIndication.proofOfCreation.equals(commitmentTypeIdentifier)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_CREATION");
                } else if (CommitmentTypeIndication.proofOfDelivery.equals(commitmentTypeIdentifier)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_DELIVERY");
                } else if (CommitmentTypeIndication.proofOfOrigin.equals(commitmentTypeIdentifier)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_ORIGIN");
                } else if (CommitmentTypeIndication.proofOfReceipt.equals(commitmentTypeIdentifier)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_RECEIPT");
                } else if (CommitmentTypeIndication.proofOfSender.equals(commitmentTypeIdentifier)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_SENDER");
                } else {
                    log.warn("Nieprawidłowa wartość Commitment Type Indication: " + commitmentTypeIdentifier);
                    // The unknown ObjectID is concatenated through its toString.
                    value += commitmentTypeIdentifier;
                }

                if (StringUtils.isNotBlank(value)) {
                    // The summary is null and the detail is the single commitment text, the same
                    // layout as the XAdES entry.
                    properties.add(new Property(bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.name"), null, value));
                }
            } catch (CodingException e) {
                log.error("Błąd pobierania informacji o Commitment Type Indication", e);
                sb.append(sAttr.toString());
            }
        }

    }

    /**
     * On failure the exception message serves as both summary and detail, so the entry is still
     * present.
     */
    protected void addContentTimestampETSI(List<Property> properties, SignerInfo signerInfo, ResourceBundle bundle) {

        Attribute attr = signerInfo.getSignedAttribute(ObjectID.contentTimestamp);
        if (attr != null) {

            try {
                // Decoded straight from the attribute value, without the DER round trip through
                // TSPTimeStampToken that the XAdES handlers use.
                TimeStampToken stst = new TimeStampToken(attr.getAttributeValue().toASN1Object());
                String content = "";
                content = HexUtil.bytesToHex(stst.getEncoded());
                Property prop = new Property(bundle.getString("Znacznik czasu z danych"), content, Property.TimeStamp);
                // Tagged with the timeStampToken OID, the same tag every successful timestamp
                // entry in this class gets, whatever kind of timestamp it is.
                prop.setOid(iaik.asn1.ObjectID.timeStampToken);
                prop.setByteValue(stst.getEncoded());
                properties.add(prop);

            } catch (Exception e) {
                log.error("Błąd pobierania informacji o znaczniku czasu", e);
                // Here the exception message fills both summary and detail, while the XAdES
                // timestamp handlers show a bundle error text instead.
                Property prop = new Property(bundle.getString("Znacznik czasu z danych"), e.getMessage(),
                        e.getMessage(),
                        Property.TimeStamp);
                properties.add(prop);
            }
        }
    }

    /**
     * Always adds an entry when the attribute exists. A decode failure shows the raw attribute
     * text instead of the date.
     */
    protected void addSigningTimeETSI(List<Property> properties, SignerInfo signerInfo, ResourceBundle bundle) {

        Attribute sAttr = signerInfo.getSignedAttribute(ObjectID.signingTime);
        if (sAttr != null) {

            StringBuilder sb = new StringBuilder();
            try {

                // SigningTime decodes the value and get returns its Date, which goes through the
                // same sdf as the XAdES signing time.
                SigningTime attrValue = new SigningTime((ASN1Object) sAttr.getAttributeValue().toASN1Object());

                Date date = attrValue.get();
                sb.append(sdf.format(date));
            } catch (CodingException e) {
                log.error("Błąd pobierania informacji o certyfikacie podpisującym", e);
                // The attribute's toString stands in for the date when decoding fails.
                sb.append(sAttr.toString());
            }
            properties.add(new Property(bundle.getString("sigPropTime"), sb.toString(), Property.PropVersion1));
        }
    }

    /**
     * Version 1 is read first. Version 2 is used only when version 1 is absent, so when both are
     * present only version 1 is shown.
     */
    protected void addSigningCertificateETSI(List<Property> properties, SignerInfo signerInfo,
                                             ResourceBundle bundle) {
        // v2 records which lookup succeeded, so the matching decoder is chosen below.
        boolean v2 = false;
        Attribute sAttr = signerInfo.getSignedAttribute(ObjectID.signingCertificate);
        if (sAttr == null) {
            sAttr = signerInfo.getSignedAttribute(SigningCertificateV2.oid);
            if (sAttr != null) {
                v2 = true;
            }
        }
        if (sAttr != null) {

            StringBuilder sb = new StringBuilder();
            try {
                SigningCertificate attrValue = null;
                if (v2) {
                    // SigningCertificateV2 is assigned to the SigningCertificate variable, so one
                    // listing loop serves both versions.
                    attrValue = new SigningCertificateV2((ASN1Object) sAttr.getAttributeValue().toASN1Object());
                } else {
                    attrValue = new SigningCertificate((ASN1Object) sAttr.getAttributeValue().toASN1Object());
                }
                ESSCertID[] esss = attrValue.getESSCertIDs();
                int i = 0;
                for (ESSCertID ess : esss) {
                    i++;
                    sb.append(bundle.getString("Certyfikat") + "[" + i + "]:\n");
                    sb.append("---------------\n");
                    ESSIssuerSerial issuerSerial = ess.getIssuerSerial();
                    // ESSIssuerSerial is optional here. When it is absent, the block skips issuer
                    // and serial and goes straight to the hash.
                    if (issuerSerial != null) {
                        GeneralNames generalNames = issuerSerial.getIssuer();
                        // Only directoryName issuer entries are listed; other GeneralName kinds
                        // are dropped.
                        GeneralName[] gn = generalNames.getNames(GeneralName.directoryName);
                        sb.append(bundle.getString("Wystawca") + ": ");
                        // Several directoryName entries each get their own line after the single
                        // issuer label.
                        for (GeneralName generalName : gn) {
                            sb.append(generalName.getName() + "\n");
                        }

                        String hexSerial = HexUtil.biToHex(issuerSerial.getSerialNumber()).toUpperCase();
                        if (hexSerial.length() % 2 != 0) {
                            hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
                        }
                        hexSerial = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerial, 2);
                        sb.append(bundle.getString("Numer seryjny") + ": " + hexSerial + "\n");
                    }
                    // The algorithm and hash lines appear only when the ID carries a hash.
                    byte[] hash = null;
                    hash = ess.getCertHash();
                    if (hash != null) {
                        // The hash algorithm is appended through its toString.
                        sb.append(bundle.getString("Algorytm skrótu") + ": " + ess.getHashAlgorithm() + "\n");
                        sb.append(bundle.getString("Skrót z certyfikatu") + ": ");
                        sb.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(hash), 4) + "\n");
                    }
                    sb.append("\n\n");
                }
            } catch (CodingException e) {
                log.error("Błąd pobierania informacji o certyfikacie podpisującym", e);
                // On a decode error the raw attribute text follows whatever blocks were already
                // written, and the entry is still added below.
                sb.append(sAttr.toString());
            }
            // One entry for the whole attribute, with an empty summary and the numbered blocks as
            // detail.
            properties.add(new Property(bundle.getString("signingCert"), "", sb.toString(), Property.PropVersion1));
        }
    }

    /**
     * Lists every signed attribute without a dedicated handler as a hex preview of its DER-encoded
     * value, labelled with its dotted OID.
     */
    protected void addOtherSignedAttrETSI(List<Property> properties, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute[] attrs = signerInfo.getSignedAttributes();
        if (attrs != null) {
            for (Attribute attr : attrs) {
                boolean other = true;
                // The loop scans the whole table without breaking, and any match clears the flag.
                for (iaik.asn1.ObjectID oid : signedAttrs) {
                    if (attr.getType().equals(oid)) {
                        other = false;
                    }
                }
                if (other) {

                    String output = "";
                    try {
                        // The value is re-encoded with DerCoder, so the preview shows DER bytes.
                        byte[] attributeByteValue = DerCoder.encode(attr.getAttributeValue().toASN1Object());
                        int bytesOverMaxCount = 0;
                        // Long values are cut to OTHER_ATTRIBUTE_MAX_VIEW_SIZE. A 300-byte
                        // encoding keeps its first 128 bytes, and bytesOverMaxCount becomes 172.
                        if (attributeByteValue.length > OTHER_ATTRIBUTE_MAX_VIEW_SIZE) {
                            bytesOverMaxCount = attributeByteValue.length - OTHER_ATTRIBUTE_MAX_VIEW_SIZE;
                            byte[] temp = new byte[OTHER_ATTRIBUTE_MAX_VIEW_SIZE];
                            System.arraycopy(attributeByteValue, 0, temp, 0, OTHER_ATTRIBUTE_MAX_VIEW_SIZE);
                            attributeByteValue = temp;
                        }
                        output = HexUtil.bytesToHex(attributeByteValue);
                        output = pl.pelritec.procertum.util.StringUtils.addSpaces(output, 2);
                        if (bytesOverMaxCount > 0) {
                            // Every "%" in the bundle text is replaced with the skipped byte
                            // count, for example "172".
                            output += " " + bundle.getString("skip.other.attribute.bytes")
                                    .replace("%", Integer.toString(bytesOverMaxCount));
                        }
                        // Labelled with the dotted OID from getID, so these entries are not
                        // localized.
                        properties.add(new Property(attr.getType().getID(), output, Property.PropVersion1));
                    } catch (CodingException e) {
                        log.error("Błąd pobierania wartość nieznanego atrybutu podpisanego", e);
                        // The error text appends the exception's toString after a line break.
                        output = bundle.getString("Nie można wyświetlić opisu atrybutu podpisu") + "\n" + e;
                        properties.add(new Property(attr.getType().getID(), output, Property.PropVersion1));
                    }
                }
            }
        }


    }

    /**
     * A null locale falls back to the default. The order of the calls below sets the order of
     * entries. addOtherUnsignedPropsXAdES runs last and relies on the DOM form of the signature.
     */
    public List<Property> parseXAdESUnsignedProperties(XAdESSignature signature, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale);
        // UnsignedProperties
        List<Property> properties = new ArrayList<Property>();
        QualifyingProperties selectedQProps = signature.getQualifyingProperties();
        if (selectedQProps != null) {
            UnsignedProperties unsignedProps = selectedQProps.getUnsignedProperties();
            if (unsignedProps != null) {
                // UnsignedSignatureProperties
                UnsignedSignatureProperties unsignedSignatureProps = unsignedProps
                        .getUnsignedSignatureProperties();
                if (unsignedSignatureProps != null) {
                    // Timestamp tokens
                    addSignatureTimeStampsTokensXAdES(properties, unsignedSignatureProps, bundle);

                    // Refs-only and sig-and-refs timestamps share one list and are labelled per
                    // element.
                    addRefsTimeStampsTokensXAdES(properties, unsignedSignatureProps, bundle);

                    addArchiveTimeStampsTokensXAdES(properties, unsignedSignatureProps, bundle);

                    // Certificate values
                    addCertificateValuesXAdES(properties, unsignedSignatureProps, bundle);

                    // Revocation values
                    addRevocationValuesXAdES(properties, unsignedSignatureProps, bundle);

                    // Complete certificate refs
                    addCompleteCertificateRefsXAdES(properties, unsignedSignatureProps, bundle);

                    // Complete revocation refs
                    addCompleteRevocationRefsXAdES(properties, unsignedSignatureProps, bundle);

                    // The next four handlers cover attribute-authority certificates, attribute
                    // certificate refs, attribute revocation refs and attribute revocation values,
                    // in that order. Each runs only when its element exists.
                    addAttrAuthoritiesCertValues(properties, unsignedSignatureProps, bundle);

                    addAttributeCertificateRefs(properties, unsignedSignatureProps, bundle);

                    addAttributeRevocationRefs(properties, unsignedSignatureProps, bundle);

                    addAttributeRevocationValuesCRL(properties, unsignedSignatureProps, bundle);

                    // Counter signatures come after all certificate and revocation data.
                    addCounterSignaturesXAdES(properties, unsignedSignatureProps, bundle);

                    // Needs a DOM-backed signature, because it casts to XAdESSignatureImpl and
                    // reads the elements directly.
                    addOtherUnsignedPropsXAdES(properties, signature);
                }

                UnsignedDataObjectProperties unsignedDataObjectProps = unsignedProps.getUnsignedDataObjectProperties();
                if (unsignedDataObjectProps != null) {
                    StringBuilder sb = new StringBuilder();
                    // All unsigned data object properties share one entry, with one toString per
                    // line. An empty list still adds an entry with empty text.
                    List<UnsignedDataObjectProperty> udop = unsignedDataObjectProps.getUnsignedDataObjectProperties();
                    if (udop != null) {
                        for (Iterator iterator = udop.iterator(); iterator.hasNext(); ) {
                            // The raw Iterator's elements are cast to UnsignedDataObjectProperty
                            // one by one.
                            UnsignedDataObjectProperty prop = (UnsignedDataObjectProperty) iterator.next();
                            sb.append(prop.toString() + SystemUtils.LINE_SEPARATOR);
                        }
                        // The label is the fixed name UnsignedDataObjectProperty, not a bundle
                        // text.
                        properties.add(new Property("UnsignedDataObjectProperty", sb.toString()));
                    }
                }
            }
        }

        return properties;
    }

    public List<Property> parseXAdESUnsignedProperties(XAdESSignature signature) {
        return parseXAdESUnsignedProperties(signature, Locale.getDefault());
    }

    /**
     * Adds one entry per counter signature, listing the CertIDs of its signing certificate. The
     * serial here is formatted by getBigIntegerHexString rather than padded and spaced as in the
     * other listings.
     */
    protected void addCounterSignaturesXAdES(List<Property> properties,
                                             UnsignedSignatureProperties unsignedSignatureProps,
                                             ResourceBundle bundle) {
        // Every counter signature is expected to have qualifying properties with signed signature
        // properties and a SigningCertificate, since that chain of getters is followed without
        // null checks.
        List<CounterSignature> css = unsignedSignatureProps.getCounterSignatures();

        //                Wyświetlanie danych wszystkich kontrasygantur
        for (CounterSignature cs : css) {
            // The counter signature's embedded signature is cast to XAdESSignature so its
            // qualifying properties can be read.
            XAdESSignature xmlSignature = (XAdESSignature) cs.getSignature();

            StringBuilder sb = new StringBuilder();

            List certIds = xmlSignature.getQualifyingProperties().getSignedProperties().getSignedSignatureProperties().getSigningCertificate().getCertIDs();
            for (Iterator iterator1 = certIds.iterator(); iterator1.hasNext(); ) {
                CertID name = (CertID) iterator1.next();

                sb.append(bundle.getString("Wystawca") + ": " + name.getIssuerSerial().getIssuerName() + SystemUtils.LINE_SEPARATOR);
                sb.append(bundle.getString("Numer seryjny") + ": " +
                        CertificateInfoUtil.getBigIntegerHexString(name.getIssuerSerial().getSerialNumber()) + SystemUtils.LINE_SEPARATOR);
                // The certificate digest is shown as plain hex, without the grouping used by the
                // other listings.
                sb.append(bundle.getString("Skrót z certyfikatu") + ": " + HexUtil.bytesToHex(name.getCertDigest().getDigestValue()) +
                        SystemUtils.LINE_SEPARATOR);
            }
            // Blocks for several CertIDs follow each other with no separator line between them.
            properties.add(new Property(bundle.getString("countersignature"), sb.toString(), Property.PropVersion1));
        }

    }

    /**
     * Lists the children of UnsignedSignatureProperties that have no dedicated handler, showing
     * their text content. The names excluded below must match the elements handled by the other
     * methods, or those elements appear twice.
     */
    protected void addOtherUnsignedPropsXAdES(List<Property> properties, XAdESSignature signature) {
        XAdESSignatureImpl signatureImpl = (XAdESSignatureImpl) signature;
        Document document = signatureImpl.getNode().getOwnerDocument();
        // DOMUtil.getElement is called from the document root with the signature's Id as its last
        // argument.
        List<Element> elements = DOMUtil.getElement(document.getDocumentElement(), null, null, signature.getId());
        // Only the first element returned for the signature's Id is searched.
        List<Element> otherUnsignedProps = getAllProps(elements.get(0), "UnsignedSignatureProperties");
        for (Element el : otherUnsignedProps) {
            // Local names are compared, so a namespace prefix on the element makes no difference.
            String name = el.getLocalName();
            if (!name.equals("SignatureTimeStamp")
                    && !name.equals("RefsOnlyTimeStamp")
                    && !name.equals("CompleteCertificateRefs")
                    && !name.equals("CompleteRevocationRefs")
                    && !name.equals("SigAndRefsTimeStamp")
                    && !name.equals("CertificateValues")
                    && !name.equals("RevocationValues")
                    && !name.equals("CounterSignature")
                    && !name.equals("ArchiveTimeStamp")) {
                // getTextContent returns the text of the element and all its descendants with the
                // markup dropped, so nested structure flattens into one string.
                properties.add(new Property(name, el.getTextContent(), Property.PropVersion1));
            }
        }
    }

    /**
     * Collects only the direct element children of the first element found with the given tag.
     * Text and comment nodes are skipped.
     */
    private List<Element> getAllProps(Element sourceElement, String getTag) {
        List<Element> result = new ArrayList<Element>();
        // getElement searches beneath sourceElement by tag name.
        List<Element> list = DOMUtil.getElement(sourceElement, null, getTag, null);
        // If no element has the tag, get(0) throws IndexOutOfBoundsException, so callers need the
        // tag to exist.
        NodeList childNodes = list.get(0).getChildNodes();
        if (childNodes != null) {
            for (int i = 0; i < childNodes.getLength(); i++) {
                if (childNodes.item(i).getNodeType() == Element.ELEMENT_NODE) {
                    result.add((Element) childNodes.item(i));
                }
            }
        }
        return result;

    }

    /**
     * A compact listing. Each CRL appears as algorithm, version and issuer separated by commas,
     * followed by its full encoding in hex. OCSP responses appear as raw hex, and other values as
     * their content.
     */
    protected void addAttributeRevocationValuesCRL(List<Property> properties,
                                                   UnsignedSignatureProperties unsignedSignatureProps,
                                                   ResourceBundle bundle) {
        if (unsignedSignatureProps.getAttributeRevocationValues() != null) {
            StringBuilder content = new StringBuilder();

            List<EncapsulatedCRLValueImpl> attributeRevocationValuesCRL = unsignedSignatureProps.getAttributeRevocationValues().getCRLValues();
            for (EncapsulatedCRLValueImpl cer : attributeRevocationValuesCRL) {
                // Algorithm, version and issuer are joined by commas with no spaces, and the
                // version is prefixed with V, as in V2.
                content.append(cer.getCRL().getSigAlgName() + ",");
                content.append("V" + cer.getCRL().getVersion() + ",");
                content.append(cer.getCRL().getIssuerDN() + ",");
                try {
                    // If getEncoded fails, the hex and the blank line are both absent, so the next
                    // CRL's text follows directly after the issuer's comma.
                    content.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(cer.getCRL().getEncoded()), 2) + "\n\n");
                } catch (CRLException e) {
                    log.error("Błąd pobierania odnośników do list CRL", e);
                }
            }

            List<EncapsulatedOCSPValueImpl> attributeRevocationValuesOCSP = unsignedSignatureProps.getAttributeRevocationValues().getOCSPValues();
            for (EncapsulatedOCSPValueImpl cer : attributeRevocationValuesOCSP) {
                // OCSP responses are not decoded here; their raw bytes are shown in hex.
                content.append(HexUtil.bytesToHex(cer.getOCSPResponse()) + "\n\n");
            }

            List<OtherValueImpl> attributeRevocationValuesOther = unsignedSignatureProps.getAttributeRevocationValues().getOtherValues();
            for (OtherValueImpl cer : attributeRevocationValuesOther) {
                content.append(cer.getContent() + "\n\n");
            }

            // Added whenever the element exists, even when all three lists are empty.
            properties.add(new Property(bundle.getString("attributeRevocationValues"), "", content.toString()));
        }
    }

    /**
     * CRLs and OCSP responses are numbered separately, each starting from [1].
     */
    protected void addRevocationValuesXAdES(List<Property> properties,
                                            UnsignedSignatureProperties unsignedSignatureProps,
                                            ResourceBundle bundle) {
        if (unsignedSignatureProps.getRevocationValues() != null) {
            StringBuilder content = new StringBuilder();

            List<EncapsulatedCRLValueImpl> revocationValuesCRL = unsignedSignatureProps
                    .getRevocationValues().getCRLValues();

            int i = 0;
            for (EncapsulatedCRLValueImpl cer : revocationValuesCRL) {
                // This handler uses the Lista_CRL key, while generateRevocationValueString and
                // addCompleteRevocationRefsETSI use Lista CRL, so both keys must exist in the
                // bundle.
                content.append("[" + (++i) + "]" + bundle.getString("Lista_CRL") + ":\n");
                content.append(bundle.getString("Wystawca") + ": " + cer.getCRL().getIssuerDN() + ",\n");
                try {
                    // The CRL is re-parsed as an IAIK X509CRL to read its CRLNumber extension,
                    // which is shown under the serial-number label. A failure prints the exception
                    // in that place, and the rest of the block continues.
                    X509CRL crl = new X509CRL(cer.getCRL().getEncoded());
                    CRLNumber crlNumber = (CRLNumber) crl.getExtension(CRLNumber.oid);
                    if (crlNumber != null)
                        content.append(bundle.getString("Numer seryjny") + ": " +
                                pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.biToHex(crlNumber.getCRLNumber()).toUpperCase(), 2) + ",\n");
                } catch (CRLException e) {
                    log.error("Błąd pobierania numeru seryjnego listy CRL", e);
                    content.append(bundle.getString("Numer seryjny") + ": " + e + ",\n");
                } catch (X509ExtensionInitException e) {
                    log.error("Błąd pobierania numeru seryjnego listy CRL", e);
                    content.append(bundle.getString("Numer seryjny") + ": " + e + ",\n");
                }
                // Validity dates are formatted with the shared sdf.
                content.append(bundle.getString("Wazna od") + ": " + sdf.format(cer.getCRL().getThisUpdate()) + ",\n");
                content.append(bundle.getString("Wazna do") + ": " + sdf.format(cer.getCRL().getNextUpdate()) + ",\n");
                content.append(bundle.getString("Wersja") + ": " + cer.getCRL().getVersion() + ",\n");
                content.append(bundle.getString("Algorytm") + ": " + cer.getCRL().getSigAlgName() + "\n\n");
            }

            List<EncapsulatedOCSPValueImpl> revocationValuesOCSP = unsignedSignatureProps.getRevocationValues().getOCSPValues();

            i = 0;
            for (EncapsulatedOCSPValueImpl ocspVal : revocationValuesOCSP) {
                OCSPResponse ocspResp = null;
                try {
                    // A response that cannot be parsed is logged and skipped, with no header and
                    // no number.
                    ocspResp = new OCSPResponse(ocspVal.getOCSPResponse());
                } catch (CodingException e) {
                    log.error("Błąd pobierania listy odpowiedzi OCSP", e);
                } catch (UnknownResponseException e) {
                    log.error("Błąd pobierania listy odpowiedzi OCSP", e);
                }

                if (ocspResp == null) {
                    continue;
                }
                BasicOCSPResponse bocsp = null;
                try {
                    // The inner response is re-read from its encoding as a BasicOCSPResponse; a
                    // failure here also skips the response.
                    bocsp = new BasicOCSPResponse(ocspResp.getResponse().getEncoded());
                } catch (CodingException e) {
                    log.error("Błąd pobierania listy odpowiedzi OCSP", e);
                }

                // The OCSP counter advances only for responses whose basic response decoded, so
                // the shown entries are numbered without gaps.
                if (bocsp != null) {
                    content.append("[" + (++i) + "]" + bundle.getString("Odpowiedź OCSP") + ":\n");
                    Name name = bocsp.getResponderID().getName();
                    byte[] keyHash = bocsp.getResponderID().getKeyHash();

                    // The responder is shown by name when it has one, otherwise by its key hash in
                    // hex.
                    if (name != null) {
                        content.append(bundle.getString("Wystawca") + ": " + name + "\n");
                    } else {
                        content.append(bundle.getString("Wystawca") + ": " + HexUtil.bytesToHex(keyHash) + "\n");
                    }
                    content.append(bundle.getString("Data wystawienia odpowiedzi OCSP") + ": " + sdf.format(bocsp.getProducedAt()) + "\n\n");
                }
            }
            // One entry for all CRLs and OCSP responses, added even when both lists are empty.
            properties.add(new Property(bundle.getString("revocationValues"), "", content.toString()));
        }
    }

    /**
     * A compact, comma-separated listing of CRL and OCSP references, followed by other references
     * as their content.
     */
    protected void addAttributeRevocationRefs(List<Property> properties,
                                              UnsignedSignatureProperties unsignedSignatureProps,
                                              ResourceBundle bundle) {
        if (unsignedSignatureProps.getAttributeRevocationRefs() != null) {
            StringBuilder content = new StringBuilder();

            List<CRLRefImpl> attributeRevocationRefsCRL = unsignedSignatureProps.getAttributeRevocationRefs().getCRLRefs();

            for (CRLRefImpl cer : attributeRevocationRefsCRL) {
                content.append(cer.getCRLIdentifier().getIssuer() + ",");
                // The issue time is printed through its toString rather than sdf, unlike in
                // addCompleteRevocationRefsXAdES.
                content.append(cer.getCRLIdentifier().getIssuerTime() + ",");
                // The digest method object itself is printed here, while the OCSP branch below
                // prints its algorithm URI.
                content.append(cer.getDigestAlgAndValue().getDigestMethod() + ",");
                content.append(HexUtil.bytesToHex(cer.getDigestAlgAndValue()
                        .getDigestValue())
                        + "\n\n");
            }

            List<OCSPRefImpl> attributeRevocationRefsOCSP = unsignedSignatureProps
                    .getAttributeRevocationRefs().getOCSPRefs();

            for (OCSPRefImpl cer : attributeRevocationRefsOCSP) {
                // Only the responder name is printed. The key-hash alternative that
                // addCompleteRevocationRefsXAdES shows is not read here.
                content.append(cer.getOCSPIdentifier().getResponderId()
                        .byName()
                        + ",");
                content.append(cer.getOCSPIdentifier().getProducedAt() + ",");
                content.append(cer.getDigestAlgAndValue().getDigestMethod()
                        .getAlgorithm()
                        + ",");
                content.append(HexUtil.bytesToHex(cer.getDigestAlgAndValue().getDigestValue())
                        + "\n\n");
            }

            List<OtherRefImpl> attributeRevocationRefsOther = unsignedSignatureProps.getAttributeRevocationRefs().getOtherRefs();
            for (OtherRefImpl cer : attributeRevocationRefsOther) {
                content.append(cer.getContent() + "\n\n");
            }
            // Added whenever the element exists, with an empty summary.
            properties.add(new Property(bundle.getString("attributeRevocationRefs"), "", content.toString()));
        }
    }

    /**
     * Writes one header line, then the CRL references and the OCSP references, each numbered from
     * [1].
     */
    protected void addCompleteRevocationRefsXAdES(List<Property> properties,
                                                  UnsignedSignatureProperties unsignedSignatureProps,
                                                  ResourceBundle bundle) {
        if (unsignedSignatureProps.getCompleteRevocationRefs() != null) {
            StringBuilder content = new StringBuilder();

            List<CRLRefImpl> completeRevocationRefsCRL = unsignedSignatureProps
                    .getCompleteRevocationRefs().getCRLRefs();
            int i = 0;

            // The header line is written even when both reference lists are empty.
            content.append(bundle.getString("Odnośnik do statusów unieważnień") + ":\n\n");

            for (CRLRefImpl cer : completeRevocationRefsCRL) {
                // CRL blocks use the literal text CRL, while OCSP blocks use the bundle's OCSP
                // response text.
                content.append("[" + (++i) + "]CRL:\n");
                content.append(bundle.getString("Wystawca") + ": ");
                content.append(cer.getCRLIdentifier().getIssuer() + ",\n");
                content.append(bundle.getString("Data wystawienia") + ": ");
                content.append(sdf.format(cer.getCRLIdentifier().getIssuerTime())
                        + ",\n");
                content.append(bundle.getString("Algorytm skrótu") + ": ");
                content.append(cer.getDigestAlgAndValue().getDigestMethod()
                        .getAlgorithm()
                        + ",\n");
                content.append(bundle.getString("Skrót") + ": ");
                // The CRL digest hex is grouped at a size of 4.
                content.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(cer.getDigestAlgAndValue()
                        .getDigestValue()), 4)
                        + "\n\n");
            }

            List<OCSPRefImpl> completeRevocationRefsOCSP = unsignedSignatureProps
                    .getCompleteRevocationRefs().getOCSPRefs();

            i = 0;
            for (OCSPRefImpl cer : completeRevocationRefsOCSP) {
                content.append("[" + (++i) + "]" + bundle.getString("Odpowiedź OCSP") + ":\n");
                content.append(bundle.getString("Wystawca") + ": ");
                String name = cer.getOCSPIdentifier().getResponderId().byName();
                byte[] keyHash = cer.getOCSPIdentifier().getResponderId().byKey();

                // The responder is shown by name when present, otherwise by its key hash in hex.
                if (name != null) {
                    content.append(name + "\n");
                } else {
                    content.append(HexUtil.bytesToHex(keyHash) + "\n");
                }
                // producedAt is formatted with the shared sdf.
                content.append(bundle.getString("Data wystawienia odpowiedzi OCSP") + ": " +
                        sdf.format(cer.getOCSPIdentifier().getProducedAt())
                        + ",\n");
                // The XML-DSig SHA-1 URI is shortened to "SHA1"; any other algorithm is shown as
                // its full URI.
                String alg = "";
                if (cer.getDigestAlgAndValue().getDigestMethod().getAlgorithm()
                        .equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
                    alg = "SHA1";
                } else {
                    alg = cer.getDigestAlgAndValue().getDigestMethod().getAlgorithm();
                }

                content.append(bundle.getString("Algorytm skrótu") + ": " + alg
                        + ",\n");
                content.append(bundle.getString("Skrót z odpowiedzi OCSP") + ": ");
                content.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(cer.getDigestAlgAndValue()
                        .getDigestValue()), 4));
                content.append("\n\n");
            }
            properties.add(new Property(bundle.getString("completeRevocationRefs"), "", content.toString()));
        }
    }

    /**
     * A compact listing of issuer, serial and digest algorithm, separated by commas.
     */
    protected void addAttributeCertificateRefs(List<Property> properties,
                                               UnsignedSignatureProperties unsignedSignatureProps,
                                               ResourceBundle bundle) {
        if (unsignedSignatureProps.getAttributeCertificateRefs() != null) {
            StringBuilder content = new StringBuilder();

            List<CertIDImpl> attributeCertificateRefs = unsignedSignatureProps.getAttributeCertificateRefs().getCertRefs();
            for (CertIDImpl cer : attributeCertificateRefs) {
                content.append(cer.getIssuerSerial().getIssuerName() + ",");
                // Unlike the hex serials in the other listings, this serial goes through toString,
                // so a BigInteger appears in decimal.
                content.append(cer.getIssuerSerial().getSerialNumber() + ",");
                content.append(cer.getCertDigest().getDigestMethod().getAlgorithm()
                        + "\n\n");
            }
            properties.add(new Property(bundle.getString("attributeCertificateRefs"), "", content.toString()));
        }
    }

    /**
     * Certificates are shown in full through their toString.
     */
    protected void addAttrAuthoritiesCertValues(List<Property> properties,
                                                UnsignedSignatureProperties unsignedSignatureProps,
                                                ResourceBundle bundle) {
        if (unsignedSignatureProps.getAttrAuthoritiesCertValues() != null) {
            StringBuilder content = new StringBuilder();

            List<EncapsulatedX509CertificateImpl> attrAuthoritiesCertValues = unsignedSignatureProps.getAttrAuthoritiesCertValues().getCertificates();
            for (EncapsulatedX509CertificateImpl cer : attrAuthoritiesCertValues) {
                // Each certificate's full toString is appended without truncation, so the detail
                // grows with the certificate count.
                content.append(cer.getX509Certificate().toString() + "\n\n");
            }
            properties.add(new Property(bundle.getString("attrAuthoritiesCertValues"), "", content.toString()));
        }
    }

    /**
     * Lists each CertID of CompleteCertificateRefs as a numbered block with issuer and padded
     * serial, plus the digest algorithm and value when a digest value exists. All blocks share one
     * entry with an empty summary.
     */
    protected void addCompleteCertificateRefsXAdES(List<Property> properties,
                                                   UnsignedSignatureProperties unsignedSignatureProps,
                                                   ResourceBundle bundle) {

        if (unsignedSignatureProps.getCompleteCertificateRefs() != null) {
            StringBuilder content = new StringBuilder();

            List<CertIDImpl> completeCertificateRefs = unsignedSignatureProps.getCompleteCertificateRefs().getCertRefs();

            int i = 0;

            for (CertIDImpl cer : completeCertificateRefs) {
                content.append("[" + (++i) + "]" + bundle.getString("Odnośnik do certyfikatu") + ":\n");
                content.append(bundle.getString("Wystawca") + ": " + cer.getIssuerSerial().getIssuerName() + "\n");
                // Uses the same padding as the signing certificate: an odd-length serial such as
                // "ABC" becomes "0ABC".
                String hexSerial = HexUtil.biToHex(cer.getIssuerSerial().getSerialNumber()).toUpperCase();
                if (hexSerial.length() % 2 != 0) {
                    hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
                }
                hexSerial = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerial, 2);
                content
                        .append(bundle.getString("Numer seryjny") + ": "
                                + hexSerial + "\n");
                // Without a digest value the block holds only issuer and serial.
                byte[] hash = null;
                hash = cer.getCertDigest().getDigestValue();
                if (hash != null) {
                    String alg = "";
                    // The xmldsig SHA-1 URI is shortened to SHA1, as in
                    // addCompleteRevocationRefsXAdES; a SHA-256 URI, for example, is printed in
                    // full.
                    if (cer.getCertDigest().getDigestMethod().getAlgorithm()
                            .equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
                        alg = "SHA1";
                    } else {
                        alg = cer.getCertDigest().getDigestMethod().getAlgorithm();
                    }
                    content.append(bundle.getString("Algorytm skrótu") + ": " + alg + "\n");
                    content.append(bundle.getString("Skrót z certyfikatu") + ": ");
                    content.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(hash), 4) + "\n");
                }
                content.append("\n\n");
            }
            properties.add(new Property(bundle.getString("completeCertificateRefs"), "", content.toString()));
        }
    }

    /**
     * Lists the encapsulated certificates as numbered blocks of issuer, subject and serial, and
     * attaches the converted certificates as the entry's value.
     */
    protected void addCertificateValuesXAdES(List<Property> properties,
                                             UnsignedSignatureProperties unsignedSignatureProps,
                                             ResourceBundle bundle) {

        if (unsignedSignatureProps.getCertificateValues() != null) {
            StringBuilder content = new StringBuilder();
            List<EncapsulatedX509CertificateImpl> certificateValues = unsignedSignatureProps.getCertificateValues().getCertificates();
            int i = 0;
            // The converted IAIK certificates are attached as the entry's value for consumers. A
            // certificate that fails conversion is logged and left out, so the list can be shorter
            // than the numbered text.
            List<X509Certificate> certificates = new ArrayList<X509Certificate>();

            for (EncapsulatedX509CertificateImpl cer : certificateValues) {
                iaik.x509.X509Certificate cert = null;
                try {
                    // CertificateUtils.convert turns the encapsulated certificate into the
                    // certificate type that the helper calls below take.
                    cert = CertificateUtils.convert(cer
                            .getX509Certificate());
                    certificates.add(cert);
                } catch (CertificateException e) {
                    log.error("Błąd konwersji certyfikatu", e);
                }

                content.append("[" + (++i) + "]" + bundle.getString("Certyfikat") + ":\n");
                content.append(bundle.getString("Wystawca") + ": "
                        + CertificateInfoHelpers.buildIssuerInfo(cert) + "\n");
                content.append(bundle.getString("Podmiot") + ": "
                        + CertificateInfoHelpers.buildSubjectInfo(cert) + "\n");
                content.append(bundle.getString("Numer seryjny") + ": "
                        + CertificateInfoUtil.getSerialNumberString(cert)
                        + "\n\n");
            }
            Property property = new Property(bundle.getString("certificateValues"), "", content.toString());
            // Tagged with the certValues OID, the same tag as the CAdES certificate values entry.
            property.setOid(ObjectID.id_aa_ets_certValues);
            // The list of converted certificates becomes the value, while the CAdES handler passes
            // Arrays.asList of its decoded array.
            property.setValue(certificates);
            properties.add(property);
        }
    }

    /**
     * Uses the same per-token isolation as the signed timestamps: a failing token becomes an error
     * entry and the loop continues.
     */
    protected void addSignatureTimeStampsTokensXAdES(List<Property> properties,
                                                     UnsignedSignatureProperties unsignedSignatureProps,
                                                     ResourceBundle bundle) {
        // Reads the SignatureTimeStamp list of the unsigned signature properties.
        List<Object> signatureTimeStamps = unsignedSignatureProps
                .getSignatureTimeStamps();
        if (signatureTimeStamps != null) {

            for (Iterator<Object> iterator = signatureTimeStamps.iterator(); iterator.hasNext(); ) {
                Object object = iterator.next();
                try {
                    SignatureTimeStamp signatureTimeStamp = (SignatureTimeStamp) object;
                    TSPTimeStampToken tspTimeStampToken = (TSPTimeStampToken) signatureTimeStamp.getTimeStampToken();
                    TimeStampToken tt = new TimeStampToken(tspTimeStampToken.getDEREncoded());
                    String content = HexUtil.bytesToHex(tt.getEncoded());
                    // Labelled with the timeStamp key, which is also the key timeStampsAttrs maps
                    // to the CAdES signature timestamp OID.
                    Property prop = new Property(bundle.getString("timeStamp"), content, Property.TimeStamp);
                    prop.setOid(iaik.asn1.ObjectID.timeStampToken);
                    prop.setByteValue(tt.getEncoded());
                    properties.add(prop);
                } catch (Exception e) {
                    log.error("Błąd pobierania informacji o znacznikach czasu",e );
                    properties
                            .add(new Property(bundle.getString("timeStamp"), bundle.getString("Błąd pobierania informacji o znaczniku czasu"), Property.TimeStamp));
                }
            }
        }
    }

    /**
     * This list mixes RefsOnlyTimeStamp and SigAndRefsTimeStamp. Anything that is not the first is
     * treated as the second, and the label is chosen by the same test.
     */
    protected void addRefsTimeStampsTokensXAdES(List<Property> properties,
                                                UnsignedSignatureProperties unsignedSignatureProps,
                                                ResourceBundle bundle) {
        List<Object> refsTimeStamps = unsignedSignatureProps
                .getRefsTimeStamps();
        if (refsTimeStamps != null) {

            for (Iterator<Object> iterator = refsTimeStamps.iterator(); iterator.hasNext(); ) {
                Object object = iterator.next();

                TSPTimeStampToken tspTimeStampToken = null;
                if (object instanceof RefsOnlyTimeStamp) {
                    RefsOnlyTimeStamp refsTimeStamp = (RefsOnlyTimeStamp) object;
                    tspTimeStampToken = (TSPTimeStampToken) refsTimeStamp.getTimeStampToken();
                } else {
                    SigAndRefsTimeStamp sigAndRefsTimeStamp = (SigAndRefsTimeStamp) object;
                    tspTimeStampToken = (TSPTimeStampToken) sigAndRefsTimeStamp.getTimeStampToken();
                }
                // The label is chosen by the same instanceof test as the token, so a
                // RefsOnlyTimeStamp is labelled refTimeStamp and anything else sigAndRefTimeStamp.
                String propName = null;
                if (object instanceof RefsOnlyTimeStamp) {
                    propName = bundle.getString("refTimeStamp");
                } else {
                    propName = bundle.getString("sigAndRefTimeStamp");
                }
                try {
                    // Only the re-encoding is inside the try, so a failure gives an error entry
                    // under the label already chosen.
                    TimeStampToken tt = new TimeStampToken(tspTimeStampToken.getDEREncoded());
                    String content = HexUtil.bytesToHex(tt.getEncoded());
                    Property prop = new Property(propName, content, Property.TimeStamp);
                    prop.setOid(iaik.asn1.ObjectID.timeStampToken);
                    prop.setByteValue(tt.getEncoded());
                    properties.add(prop);

                } catch (Exception e) {
                    log.error("Błąd pobierania informacji o znacznikach czasu",e);
                    properties.add(new Property(propName, bundle.getString("Błąd pobierania informacji o znaczniku czasu"), Property.TimeStamp));
                }
            }
        }
    }

    /**
     * Uses the same per-token handling as the signature timestamps, labelled with the archive
     * timestamp text.
     */
    protected void addArchiveTimeStampsTokensXAdES(List<Property> properties,
                                                   UnsignedSignatureProperties unsignedSignatureProps,
                                                   ResourceBundle bundle) {
        List<Object> archiveTimeStamps = unsignedSignatureProps
                .getArchiveTimeStamps();
        if (archiveTimeStamps != null) {

            for (Iterator<Object> iterator = archiveTimeStamps.iterator(); iterator.hasNext(); ) {
                Object object = iterator.next();
                try {
                    ArchiveTimeStamp archiveTimeStamp = (ArchiveTimeStamp) object;
                    TSPTimeStampToken tspTimeStampToken = (TSPTimeStampToken) archiveTimeStamp.getTimeStampToken();
                    TimeStampToken tt = new TimeStampToken(tspTimeStampToken.getDEREncoded());
                    String content = HexUtil.bytesToHex(tt.getEncoded());
                    // archTimeStamp is also the key timeStampsAttrs maps to both CAdES archive
                    // timestamp OIDs.
                    Property prop = new Property(bundle.getString("archTimeStamp"), content, Property.TimeStamp);
                    prop.setOid(iaik.asn1.ObjectID.timeStampToken);
                    prop.setByteValue(tt.getEncoded());
                    properties.add(prop);
                } catch (Exception e) {
                    log.error("Błąd pobierania informacji o znacznikach czasu",e);
                    properties.add(new Property(bundle.getString("archTimeStamp"), bundle.getString("Błąd pobierania informacji o znaczniku czasu"), Property.TimeStamp));
                }
            }
        }
    }

    /**
     * A null locale falls back to the default. Timestamps come first, in timeStampsAttrs order.
     * Then come certificate and revocation data, counter signatures, and finally any unsigned
     * attribute not claimed by those handlers.
     */
    public List<Property> parseCAdESUnsignedProperties(SignerInfo signerInfo, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale);
        List<Property> properties = new ArrayList<Property>();
        // Timestamps tokens
        for (iaik.asn1.ObjectID oid : timeStampsAttrs.keySet()) {
            addTimeStampsTokensETSI(properties, oid, timeStampsAttrs.get(oid), signerInfo, bundle);
        }
        // Certificate values
        addCertificateValuesETSI(properties, signerInfo, bundle);
        // Revocation values
        addRevocationValuesETSI(properties, signerInfo, bundle);
        // Complete certificate refs
        addCompleteCertificateRefsETSI(properties, signerInfo, bundle);
        // Complete revocation refs
        addCompleteRevocationRefsETSI(properties, signerInfo, bundle);
        // Counter signatures
        addCounterSignaturesETSI(properties, signerInfo, bundle);

        // Runs last, so the generic dump comes after the entries of every dedicated handler.
        addOtherUnsignedPropsETSI(properties, signerInfo, bundle);

        return properties;

    }

    public List<Property> parseCAdESUnsignedProperties(SignerInfo signerInfo) {
        return parseCAdESUnsignedProperties(signerInfo, Locale.getDefault());
    }

    /**
     * Dumps every unsigned attribute value whose type is neither a timestamp key nor in
     * unsignedAttrs. Each appears as a truncated hex preview labelled with its dotted OID.
     */
    protected void addOtherUnsignedPropsETSI(List<Property> properties, SignerInfo signerInfo,
                                             ResourceBundle bundle) {
        Attribute[] attrs = signerInfo.getUnsignedAttributes();
        if (attrs != null) {
            for (Attribute attr : attrs) {
                AttributeValue[] attrVals = null;
                try {
                    // An attribute whose values cannot be read is logged and skipped entirely.
                    attrVals = attr.getAttributeValues();
                } catch (CodingException e) {
                    log.error("Błąd pobierania wartości nieznanych atrybutów niepodpisanych", e);
                    continue;
                }

                for (AttributeValue attrVal : attrVals) {

                    boolean other = true;
                    for (iaik.asn1.ObjectID oid : timeStampsAttrs.keySet()) {
                        // The type is taken from each attribute value, so each value of an
                        // attribute is tested and dumped separately.
                        if (attrVal.getAttributeType().equals(oid)) {
                            other = false;
                        }
                    }
                    for (iaik.asn1.ObjectID oid : unsignedAttrs) {
                        if (attrVal.getAttributeType().equals(oid)) {
                            other = false;
                        }
                    }

                    if (other) {
                        String output = "";
                        int bytesOverMax = 0;
                        try {
                            // Each value is re-encoded with DerCoder, so the preview shows its DER
                            // bytes.
                            byte[] attrEncodedValue = DerCoder.encode(attrVal.toASN1Object());

                            // This uses the same truncation as for signed attributes. Only the
                            // first 128 bytes are shown, and the remainder is counted in the skip
                            // text.
                            if (attrEncodedValue.length > OTHER_ATTRIBUTE_MAX_VIEW_SIZE) {
                                bytesOverMax = attrEncodedValue.length - OTHER_ATTRIBUTE_MAX_VIEW_SIZE;
                                byte[] temp = new byte[OTHER_ATTRIBUTE_MAX_VIEW_SIZE];
                                System.arraycopy(attrEncodedValue, 0, temp, 0, OTHER_ATTRIBUTE_MAX_VIEW_SIZE);
                                attrEncodedValue = temp;
                            }

                            output = HexUtil.bytesToHex(attrEncodedValue);
                        } catch (CodingException e) {
                            log.error("Błąd pobierania wartości nieznanego atrybutu niepodpisanego", e);
                        }
                        // A value that fails to encode leaves the output empty and is skipped.
                        if (output.length() > 0) {

                            output = pl.pelritec.procertum.util.StringUtils.addSpaces(output, 2);
                            if (bytesOverMax > 0) {
                                output += " " + bundle.getString("skip.other.attribute.bytes")
                                        .replace("%", Integer.toString(bytesOverMax));
                            }
                            // Labelled with the dotted OID and the NoValInTab kind. The signed
                            // dump instead uses PropVersion1 and still adds an entry when encoding
                            // fails.
                            properties.add(new Property(attrVal.getAttributeType()
                                    .getID(), output, Property.NoValInTab));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one entry per attribute of the given type; bundleText is a bundle key, not display
     * text. On failure the exception message serves as both summary and detail.
     */
    protected void addTimeStampsTokensETSI(List<Property> properties, iaik.asn1.ObjectID oid, String bundleText,
                                           SignerInfo signerInfo,
                                           ResourceBundle bundle) {

        // Returns every attribute of this timestamp type; null means there are none, and nothing
        // is added.
        Attribute[] attrs = signerInfo.getUnsignedAttributes(oid);
        if (attrs != null) {
            for (Attribute attr : attrs) {

                try {
                    // The oid argument only selects attributes. The entry is tagged timeStampToken
                    // whatever timestamp type it came from.
                    TimeStampToken stst = new TimeStampToken(attr.getAttributeValue().toASN1Object());
                    String content = "";

                    content = HexUtil.bytesToHex(stst.getEncoded());
                    // bundleText is looked up on success and on failure alike, so a key absent
                    // from the bundle also throws from inside the catch.
                    Property prop = new Property(bundle.getString(bundleText), content, Property.TimeStamp);
                    prop.setOid(iaik.asn1.ObjectID.timeStampToken);
                    prop.setByteValue(stst.getEncoded());
                    properties.add(prop);

                } catch (Exception e) {
                    log.error("Błąd pobierania informacji o znaczniku czasu",e);
                    Property prop = new Property(bundle.getString(bundleText), e.getMessage(),
                            e.getMessage(),
                            Property.TimeStamp);
                    properties.add(prop);
                }
            }
        }

    }

    /**
     * Reads a single certValues attribute. The entry is added only when certificates were
     * obtained, and its value is the certificate list.
     */
    protected void addCertificateValuesETSI(List<Property> properties, SignerInfo signerInfo,
                                            ResourceBundle bundle) {
        Attribute uAttrs = signerInfo.getUnsignedAttribute(ObjectID.id_aa_ets_certValues);
        CertificateValues certVal = null;
        StringBuilder content = new StringBuilder();
        if (uAttrs != null) {
            try {
                certVal = new CertificateValues(uAttrs
                        .getAttributeValue().toASN1Object());
            } catch (CodingException e) {
                log.error("Błąd pobierania wartości do listy certyfikatów", e);
                // A decode failure returns without an entry, unlike addRevocationValuesETSI, which
                // shows the raw attribute.
                return;
            }
            iaik.x509.X509Certificate[] certs = null;
            try {
                // certs stays null if the certificates cannot be read, and the null check below
                // then skips the entry.
                certs = certVal.getCertificates();
            } catch (CertificateException e) {
                log.error("Błąd pobierania certyfikatów do listy certyfikatów", e);
            }

            int i = 0;

            if (certs != null) {

                for (iaik.x509.X509Certificate cert : certs) {

                    content.append("[" + (++i) + "]"
                            + bundle.getString("Certyfikat") + ":\n");
                    content.append(bundle.getString("Wystawca")
                            + ": "
                            + CertificateInfoHelpers.buildIssuerInfo(cert) + "\n");
                    content.append(bundle.getString("Podmiot")
                            + ": "
                            + CertificateInfoHelpers.buildSubjectInfo(cert) + "\n");
                    content.append(bundle.getString("Numer seryjny") + ": "
                            + CertificateInfoUtil.getSerialNumberString(cert)
                            + "\n\n");
                }
                Property property = new Property(bundle
                        .getString("certificateValues"), "", content
                        .toString(), Property.NoValInTab);
                property.setOid(ObjectID.id_aa_ets_certValues);
                // Arrays.asList gives a fixed-size list view backed by the decoded array.
                property.setValue(Arrays.asList(certs));
                properties.add(property);
            }

        }
    }

    /**
     * OCSP reference groups are listed before CRL groups. Empty groups are skipped, and numbering
     * restarts at [1] in each group. The entry is added even when no reference produced text.
     */
    protected void addCompleteRevocationRefsETSI(List<Property> properties, SignerInfo signerInfo,
                                                 ResourceBundle bundle) {
        Attribute uAttrs = signerInfo.getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
        CompleteRevocationRefs completeRevRefs = null;
        StringBuilder content = new StringBuilder();
        if (uAttrs != null) {
            try {
                completeRevRefs = new CompleteRevocationRefs((ASN1Object)uAttrs
                        .getAttributeValue().toASN1Object());
            } catch (CodingException e) {
                log.error("Błąd pobierania kompletnej listy odnosników do unieważnień", e);
                // A decode failure returns with no entry.
                return;
            }


            List<Collection<CrlValidatedID>> crlRefs = completeRevRefs.getCRLRefs();
            List<Collection<OcspResponsesID>> ocspRefs = completeRevRefs.getOCSPRefs();

            for (Collection<OcspResponsesID> ocspCollection : ocspRefs) {
                int i = 0;
                if (ocspCollection.size() > 0) {
                    // Each non-empty group writes its own header, so two OCSP groups print the
                    // header twice.
                    content.append(bundle.getString("Odnośnik do statusów unieważnień") + ":\n");
                } else {
                    continue;
                }

                for (OcspResponsesID ocspRespID : ocspCollection) {

                    content.append("[" + (++i) + "]" + bundle.getString("Odpowiedź OCSP") + ":\n");
                    content.append(bundle.getString("Wystawca") + ": ");
                    try {
                        Name name = ocspRespID.getResponderID().getName();
                        byte[] keyHash = ocspRespID.getResponderID().getKeyHash();
                        // The responder is shown by name when present, otherwise by its key hash
                        // in hex.
                        if (name != null) {
                            // The name goes through getName here, while
                            // generateRevocationValueString appends the Name object itself.
                            content.append(name.getName() + "\n");
                        } else {
                            content.append(HexUtil.bytesToHex(keyHash) + "\n");
                        }

                    } catch (CodingException e) {
                        log.error("Błąd pobierania danych wystawcy odpowiedzi OCSP", e);
                        content.append(e + "\n");
                    }

                    content.append(bundle.getString("Data wystawienia odpowiedzi OCSP") + ": "
                            + ocspRespID.getProducedAt().getValue() + "\n");
                    try {
                        // The algorithm line is fixed to sha1 because the value comes from
                        // getSha1HashValue.
                        content.append(bundle.getString("Algorytm skrótu") + ": "
                                + "sha1" + "\n");
                        content.append(bundle.getString("Skrót z odpowiedzi OCSP") + ": ");
                        content.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(ocspRespID.getSha1HashValue()), 4));
                        content.append("\n");
                    } catch (CodingException e) {
                        log.error("Błąd pobierania wartości skrótu dla odpowiedzi OCSP", e);
                    }
                }

                // A blank line closes each group.
                content.append("\n");
            }
            for (Collection<CrlValidatedID> crlCollection : crlRefs) {
                int i = 0;
                if (crlCollection.size() > 0) {
                    content.append(bundle.getString("Odnośnik do statusów unieważnień") + ":\n");
                } else {
                    continue;
                }
                for (CrlValidatedID crlValidId : crlCollection) {

                    // CRL blocks use the Lista CRL key, the same key as
                    // generateRevocationValueString.
                    content.append("[" + (++i) + "]" + bundle.getString("Lista CRL") + ":\n");

                    byte[] hash = null;
                    try {
                        // The SHA-1 hash is preferred. Only when it is absent are the other hash
                        // and its algorithm shown.
                        hash = crlValidId.getSha1HashValue();
                    } catch (Exception e) {
                        log.error("Błąd pobierania skrótu sha1 z CRL", e);
                    }
                    if (hash != null) {
                        content.append(bundle.getString("Algorytm skrótu") + ": "
                                + "sha1" + "\n");
                        content.append(bundle.getString("Skrót z CRL") + ": ");
                        content.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(hash), 4) + "\n");
                    } else {
                        try {
                            // This fallback runs when the SHA-1 hash is null or could not be read.
                            // If the other hash is null too, the block holds only its header.
                            hash = crlValidId.getOtherHashValue();
                        } catch (CodingException e) {
                            log.error("Błąd pobierania innego skrótu dla CRL", e);
                        }

                        if (hash != null) {
                            content.append(bundle.getString("Algorytm skrótu") + ": "
                                    + crlValidId.getOtherHashAlgorithm() + "\n");
                            content.append(bundle.getString("Skrót z CRL") + ": ");
                            content.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(hash), 4) + "\n");
                        }
                    }

                }

                content.append("\n");
            }
            properties.add(new Property(bundle.getString("completeRevocationRefs"), "", content
                    .toString(), Property.NoValInTab));
        }

    }

    /**
     * Each reference lists its directoryName issuers, each with its own issuer label, then the
     * padded serial and a hash: SHA-1 first, the other hash otherwise. The entry is added only
     * when the reference collection decoded.
     */
    protected void addCompleteCertificateRefsETSI(List<Property> properties, SignerInfo signerInfo,
                                                  ResourceBundle bundle) {
        Attribute uAttrs = signerInfo.getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
        CompleteCertificateRefs completeCertrefs = null;
        StringBuilder content = new StringBuilder();
        if (uAttrs != null) {
            Collection<OtherCertID> collection = null;
            try {
                completeCertrefs = new CompleteCertificateRefs((ASN1Object)uAttrs
                        .getAttributeValue().toASN1Object());
                collection = completeCertrefs.getCertificateRefs();
            } catch (CodingException e) {
                log.error("Błąd pobierania wartości odnośników dla kompletnej listy odnośników do certyfikatów"
                        , e);
            }
            int i = 0;
            if (collection != null) {

                for (OtherCertID oci : collection) {
                    content.append("[" + (++i) + "]" + bundle.getString("Odnośnik do certyfikatu") + ":\n");
                    // Without IssuerSerial the block shows only the hash lines.
                    IssuerSerial issuerSerial = oci.getIssuerSerial();
                    if (issuerSerial != null) {
                        GeneralNames generalNames = issuerSerial.getIssuer();
                        GeneralName[] gn = generalNames.getNames(GeneralName.directoryName);
                        for (GeneralName generalName : gn) {
                            content.append(bundle.getString("Wystawca") + ": ");
                            content.append(generalName.getName() + "\n");
                        }

                        // Uses the same odd-length padding as the other serial listings: ABC
                        // becomes 0ABC before grouping.
                        String hexSerial = HexUtil.biToHex(issuerSerial.getSerialNumber()).toUpperCase();
                        if (hexSerial.length() % 2 != 0) {
                            hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
                        }
                        hexSerial = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerial, 2);
                        content.append(bundle.getString("Numer seryjny") + ": "
                                + hexSerial + "\n");
                    }
                    byte[] hash = null;
                    try {
                        // SHA-1 is read first. The other hash is consulted only when this yields
                        // null or fails.
                        hash = oci.getSha1HashValue();
                    } catch (CodingException e) {
                        log.error("Błąd pobierania skrótu sha1 certyfikatu", e);
                    }
                    if (hash != null) {
                        content.append(bundle
                                .getString("Algorytm skrótu")
                                + ": "
                                + "sha1" + "\n");
                        content.append(bundle
                                .getString("Skrót z certyfikatu") + ": ");
                        content.append( pl.pelritec.procertum.util.StringUtils.addSpaces(
                                HexUtil.bytesToHex(hash), 4)
                                + "\n");
                    } else {
                        try {
                            hash = oci.getOtherHashValue();
                        } catch (CodingException e) {
                            log.error("Błąd pobierania innego skrótu dla certyfikatu", e);
                        }
                        if (hash != null) {
                            content
                                    .append(bundle
                                            .getString("Algorytm skrótu")
                                            + ": "
                                            + oci
                                            .getOtherHashAlgorithm() + "\n");
                            content.append(bundle
                                    .getString("Skrót z certyfikatu")
                                    + ": ");
                            content.append(pl.pelritec.procertum.util.StringUtils.addSpaces(
                                    HexUtil.bytesToHex(hash), 4)
                                    + "\n");
                        }
                    }
                    // A blank line separates references.
                    content.append("\n");
                }
                properties.add(new Property(bundle.getString("completeCertificateRefs"), "", content
                        .toString(), Property.NoValInTab));
            }
        }
    }

    /**
     * Renders OCSP responses first, then CRLs, each numbered from [1]. A null argument gives empty
     * text.
     */
    protected String generateRevocationValueString(RevocationValues revocVals, ResourceBundle bundle) {

        StringBuffer sb = new StringBuffer();


        if (revocVals == null) {
            return sb.toString();
        }

        // The OCSP and CRL vectors are null-checked separately, so either may be absent without
        // affecting the other.
        Vector<BasicOCSPResponse> ocspVector = revocVals.getOCSPs();

        int i = 0;
        if (ocspVector != null) {
            for (Iterator<BasicOCSPResponse> iterator = ocspVector.iterator(); iterator.hasNext(); ) {
                BasicOCSPResponse ocsp = iterator.next();
                sb.append("[").append(++i).append("]").append(bundle.getString("Odpowiedź OCSP")).append(":\n");
                // The responder is printed by name when one is set, otherwise by its key hash in
                // hex. The Name is appended through its toString.
                Name name = ocsp.getResponderID().getName();
                byte[] keyHash = ocsp.getResponderID().getKeyHash();

                if (name != null) {
                    sb.append(bundle.getString("Wystawca")).append(": ")
                            .append(name).append("\n");
                } else {
                    sb.append(bundle.getString("Wystawca")).append(": ")
                            .append(HexUtil.bytesToHex(keyHash)).append("\n");
                }

                // producedAt is formatted with the shared sdf.
                Date producedAt = ocsp.getProducedAt();
                sb.append(bundle.getString("Data wystawienia odpowiedzi OCSP")).append(": ")
                        .append(sdf.format(producedAt)).append("\n\n");
            }
        }
        Vector<X509CRL> crls = revocVals.getCRLs();

        i = 0;
        if (crls != null) {
            for (Iterator<X509CRL> iterator = crls.iterator(); iterator.hasNext(); ) {
                X509CRL crl = iterator.next();
                sb.append("[").append(++i).append("]").append(bundle.getString("Lista CRL")).append(":\n");
                sb.append(bundle.getString("Wystawca")).append(": ")
                        .append(crl.getIssuerDN()).append(",\n");
                try {
                    // The CRL number is shown under the serial-number label. An extension that
                    // fails to parse prints the exception there instead.
                    CRLNumber crlNumber = (CRLNumber) crl.getExtension(CRLNumber.oid);
                    if (crlNumber != null) {
                        sb.append(bundle.getString("Numer seryjny")).append(": ")
                                .append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.biToHex(crlNumber.getCRLNumber()).toUpperCase(), 2)).append(",\n");
                    }
                } catch (X509ExtensionInitException e) {
                    log.error("Błąd pobierania numeru seryjnego listy CRL", e);
                    sb.append(bundle.getString("Numer seryjny")).append(": ").append(e).append(",\n");
                }
                // The validity, version and algorithm lines follow the same order as in
                // addRevocationValuesXAdES, so CAdES and XAdES CRL blocks read alike.
                sb.append(bundle.getString("Wazna od")).append(": ")
                        .append(sdf.format(crl.getThisUpdate())).append(",\n");
                sb.append(bundle.getString("Wazna do")).append(": ")
                        .append(sdf.format(crl.getNextUpdate())).append(",\n");
                sb.append(bundle.getString("Wersja")).append(": ")
                        .append(crl.getVersion()).append(",\n");
                sb.append(bundle.getString("Algorytm")).append(": ")
                        .append(crl.getSigAlgName()).append("\n\n");
            }
        }
        return sb.toString();
    }


    /**
     * Reads a single revocationValues attribute. A decode error shows the raw attribute text.
     */
    protected void addRevocationValuesETSI(List<Property> properties, SignerInfo signerInfo,
                                           ResourceBundle bundle) {
        Attribute uAttrs = signerInfo.getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
        RevocationValues revocVals = null;
        if (uAttrs != null) {
            try {
                // The object is created inside the try so the catch can clear it. On failure only
                // the error entry with the raw attribute text is added.
                revocVals = new RevocationValues();
                revocVals.decode((ASN1Object)uAttrs.getAttributeValue()
                        .toASN1Object());
            } catch (CodingException e) {
                log.error("Błąd pobierania wartości odnośników do unieważnień", e);
                properties.add(new Property(bundle.getString("revocationValues"), "",
                        uAttrs.toString(), Property.NoValInTab));
                revocVals = null;
            }

            if (revocVals != null) {
                // Uses the same label as the entries of addRevocationInfoArchival, so archival and
                // unsigned revocation values look alike.
                properties.add(new Property(bundle.getString("revocationValues"), "",
                        generateRevocationValueString(revocVals, bundle), Property.NoValInTab));
            }
        }
    }

    /**
     * Unlike other unsigned attributes, each counter signature is shown as full DER hex without
     * truncation. A value that fails to encode adds no entry.
     */
    protected void addCounterSignaturesETSI(List<Property> properties, SignerInfo signerInfo,
                                            ResourceBundle bundle) {

        Attribute[] uAttrs = signerInfo.getUnsignedAttributes(ObjectID.countersignature);

        if (uAttrs != null) {

            for (Attribute attr : uAttrs) {
                AttributeValue attrVal = null;
                try {
                    // The outer try catches a failure to read the value, and the inner one a
                    // failure to encode it; both are only logged.
                    attrVal = attr.getAttributeValue();
                    String output = "";
                    try {
                        output = HexUtil.bytesToHex(DerCoder.encode(attrVal.toASN1Object()));
                    } catch (CodingException e) {
                        log.error("Błąd pobierania wartości binarnej kontrasygnaty", e);
                    }
                    if (output.length() > 0) {
                        // The full encoding is grouped in twos, so a large counter signature gives
                        // a correspondingly long text.
                        properties.add(new Property(bundle.getString("countersignature"), pl.pelritec.procertum.util.StringUtils.addSpaces(output, 2),
                                Property.NoValInTab));
                    }
                } catch (CodingException e) {
                    log.error("Błąd pobiernia kontrasygnaty", e);
                }
            }
        }

    }
}
