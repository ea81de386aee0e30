/* Stand-in that SHADOWS iText 2.1.7's own com.lowagie.text.pdf.PdfPKCS7 (stubs precede itext-2.1.7.jar on the
   classpath): the patched iText the project was written against added setCommitmentTypeIndication(...), and UniPDFImpl
   builds its PdfPKCS7 with `new`, so only a class of this very name can carry it. Its signed attributes also carry
   the ESS signing-certificate-v2 that PAdES-BES requires (the project's verifier mandates it). Kept to the members the project
   (UniPDFImpl, UniTSAClient) and stock iText's AcroFields, PdfSignatureAppearance and PdfStamper call; iText's
   self-signed handlers (PdfSigGenericPKCS: getEncodedPKCS1, setExternalDigest) are not supported. The CMS SignedData
   is built and read with BouncyCastle 1.46 ASN.1, signatures and digests by the JCE. */
package com.lowagie.text.pdf;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

public class PdfPKCS7 {
    /**
     * Only these seven digests are recognised, by JCE name or OID. The digest table of iText 2.1.7
     * also knows MD2, RIPEMD-128 and RIPEMD-256, and it maps signature-algorithm OIDs such as
     * sha1WithRSAEncryption to their digest. A SignerInfo naming any of those is therefore
     * rejected here with Unknown Hash Algorithm, where iText would read it.
     */
    private static final String[][] DIGESTS = {
        {"SHA-1", "1.3.14.3.2.26"}, {"SHA-224", "2.16.840.1.101.3.4.2.4"}, {"SHA-256", "2.16.840.1.101.3.4.2.1"},
        {"SHA-384", "2.16.840.1.101.3.4.2.2"}, {"SHA-512", "2.16.840.1.101.3.4.2.3"}, {"MD5", "1.2.840.113549.2.5"},
        {"RIPEMD160", "1.3.36.3.2.1"}};
    private static final DERObjectIdentifier ADBE_REVOCATION = new DERObjectIdentifier("1.2.840.113583.1.1.8");

    private String digestName;
    private String digestOid;
    private String encName;
    private Signature sig;
    private MessageDigest contentDigest;
    private final List<Certificate> certs = new ArrayList<Certificate>();
    private final List<CRL> crls = new ArrayList<CRL>();
    private X509Certificate signCert;
    private byte[] signatureValue;
    private byte[] digestAttr;
    private byte[] sigAttr;
    private byte[] encapContent;
    private byte[] expectedContentHash;
    private DERObjectIdentifier commitmentType;
    private TimeStampToken timeStampToken;
    private String reason, location, signName;
    private Calendar signDate;
    private Boolean verifyResult;

    /** Signing: the signer's key and chain (first is the signer), optional CRLs, a digest name ("SHA-256", "SHA1"...). */
    public PdfPKCS7(PrivateKey privKey, Certificate[] certChain, CRL[] crlList, String hashAlgorithm, String provider,
            boolean hasRSAdata) throws java.security.GeneralSecurityException {
        // When hasRSAdata is true, iText 2.1.7 keeps a digest of the content and encapsulates it
        // as RSA data in the PKCS#7. This stub refuses the flag instead, so it can only create
        // signatures without encapsulated content.
        if (hasRSAdata) throw new IllegalArgumentException("PKCS#7 with RSA data (adbe.pkcs7.sha1) is not supported");
        digestName = digestName(hashAlgorithm);
        digestOid = digestOid(digestName);
        certs.addAll(Arrays.asList(certChain));
        if (crlList != null) crls.addAll(Arrays.asList(crlList));
        signCert = (X509Certificate) certChain[0];
        encName = encName(privKey.getAlgorithm());
        sig = provider == null ? Signature.getInstance(signatureName()) : Signature.getInstance(signatureName(), provider);
        sig.initSign(privKey);
    }

    /** Verifying an adbe.x509.rsa_sha1 signature (a bare PKCS#1 value): not supported here. */
    public PdfPKCS7(byte[] contentsKey, byte[] certsKey, String provider) {
        // iText 2.1.7 builds a verifier here from the certificates in certsKey and the bare
        // signature value in contentsKey. This stub throws for every input, so such signatures
        // cannot be read through it.
        throw new IllegalArgumentException("adbe.x509.rsa_sha1 signatures are not supported");
    }

    /** Verifying: the DER ContentInfo/SignedData from a signature's /Contents (trailing zero padding is ignored),
        a detached CMS signature, RSA data, or an RFC 3161 document time-stamp token. */
    public PdfPKCS7(byte[] contentsKey, String provider) {
        try {
            ContentInfo ci = ContentInfo.getInstance(new ASN1InputStream(contentsKey).readObject());
            SignedData sd = SignedData.getInstance(ci.getContent());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Enumeration<?> e = sd.getCertificates() == null ? new Vector<Object>().elements() : sd.getCertificates().getObjects(); e.hasMoreElements();) {
                certs.add(cf.generateCertificate(new ByteArrayInputStream(((ASN1Object) asObject(e.nextElement())).getEncoded())));
            }
            for (Enumeration<?> e = sd.getCRLs() == null ? new Vector<Object>().elements() : sd.getCRLs().getObjects(); e.hasMoreElements();) {
                crls.add(cf.generateCRL(new ByteArrayInputStream(((ASN1Object) asObject(e.nextElement())).getEncoded())));
            }
            String contentDigestName = null;
            if (sd.getEncapContentInfo().getContent() != null) {
                // RSA data (adbe.pkcs7.sha1: the content's digest) or a time-stamp token's TSTInfo (ETSI.RFC3161)
                encapContent = ASN1OctetString.getInstance(sd.getEncapContentInfo().getContent()).getOctets();
                expectedContentHash = encapContent;
                if (PKCSObjectIdentifiers.id_ct_TSTInfo.equals(sd.getEncapContentInfo().getContentType())) {
                    MessageImprint imprint = TSTInfo.getInstance(ASN1Object.fromByteArray(encapContent)).getMessageImprint();
                    expectedContentHash = imprint.getHashedMessage();
                    contentDigestName = digestName(imprint.getHashAlgorithm().getObjectId().getId());
                }
            }
            if (sd.getSignerInfos().size() != 1) throw new IllegalArgumentException("This PKCS#7 object has multiple SignerInfos");
            SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
            IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(si.getSID().getId());
            BigInteger serial = isn.getSerialNumber().getValue();
            for (Certificate c : certs) {
                X509Certificate x = (X509Certificate) c;
                if (x.getSerialNumber().equals(serial)
                        && x.getIssuerX500Principal().equals(new javax.security.auth.x500.X500Principal(isn.getName().getEncoded("DER")))) {
                    signCert = x;
                }
            }
            if (signCert == null) throw new IllegalArgumentException("Can't find signing certificate with serial " + serial.toString(16));
            digestOid = si.getDigestAlgorithm().getObjectId().getId();
            digestName = digestName(digestOid);
            String enc = si.getDigestEncryptionAlgorithm().getObjectId().getId();
            encName = enc.startsWith("1.2.840.10040") ? "DSA" : enc.startsWith("1.2.840.10045") ? "ECDSA" : "RSA";
            if (si.getAuthenticatedAttributes() != null) {
                sigAttr = si.getAuthenticatedAttributes().getEncoded("DER");
                for (Enumeration<?> e = si.getAuthenticatedAttributes().getObjects(); e.hasMoreElements();) {
                    Attribute a = Attribute.getInstance(e.nextElement());
                    if (a.getAttrType().equals(CMSAttributes.messageDigest)) {
                        digestAttr = ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
                    }
                }
                if (digestAttr == null) throw new IllegalArgumentException("Authenticated attribute is missing the digest.");
            }
            if (si.getUnauthenticatedAttributes() != null) {
                for (Enumeration<?> e = si.getUnauthenticatedAttributes().getObjects(); e.hasMoreElements();) {
                    Attribute a = Attribute.getInstance(e.nextElement());
                    if (a.getAttrType().equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)) {
                        timeStampToken = new TimeStampToken(new CMSSignedData(((ASN1Object) asObject(a.getAttrValues().getObjectAt(0))).getEncoded()));
                    }
                }
            }
            signatureValue = si.getEncryptedDigest().getOctets();
            contentDigest = MessageDigest.getInstance(contentDigestName != null ? contentDigestName : digestName);
            sig = provider == null ? Signature.getInstance(signatureName()) : Signature.getInstance(signatureName(), provider);
            sig.initVerify(signCert.getPublicKey());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new com.lowagie.text.ExceptionConverter(e);
        }
    }

    /** Adds the ETSI commitment-type-indication signed attribute (the patched iText's addition). */
    public void setCommitmentTypeIndication(DERObjectIdentifier commitmentTypeId) {
        this.commitmentType = commitmentTypeId;
    }

    /** Signing: data for the signature value; verifying: the signed byte ranges of the PDF. */
    public void update(byte[] buf, int off, int len) throws SignatureException {
        if (contentDigest == null) {
            sig.update(buf, off, len);
        } else {
            contentDigest.update(buf, off, len);
            if (sigAttr == null && encapContent == null) sig.update(buf, off, len);
        }
    }

    /** The DER SET of signed attributes for the content digest secondDigest (what the caller must feed to update). */
    public byte[] getAuthenticatedAttributeBytes(byte[] secondDigest, Calendar signingTime, byte[] ocsp) {
        try {
            return getAuthenticatedAttributeSet(secondDigest, signingTime, ocsp).getEncoded("DER");
        } catch (Exception e) {
            throw new com.lowagie.text.ExceptionConverter(e);
        }
    }

    private DERSet getAuthenticatedAttributeSet(byte[] secondDigest, Calendar signingTime, byte[] ocsp) throws java.io.IOException,
            java.security.GeneralSecurityException {
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        attrs.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
        attrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime.getTime()))));
        attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(secondDigest))));
        if (ocsp != null) {
            // adbe-revocationInfoArchival { ocsp [1] SEQUENCE OF OCSPResponse }
            DERSequence responses = new DERSequence(ASN1Object.fromByteArray(ocsp));
            attrs.add(new Attribute(ADBE_REVOCATION, new DERSet(new DERSequence(new DERTaggedObject(true, 1, responses)))));
        }
        // ESS signing-certificate-v2 (SHA-256 of the signer's certificate, issuer and serial), which PAdES/CAdES-BES require
        byte[] certHash = MessageDigest.getInstance("SHA-256").digest(signCert.getEncoded());
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(org.bouncycastle.asn1.x509.X509Name.getInstance(
                ASN1Object.fromByteArray(signCert.getIssuerX500Principal().getEncoded())))), new DERInteger(signCert.getSerialNumber()));
        attrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(
                new SigningCertificateV2(new ESSCertIDv2[] {new ESSCertIDv2(null, certHash, issuerSerial)}))));
        if (commitmentType != null) {
            attrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType, new DERSet(new CommitmentTypeIndication(commitmentType))));
        }
        return new DERSet(attrs);
    }

    /** The DER ContentInfo(SignedData) with signed attributes (when secondDigest and signingTime are given) and,
        with a TSAClient, a signature time-stamp token over the signature value's SHA-1 hash. */
    public byte[] getEncodedPKCS7(byte[] secondDigest, Calendar signingTime, TSAClient tsaClient, byte[] ocsp) {
        try {
            signatureValue = sig.sign();
            AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(new DERObjectIdentifier(digestOid), DERNull.INSTANCE);
            ASN1EncodableVector certVector = new ASN1EncodableVector();
            for (Certificate c : certs) certVector.add(ASN1Object.fromByteArray(c.getEncoded()));
            ASN1EncodableVector crlVector = new ASN1EncodableVector();
            for (CRL c : crls) crlVector.add(ASN1Object.fromByteArray(((X509CRL) c).getEncoded()));
            ASN1Set signed = secondDigest != null && signingTime != null ? getAuthenticatedAttributeSet(secondDigest, signingTime, ocsp) : null;
            ASN1Set unsigned = null;
            if (tsaClient != null) {
                byte[] token = tsaClient.getTimeStampToken(this, MessageDigest.getInstance("SHA-1").digest(signatureValue));
                if (token != null) {
                    unsigned = new DERSet(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                            new DERSet(ASN1Object.fromByteArray(token))));
                }
            }
            IssuerAndSerialNumber isn = new IssuerAndSerialNumber(
                    org.bouncycastle.asn1.x509.X509Name.getInstance(ASN1Object.fromByteArray(signCert.getIssuerX500Principal().getEncoded())),
                    signCert.getSerialNumber());
            SignerInfo si = new SignerInfo(new SignerIdentifier(isn), digestAlg, signed, encAlgorithm(),
                    new DEROctetString(signatureValue), unsigned);
            SignedData sd = new SignedData(new DERSet(digestAlg), new ContentInfo(PKCSObjectIdentifiers.data, null),
                    new DERSet(certVector), crls.isEmpty() ? null : new DERSet(crlVector), new DERSet(si));
            return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded("DER");
        } catch (Exception e) {
            throw new com.lowagie.text.ExceptionConverter(e);
        }
    }

    /** Verifies the signature value and the content digest (against messageDigest, RSA data or the TSTInfo imprint). */
    public boolean verify() throws SignatureException {
        if (verifyResult != null) return verifyResult;
        try {
            byte[] contentHash = contentDigest.digest();
            boolean ok = true;
            if (encapContent != null) {
                ok = Arrays.equals(contentHash, expectedContentHash);
                contentHash = MessageDigest.getInstance(digestName).digest(encapContent);
                if (sigAttr == null) sig.update(encapContent);
            }
            if (sigAttr != null) {
                ok &= Arrays.equals(contentHash, digestAttr);
                sig.update(sigAttr);
            }
            verifyResult = ok && sig.verify(signatureValue);
            return verifyResult;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new SignatureException(e);
        }
    }

    public X509Certificate getSigningCertificate() {
        return signCert;
    }

    public TimeStampToken getTimeStampToken() {
        return timeStampToken;
    }

    public Calendar getSignDate() {
        return signDate;
    }

    public void setSignDate(Calendar signDate) {
        this.signDate = signDate;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    public static X509Name getSubjectFields(X509Certificate cert) {
        return new X509Name(cert);
    }

    /** A certificate subject as the fields iText's appearance and the callers read. */
    public static class X509Name {
        private final org.bouncycastle.asn1.x509.X509Name name;

        X509Name(X509Certificate cert) {
            try {
                name = org.bouncycastle.asn1.x509.X509Name.getInstance(ASN1Object.fromByteArray(cert.getSubjectX500Principal().getEncoded()));
            } catch (java.io.IOException e) {
                throw new com.lowagie.text.ExceptionConverter(e);
            }
        }

        /** First value of a field by its short name ("CN", "O", "E"...), or null. */
        public String getField(String field) {
            DERObjectIdentifier oid = (DERObjectIdentifier) org.bouncycastle.asn1.x509.X509Name.DefaultLookUp.get(field.toLowerCase());
            if (oid == null) return null;
            Vector<?> values = name.getValues(oid);
            return values.isEmpty() ? null : values.get(0).toString();
        }

        public String toString() {
            return name.toString();
        }
    }

    private static Object asObject(Object o) {
        return o instanceof org.bouncycastle.asn1.DEREncodable ? ((org.bouncycastle.asn1.DEREncodable) o).getDERObject() : o;
    }

    private AlgorithmIdentifier encAlgorithm() {
        if ("RSA".equals(encName)) return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        if ("DSA".equals(encName)) return new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10040.4.1"));
        String[] ec = {"SHA-1", "1.2.840.10045.4.1", "SHA-224", "1.2.840.10045.4.3.1", "SHA-256", "1.2.840.10045.4.3.2",
            "SHA-384", "1.2.840.10045.4.3.3", "SHA-512", "1.2.840.10045.4.3.4"};
        for (int i = 0; i < ec.length; i += 2) if (ec[i].equals(digestName)) return new AlgorithmIdentifier(new DERObjectIdentifier(ec[i + 1]));
        throw new IllegalArgumentException("No ECDSA algorithm for " + digestName);
    }

    private String signatureName() {
        return digestName.replace("-", "") + "with" + encName;
    }

    private static String encName(String keyAlgorithm) {
        if ("RSA".equalsIgnoreCase(keyAlgorithm) || "DSA".equalsIgnoreCase(keyAlgorithm)) return keyAlgorithm.toUpperCase();
        if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm)) return "ECDSA";
        throw new IllegalArgumentException("Unknown key algorithm " + keyAlgorithm);
    }

    private static String digestName(String name) {
        for (String[] d : DIGESTS) if (d[1].equals(name)) return d[0];
        String n = name.toUpperCase().replace("-", "");
        for (String[] d : DIGESTS) if (d[0].replace("-", "").equals(n) || ("SHA".equals(n) && "SHA-1".equals(d[0]))) return d[0];
        throw new IllegalArgumentException("Unknown Hash Algorithm " + name);
    }

    private static String digestOid(String digestName) {
        for (String[] d : DIGESTS) if (d[0].equals(digestName)) return d[1];
        return null;
    }
}
