/*
 * Stand-in for IAIK's iaik.xml.crypto.xades.QualifyingPropertiesFactory (not served by any registry): builds the
 * XAdES 1.3.2 property objects (impl.dom.properties) that XAdESSignatureImpl marshals into the signature.
 */
package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.impl.dom.properties.CRLRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertificateRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeIndicationImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.DataObjectFormatImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedOCSPValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.ObjectIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.RevocationRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignatureProductionPlaceImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedDataObjectPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedSignaturePropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignerRoleImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigningCertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl;

import java.io.InputStream;
import java.security.Provider;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;

public class QualifyingPropertiesFactory {

    private final Provider provider;

    private QualifyingPropertiesFactory(Provider provider) {
        this.provider = provider;
    }

    public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
        if (!"DOM".equals(mechanismType)) {
            throw new NoSuchMechanismException("Mechanism " + mechanismType + " not available");
        }
        return new QualifyingPropertiesFactory(provider);
    }

    public Provider getProvider() {
        return provider;
    }

    public QualifyingProperties newQualifyingProperties(SignedProperties signedProperties,
            UnsignedProperties unsignedProperties, String target, String id) {
        return new QualifyingPropertiesImpl(signedProperties, unsignedProperties, target, id);
    }

    public SignedProperties newSignedProperties(SignedSignatureProperties signatureProperties,
            SignedDataObjectProperties dataObjectProperties, String id) {
        return new SignedPropertiesImpl(signatureProperties, dataObjectProperties, id);
    }

    public SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
            SigningCertificate signingCertificate, SignaturePolicyIdentifier policyIdentifier,
            SignatureProductionPlace productionPlace, SignerRole signerRole, String id) {
        return new SignedSignaturePropertiesImpl(signingTime, signingCertificate, policyIdentifier, productionPlace,
                signerRole, id);
    }

    public SigningCertificate newSigningCertificate(List certIDs) {
        return new SigningCertificateImpl(certIDs);
    }

    public CertID newCertID(String uri, X509Certificate certificate, DigestMethod digestMethod) {
        return new CertIDImpl(uri, certificate, digestMethod);
    }

    public SignaturePolicyIdentifier newSignaturePolicyIdentifier(SignaturePolicyId policyId) {
        return new SignaturePolicyIdentifierImpl(policyId);
    }

    public SignaturePolicyId newSignaturePolicyId(ObjectIdentifier sigPolicyId, List transforms,
            DigestMethod digestMethod, Data policy, List sigPolicyQualifiers) {
        // The transforms argument is ignored in this stub, so the policy id it builds carries no
        // transforms. The library's own factory keeps them for the ds:Transforms of
        // xades:SigPolicyId.
        return new SignaturePolicyIdentifierImpl.PolicyIdImpl(sigPolicyId, digestMethod, policy, sigPolicyQualifiers);
    }

    public SigPolicyQualifier newSigPolicyQualifier(List content) {
        return new SignaturePolicyIdentifierImpl.QualifierImpl(content);
    }

    public XMLStructure newSPURI(String uri) {
        return new SignaturePolicyIdentifierImpl.SPURIImpl(uri);
    }

    public SignatureProductionPlace newSignatureProductionPlace(String city, String stateOrProvince,
            String postalCode, String countryName) {
        return new SignatureProductionPlaceImpl(city, stateOrProvince, postalCode, countryName);
    }

    public SignerRole newSignerRole(List claimedRoles, List certifiedRoles) {
        return new SignerRoleImpl(claimedRoles, certifiedRoles);
    }

    public ClaimedRole newClaimedRole(List content) {
        return new SignerRoleImpl.ClaimedRoleImpl(content);
    }

    public CertifiedRole newCertifiedRole(byte[] attributeCertificate, String id, String encoding) {
        return new SignerRoleImpl.CertifiedRoleImpl(attributeCertificate, id, encoding);
    }

    public SignedDataObjectProperties newSignedDataObjectProperties(List dataObjectFormats,
            List commitmentTypeIndications, List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps,
            String id) {
        return new SignedDataObjectPropertiesImpl(dataObjectFormats, commitmentTypeIndications,
                allDataObjectsTimeStamps, individualDataObjectsTimeStamps, id);
    }

    public DataObjectFormat newDataObjectFormat(String description, ObjectIdentifier objectIdentifier,
            String mimeType, String encoding, String objectReference) {
        return new DataObjectFormatImpl(description, objectIdentifier, mimeType, encoding, objectReference);
    }

    public ObjectIdentifier newObjectIdentifier(String identifier, Identifier.Qualifier qualifier, String description,
            List documentationReferences) {
        return new ObjectIdentifierImpl(identifier, qualifier, description, documentationReferences);
    }

    public CommitmentTypeIndication newCommitmentTypeIndication(ObjectIdentifier commitmentTypeId,
            List objectReferences, List qualifiers) {
        // The qualifiers argument is ignored in this stub, so no commitment type qualifiers are
        // kept. The library's own factory builds xades:CommitmentTypeQualifiers from them.
        return new CommitmentTypeIndicationImpl(commitmentTypeId, objectReferences);
    }

    public UnsignedProperties newUnsignedProperties(UnsignedSignatureProperties signatureProperties,
            UnsignedDataObjectProperties dataObjectProperties, String id) {
        return new UnsignedPropertiesImpl(signatureProperties, dataObjectProperties, id);
    }

    public UnsignedSignatureProperties newUnsignedSignatureProperties(List counterSignatures,
            List signatureTimeStamps, CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs,
            AttributeCertificateRefs attributeCertificateRefs, AttributeRevocationRefs attributeRevocationRefs,
            List refsTimeStamps, CertificateValues certificateValues, RevocationValues revocationValues,
            AttrAuthoritiesCertValues attrAuthoritiesCertValues, AttributeRevocationValues attributeRevocationValues,
            List archiveTimeStamps, String id) {
        return new UnsignedSignaturePropertiesImpl(counterSignatures, signatureTimeStamps, certificateRefs,
                revocationRefs, attributeCertificateRefs, attributeRevocationRefs, refsTimeStamps, certificateValues,
                revocationValues, attrAuthoritiesCertValues, attributeRevocationValues, archiveTimeStamps, id);
    }

    public CounterSignature newCounterSignature(XAdESSignature signature) {
        return new CounterSignatureImpl(signature);
    }

    public SignatureTimeStamp newSignatureTimeStamp(List includes, CanonicalizationMethod c14n, String id,
            String encoding) {
        // In this stub, this method and the three timestamp factories below ignore the includes
        // and encoding arguments, so the timestamp gets neither xades:Include elements nor an
        // encoding. The library's own factory keeps both.
        return new XAdESTimeStampImpl.Signature(c14n, id);
    }

    public RefsOnlyTimeStamp newRefsOnlyTimeStamp(List includes, CanonicalizationMethod c14n, String id,
            String encoding) {
        return new XAdESTimeStampImpl.RefsOnly(c14n, id);
    }

    public SigAndRefsTimeStamp newSigAndRefsTimeStamp(List includes, CanonicalizationMethod c14n, String id,
            String encoding) {
        return new XAdESTimeStampImpl.SigAndRefs(c14n, id);
    }

    public ArchiveTimeStamp newArchiveTimeStamp(List includes, CanonicalizationMethod c14n, String id,
            String encoding) {
        return new XAdESTimeStampImpl.Archive(c14n, id);
    }

    public CompleteCertificateRefs newCompleteCertificateRefs(List certIDs, String id) {
        return new CertificateRefsImpl.Complete(certIDs, id);
    }

    public CompleteRevocationRefs newCompleteRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id) {
        return new RevocationRefsImpl.Complete(crlRefs, ocspRefs, otherRefs, id);
    }

    public CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri) {
        return new CRLRefImpl(crl, digestMethod, uri);
    }

    public OCSPRef newOCSPRef(OCSPIdentifier identifier, DigestMethod digestMethod, InputStream ocspResponse) {
        return new OCSPRefImpl(identifier, digestMethod, ocspResponse);
    }

    public OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod digestMethod, String uri) {
        return new OCSPRefImpl(ocspResponse, digestMethod, uri);
    }

    public CertificateValues newCertificateValues(List certificates, String id) {
        return new CertificateValuesImpl.Values(certificates, id);
    }

    public RevocationValues newRevocationValues(List crlValues, List ocspValues, List otherValues, String id) {
        return new RevocationValuesImpl.Values(crlValues, ocspValues, otherValues, id);
    }

    public EncapsulatedX509Certificate newEncapsulatedX509Certificate(X509Certificate certificate, String id,
            String encoding) {
        return new EncapsulatedX509CertificateImpl(certificate, id, encoding);
    }

    public EncapsulatedCRLValue newEncapsulatedCRLValue(X509CRL crl, String id, String encoding) {
        return new EncapsulatedCRLValueImpl(crl, id, encoding);
    }

    public EncapsulatedOCSPValue newEncapsulatedOCSPValue(byte[] ocspResponse, String id, String encoding) {
        return new EncapsulatedOCSPValueImpl(ocspResponse, id, encoding);
    }
}
