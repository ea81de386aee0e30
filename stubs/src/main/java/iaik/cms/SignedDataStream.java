/* Stand-in for IAIK's iaik.cms.SignedDataStream (not served by any registry): CMS SignedData, parsed and written as a stream
   with BouncyCastle 1.46's ASN.1 stream parser/generators. Content read through getInputStream() is digested (and copied to
   the SDSEncodeListener's output stream); encoding calls the listener around signing the new SignerInfos. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.SignedDataParser;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignedDataStream {
    public static final int IMPLICIT = 1;
    public static final int EXPLICIT = 2;

    protected int mode = IMPLICIT;
    private int version = 1;
    private DERObjectIdentifier contentType = CMSObjectIdentifiers.data;
    private final Map<String, AlgorithmID> digestAlgorithms = new LinkedHashMap<String, AlgorithmID>();
    private final List<DEREncodable> certificateObjects = new ArrayList<DEREncodable>();
    private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
    private final List<DEREncodable> crls = new ArrayList<DEREncodable>();
    private final List<SignerInfo> signerInfos = new ArrayList<SignerInfo>();
    private SDSEncodeListener listener;
    private int blockSize = 2048;

    private InputStream source;
    private ContentStream contentStream;
    private final Map<String, byte[]> digests = new HashMap<String, byte[]>();
    private boolean contentDone;
    private SignedDataParser parser;
    private boolean trailerParsed = true;

    protected SignedDataStream() {
    }

    /** A new SignedData over the content read from is, IMPLICIT (content included) or EXPLICIT. */
    public SignedDataStream(InputStream is, int mode) {
        this.source = is;
        this.mode = mode;
    }

    /** Parses a ContentInfo holding a SignedData. */
    public SignedDataStream(InputStream is) throws CMSParsingException, IOException {
        parse(is);
    }

    protected void parse(InputStream in) throws CMSParsingException, IOException {
        try {
            DEREncodable o = new ASN1StreamParser(in).readObject();
            if (!(o instanceof ASN1SequenceParser)) throw new CMSParsingException("Not a CMS ContentInfo");
            ContentInfoParser ci = new ContentInfoParser((ASN1SequenceParser) o);
            if (!CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
                throw new CMSParsingException("Content type is not SignedData: " + ci.getContentType());
            }
            parser = SignedDataParser.getInstance(ci.getContent(DERTags.SEQUENCE));
            version = parser.getVersion().getValue().intValue();
            ASN1SetParser algs = parser.getDigestAlgorithms();
            for (DEREncodable a = algs.readObject(); a != null; a = algs.readObject()) {
                AlgorithmID id = BCUtil.alg(AlgorithmIdentifier.getInstance(a.getDERObject()));
                digestAlgorithms.put(BCUtil.oid(id), id);
            }
            ContentInfoParser eci = parser.getEncapContentInfo();
            contentType = eci.getContentType();
            DEREncodable content = eci.getContent(DERTags.OCTET_STRING);
            trailerParsed = false;
            if (content == null) {
                mode = EXPLICIT;
                parseTrailer();
            } else {
                mode = IMPLICIT;
                source = ((ASN1OctetStringParser) content).getOctetStream();
            }
        } catch (RuntimeException e) {
            throw new CMSParsingException("Invalid SignedData: " + e);
        } catch (iaik.asn1.DerInputException e) {
            throw e;
        } catch (IOException e) {
            throw new iaik.asn1.DerInputException("Invalid DER encoding of SignedData: " + e.getMessage());
        }
    }

    private void parseTrailer() throws IOException {
        if (trailerParsed) return;
        trailerParsed = true;
        ASN1SetParser certs = parser.getCertificates();
        if (certs != null) {
            for (DEREncodable c = certs.readObject(); c != null; c = certs.readObject()) addCertificateObject(c.getDERObject());
        }
        ASN1SetParser crlSet = parser.getCrls();
        if (crlSet != null) {
            for (DEREncodable c = crlSet.readObject(); c != null; c = crlSet.readObject()) crls.add(c.getDERObject());
        }
        ASN1SetParser sis = parser.getSignerInfos();
        for (DEREncodable s = sis.readObject(); s != null; s = sis.readObject()) {
            signerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(s.getDERObject())));
        }
    }

    /** Reads what follows the content; unread implicit content is kept in memory so it can still be read. */
    private void ensureTrailer() {
        if (trailerParsed) return;
        try {
            if (!contentDone && source != null) {
                ByteArrayOutputStream rest = new ByteArrayOutputStream();
                copy(source, rest);
                source = new ByteArrayInputStream(rest.toByteArray());
            }
            parseTrailer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void addCertificateObject(DERObject o) {
        certificateObjects.add(o);
        if (!(o instanceof ASN1TaggedObject)) {
            try {
                certificates.add(new X509Certificate(BCUtil.der(o)));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid certificate in SignedData: " + e.getMessage(), e);
            }
        }
    }

    void addDigestAlgorithms(AlgorithmID[] algs) {
        if (algs == null) return;
        for (AlgorithmID a : algs) {
            if (!digestAlgorithms.containsKey(BCUtil.oid(a))) digestAlgorithms.put(BCUtil.oid(a), a);
        }
    }

    public int getMode() {
        return mode;
    }

    public void setBlockSize(int blockSize) {
        if (blockSize > 0) this.blockSize = blockSize;
    }

    public void setSDSEncodeListener(SDSEncodeListener listener) {
        this.listener = listener;
        if (listener != null) listener.attach(this);
    }

    public AlgorithmID[] getDigestAlgorithms() {
        return digestAlgorithms.values().toArray(new AlgorithmID[digestAlgorithms.size()]);
    }

    /** Content to digest: the included content, or the detached one given here. */
    public void setInputStream(InputStream is) {
        source = is;
        contentStream = null;
        contentDone = false;
        digests.clear();
    }

    /** The content; reading it computes the digests of all digest algorithms. */
    public InputStream getInputStream() {
        if (contentStream == null) contentStream = new ContentStream();
        return contentStream;
    }

    public void addCertificates(X509Certificate[] certs) {
        ensureTrailer();
        for (X509Certificate c : certs) {
            try {
                certificateObjects.add(BCUtil.obj(c.getEncoded()));
                certificates.add(c);
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    protected void clearCertificates() {
        ensureTrailer();
        certificateObjects.clear();
        certificates.clear();
    }

    public X509Certificate[] getX509Certificates() {
        ensureTrailer();
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }

    public X509Certificate getCertificate(CertificateIdentifier id) throws CertificateNotFoundException {
        ensureTrailer();
        for (X509Certificate c : certificates) {
            if (id.identifiesCert(c)) return c;
        }
        throw new CertificateNotFoundException("Certificate not found: " + id);
    }

    public void addSignerInfo(SignerInfo signerInfo) {
        ensureTrailer();
        signerInfos.add(signerInfo);
        addDigestAlgorithms(new AlgorithmID[] {signerInfo.getDigestAlgorithm()});
    }

    public SignerInfo[] getSignerInfos() {
        ensureTrailer();
        return signerInfos.toArray(new SignerInfo[signerInfos.size()]);
    }

    public byte[] getSignedDigest(int index) {
        return getSignerInfos()[index].getSignedDigest();
    }

    /** Verifies signer index against the content digest; throws InvalidContentHashException/InvalidSignatureValueException. */
    public void verify(PublicKey publicKey, int index) throws CMSException, SignatureException {
        SignerInfo si = getSignerInfos()[index];
        if (!si.verifyDigest(publicKey, contentDigest(si.getDigestAlgorithm()))) {
            throw new InvalidSignatureValueException("Signature verification error: wrong signature value!", si.getSignerIdentifier());
        }
    }

    /** The digest of the content for the algorithm; reads the content if that has not happened yet. */
    byte[] contentDigest(AlgorithmID alg) throws CMSException {
        if (contentStream == null) addDigestAlgorithms(new AlgorithmID[] {alg});
        try {
            if (!contentDone) copy(getInputStream(), null);
        } catch (IOException e) {
            throw new CMSException("Error reading the content: " + e.getMessage());
        }
        byte[] d = digests.get(BCUtil.oid(alg));
        if (d == null) throw new CMSException("Content not digested with " + BCUtil.digestName(alg));
        return d;
    }

    void writeTo(OutputStream out) throws CMSException, IOException {
        BERSequenceGenerator ci = new BERSequenceGenerator(out);
        ci.addObject(CMSObjectIdentifiers.signedData);
        BERSequenceGenerator sd = new BERSequenceGenerator(ci.getRawOutputStream(), 0, true);
        if (parser == null && !CMSObjectIdentifiers.data.equals(contentType)) version = 3;
        sd.addObject(new DERInteger(version));
        ASN1EncodableVector algs = new ASN1EncodableVector();
        for (AlgorithmID a : digestAlgorithms.values()) algs.add(BCUtil.bc(a));
        sd.addObject(new DERSet(algs));
        BERSequenceGenerator eci = new BERSequenceGenerator(sd.getRawOutputStream());
        eci.addObject(contentType);
        if (mode == IMPLICIT) {
            BEROctetStringGenerator octets = new BEROctetStringGenerator(eci.getRawOutputStream(), 0, true);
            OutputStream os = octets.getOctetOutputStream(new byte[blockSize]);
            copy(getInputStream(), os);
            os.close();
        } else if (!contentDone && source != null) {
            copy(getInputStream(), null);
        }
        eci.close();
        ensureTrailer();
        if (listener != null) listener.beforeComputeSignature(this);
        for (SignerInfo si : signerInfos) {
            if (si.needsSignature()) si.sign(contentDigest(si.getDigestAlgorithm()), contentType);
        }
        if (listener != null) listener.afterComputeSignature(this);
        OutputStream raw = sd.getRawOutputStream();
        if (!certificateObjects.isEmpty()) raw.write(BCUtil.der(new DERTaggedObject(false, 0, unsorted(certificateObjects))));
        if (!crls.isEmpty()) raw.write(BCUtil.der(new DERTaggedObject(false, 1, unsorted(crls))));
        List<DEREncodable> sis = new ArrayList<DEREncodable>();
        for (SignerInfo si : signerInfos) sis.add(si.toBC());
        raw.write(BCUtil.der(unsorted(sis)));
        sd.close();
        ci.close();
    }

    private static BERSet unsorted(List<DEREncodable> items) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (DEREncodable e : items) v.add(e);
        return new BERSet(v);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            if (out != null && n > 0) out.write(buf, 0, n);
        }
    }

    /** The content as read by callers and by encoding: digests it and copies it to the listener's output stream. */
    private class ContentStream extends InputStream {
        private final Map<String, MessageDigest> mds = new HashMap<String, MessageDigest>();

        ContentStream() {
            for (AlgorithmID a : digestAlgorithms.values()) {
                try {
                    mds.put(BCUtil.oid(a), BCUtil.digest(a));
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalArgumentException("Unsupported digest algorithm " + BCUtil.oid(a), e);
                }
            }
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            return n <= 0 ? -1 : b[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (contentDone) return -1;
            int n = source == null ? -1 : source.read(b, off, len);
            if (n > 0) {
                for (MessageDigest md : mds.values()) md.update(b, off, n);
                OutputStream los = listener == null ? null : listener.getOutputStream();
                if (los != null) los.write(b, off, n);
            } else if (n < 0) {
                contentDone = true;
                for (Map.Entry<String, MessageDigest> e : mds.entrySet()) digests.put(e.getKey(), e.getValue().digest());
                if (parser != null) parseTrailer();
            }
            return n;
        }
    }
}
