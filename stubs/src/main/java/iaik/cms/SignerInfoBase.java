/* Stubs-only base of the SignerInfo and CounterSignature stand-ins (IAIK's iaik.cms.SignerInfo and
   iaik.cms.attributes.CounterSignature, not served by any registry): a CMS SignerInfo with signed and unsigned attributes,
   encoded by BouncyCastle 1.46; signatures are made and checked through SecurityProvider.getSecurityProvider(). */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSAttributes;

public abstract class SignerInfoBase extends AttributeValue {
    private int version = 1;
    private CertificateIdentifier signerId;
    private AlgorithmID digestAlgorithm;
    private AlgorithmID signatureAlgorithm;
    private final List<Attribute> signedAttrs = new ArrayList<Attribute>();
    private ASN1Set signedOriginal;
    private final List<Attribute> unsignedAttrs = new ArrayList<Attribute>();
    private final Map<Attribute, org.bouncycastle.asn1.cms.Attribute> unsignedOriginal =
            new IdentityHashMap<Attribute, org.bouncycastle.asn1.cms.Attribute>();
    private byte[] signatureValue;
    private PrivateKey privateKey;
    private byte[] digest;

    protected SignerInfoBase() {
    }

    protected SignerInfoBase(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
            PrivateKey privateKey) {
        this.signerId = signerId;
        this.digestAlgorithm = digestAlgorithm;
        this.privateKey = privateKey;
        this.signatureAlgorithm = signatureAlgorithm != null ? signatureAlgorithm
                : BCUtil.signatureAlgorithm(privateKey, digestAlgorithm);
        this.version = signerId instanceof SubjectKeyID ? 3 : 1;
    }

    void decodeBC(org.bouncycastle.asn1.cms.SignerInfo si) {
        version = si.getVersion().getValue().intValue();
        signerId = BCUtil.signerId(si.getSID().getId());
        digestAlgorithm = BCUtil.alg(si.getDigestAlgorithm());
        signatureAlgorithm = BCUtil.alg(si.getDigestEncryptionAlgorithm());
        signedAttrs.clear();
        signedAttrs.addAll(Arrays.asList(BCUtil.attributes(si.getAuthenticatedAttributes())));
        signedOriginal = si.getAuthenticatedAttributes();
        unsignedAttrs.clear();
        unsignedOriginal.clear();
        ASN1Set u = si.getUnauthenticatedAttributes();
        if (u != null) {
            for (int i = 0; i < u.size(); i++) {
                org.bouncycastle.asn1.cms.Attribute a = org.bouncycastle.asn1.cms.Attribute.getInstance(u.getObjectAt(i));
                Attribute ia = BCUtil.attribute(a);
                unsignedAttrs.add(ia);
                unsignedOriginal.put(ia, a);
            }
        }
        signatureValue = si.getEncryptedDigest().getOctets();
        privateKey = null;
    }

    org.bouncycastle.asn1.cms.SignerInfo toBC() {
        ASN1EncodableVector u = new ASN1EncodableVector();
        for (Attribute a : unsignedAttrs) {
            org.bouncycastle.asn1.cms.Attribute o = unsignedOriginal.get(a);
            u.add(o != null ? o : BCUtil.bcAttribute(a));
        }
        return new org.bouncycastle.asn1.cms.SignerInfo(BCUtil.signerId(signerId), BCUtil.bc(digestAlgorithm), signedSet(),
                BCUtil.bc(signatureAlgorithm), new DEROctetString(signatureValue == null ? new byte[0] : signatureValue),
                unsignedAttrs.isEmpty() ? null : new BERSet(u));
    }

    private ASN1Set signedSet() {
        if (signedOriginal != null) return signedOriginal;
        if (signedAttrs.isEmpty()) return null;
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Attribute a : signedAttrs) v.add(BCUtil.bcAttribute(a));
        return new DERSet(v);
    }

    public ObjectID getAttributeType() {
        return ObjectID.countersignature;
    }

    public ASN1Object toASN1Object() throws CodingException {
        return BCUtil.fromBC(toBC());
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            decodeBC(org.bouncycastle.asn1.cms.SignerInfo.getInstance(BCUtil.toBC(obj)));
        } catch (RuntimeException e) {
            throw new CodingException("Invalid SignerInfo: " + e.getMessage());
        }
    }

    public int getVersion() {
        return version;
    }

    public CertificateIdentifier getSignerIdentifier() {
        return signerId;
    }

    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public AlgorithmID getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public byte[] getSignatureValue() {
        return signatureValue;
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    boolean needsSignature() {
        return privateKey != null && signatureValue == null;
    }

    public void addSignedAttribute(Attribute attribute) {
        signedAttrs.add(attribute);
        signedOriginal = null;
    }

    public void addSignedAttributes(Attribute[] attributes) {
        if (attributes == null) return;
        for (Attribute a : attributes) addSignedAttribute(a);
    }

    public Attribute[] getSignedAttributes() {
        return signedAttrs.toArray(new Attribute[signedAttrs.size()]);
    }

    public Attribute[] getSignedAttributes(ObjectID type) {
        return select(signedAttrs, type);
    }

    public Attribute getSignedAttribute(ObjectID type) {
        Attribute[] a = select(signedAttrs, type);
        return a.length == 0 ? null : a[0];
    }

    public void addUnSignedAttribute(Attribute attribute) {
        unsignedAttrs.add(attribute);
    }

    public void addUnsignedAttributes(Attribute[] attributes) {
        if (attributes == null) return;
        for (Attribute a : attributes) unsignedAttrs.add(a);
    }

    public void setUnsignedAttributes(Attribute[] attributes) {
        unsignedAttrs.clear();
        addUnsignedAttributes(attributes);
    }

    public Attribute[] getUnsignedAttributes() {
        return unsignedAttrs.toArray(new Attribute[unsignedAttrs.size()]);
    }

    public Attribute[] getUnsignedAttributes(ObjectID type) {
        return select(unsignedAttrs, type);
    }

    public Attribute getUnsignedAttribute(ObjectID type) {
        Attribute[] a = select(unsignedAttrs, type);
        return a.length == 0 ? null : a[0];
    }

    public void removeUnSignedAttribute(ObjectID type) {
        unsignedAttrs.removeAll(Arrays.asList(select(unsignedAttrs, type)));
    }

    private static Attribute[] select(List<Attribute> list, ObjectID type) {
        List<Attribute> r = new ArrayList<Attribute>();
        for (Attribute a : list) {
            if (BCUtil.same(a.getType(), type)) r.add(a);
        }
        return r.toArray(new Attribute[r.size()]);
    }

    /** The message digest the signature covers: the messageDigest attribute, else the digest signed directly. */
    public byte[] getSignedDigest() {
        for (Attribute a : signedAttrs) {
            if (a.getType().getID().equals(CMSAttributes.messageDigest.getId())) {
                return ASN1OctetString.getInstance(BCUtil.toBC(a.getValue()[0])).getOctets();
            }
        }
        return digest;
    }

    /** Signs the given digest (of the content, or of the countersigned signature value). */
    void sign(byte[] contentDigest, DERObjectIdentifier contentType) throws CMSException {
        try {
            SecurityProvider provider = SecurityProvider.getSecurityProvider();
            if (signedAttrs.isEmpty()) {
                digest = contentDigest;
                signatureValue = provider.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey, contentDigest);
                return;
            }
            List<Attribute> keep = new ArrayList<Attribute>();
            boolean hasContentType = false;
            for (Attribute a : signedAttrs) {
                String t = a.getType().getID();
                if (t.equals(CMSAttributes.messageDigest.getId())) continue;
                if (t.equals(CMSAttributes.contentType.getId())) hasContentType = true;
                keep.add(a);
            }
            if (contentType != null && !hasContentType) {
                keep.add(0, BCUtil.attribute(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.contentType, new DERSet(contentType))));
            }
            keep.add(BCUtil.attribute(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest,
                    new DERSet(new DEROctetString(contentDigest)))));
            signedAttrs.clear();
            signedAttrs.addAll(keep);
            signedOriginal = signedSet();
            signatureValue = provider.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, privateKey,
                    BCUtil.der(signedOriginal));
        } catch (GeneralSecurityException e) {
            CMSException ce = new CMSException("Unable to calculate the signature: " + e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    /** Checks the signature against the digest of the content (or of the countersigned value). */
    boolean verifyDigest(PublicKey key, byte[] contentDigest) throws SignatureException {
        try {
            SecurityProvider provider = SecurityProvider.getSecurityProvider();
            ASN1Set signed = signedSet();
            if (signed == null) {
                boolean ok = provider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, key, contentDigest, signatureValue);
                if (ok) digest = contentDigest;
                return ok;
            }
            if (!Arrays.equals(getSignedDigest(), contentDigest)) {
                throw new InvalidContentHashException("Signature verification error: message hash mismatch!");
            }
            return provider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, key, BCUtil.der(signed),
                    signatureValue);
        } catch (SignatureException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            SignatureException se = new SignatureException("Signature verification error: " + e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    protected final void signCounter(byte[] signedValueDigest) throws CMSException {
        sign(signedValueDigest, null);
    }

    protected final boolean verifyCounter(PublicKey key, byte[] signedValueDigest) throws SignatureException {
        return verifyDigest(key, signedValueDigest);
    }

    protected final String digestName() {
        return BCUtil.digestName(digestAlgorithm);
    }
}
