/* Stand-in for IAIK's iaik.cms.EnvelopedDataStream (not served by any registry): CMS EnvelopedData; a new one encrypts its
   content with a fresh key as it is read and is written as BER with BouncyCastle 1.46's generators, the content key
   wrapped for each recipient through the installed SecurityProvider. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class EnvelopedDataStream {
    protected RecipientInfo[] recipientInfos = new RecipientInfo[0];
    protected OriginatorInfo originatorInfo;
    protected EncryptedContentInfoStream encryptedContentInfo;
    private SecretKey contentKey;

    protected EnvelopedDataStream() {
    }

    /** A new EnvelopedData: the content is encrypted with a fresh key of the content-encryption algorithm. */
    public EnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
        try {
            KeyGenerator kg = KeyGenerator.getInstance(CipherAlgs.keyAlgorithm(contentEncryptionAlgorithm));
            kg.init(CipherAlgs.keyBits(contentEncryptionAlgorithm));
            contentKey = kg.generateKey();
            Cipher c = Cipher.getInstance(CipherAlgs.transformation(contentEncryptionAlgorithm));
            c.init(Cipher.ENCRYPT_MODE, contentKey, new SecureRandom());
            AlgorithmID alg = BCUtil.alg(new AlgorithmIdentifier(new DERObjectIdentifier(BCUtil.oid(contentEncryptionAlgorithm)),
                    new DEROctetString(c.getIV())));
            encryptedContentInfo = new EncryptedContentInfoStream(alg, new CipherInputStream(content, c));
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException("Cannot set up " + BCUtil.oid(contentEncryptionAlgorithm) + ": " + e.getMessage(), e);
        }
    }

    public EncryptedContentInfoStream getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos.clone();
    }

    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        this.recipientInfos = recipientInfos.clone();
    }

    public RecipientInfo getRecipientInfo(X509Certificate cert) {
        for (RecipientInfo ri : recipientInfos) {
            if (ri.isRecipientInfoFor(cert) != null) return ri;
        }
        return null;
    }

    public OriginatorInfo getOriginatorInfo() {
        return originatorInfo;
    }

    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        this.originatorInfo = originatorInfo;
    }

    /** Unwraps the content key of the certificate's recipient; the content is then read decrypted. */
    public void setupCipher(Key privateKey, X509Certificate cert) throws CMSException, InvalidKeyException {
        RecipientInfo ri = getRecipientInfo(cert);
        if (ri == null) throw new CMSException("No recipient for certificate " + cert.getSubjectX500Principal());
        encryptedContentInfo.setupCipher(ri.decryptKey(privateKey));
    }

    void writeTo(OutputStream out) throws CMSException, IOException {
        BERSequenceGenerator ci = new BERSequenceGenerator(out);
        ci.addObject(CMSObjectIdentifiers.envelopedData);
        BERSequenceGenerator ed = new BERSequenceGenerator(ci.getRawOutputStream(), 0, true);
        ed.addObject(new DERInteger(originatorInfo != null ? 2 : 0));
        if (originatorInfo != null) {
            try {
                ed.addObject(new DERTaggedObject(false, 0, originatorInfo.toBC()));
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new CMSException("Cannot encode originator certificates: " + e.getMessage());
            }
        }
        ASN1EncodableVector ris = new ASN1EncodableVector();
        for (RecipientInfo ri : recipientInfos) ris.add(ri.toBC(contentKey));
        ed.addObject(new DERSet(ris));
        BERSequenceGenerator eci = new BERSequenceGenerator(ed.getRawOutputStream());
        eci.addObject(CMSObjectIdentifiers.data);
        eci.addObject(BCUtil.bc(encryptedContentInfo.getContentEncryptionAlgorithm()));
        InputStream in = encryptedContentInfo.getInputStream();
        if (in != null) {
            BEROctetStringGenerator octets = new BEROctetStringGenerator(eci.getRawOutputStream(), 0, false);
            OutputStream os = octets.getOctetOutputStream(new byte[2048]);
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) os.write(buf, 0, n);
            os.close();
        }
        eci.close();
        ed.close();
        ci.close();
    }
}
