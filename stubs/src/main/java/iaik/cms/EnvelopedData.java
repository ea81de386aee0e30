/* Stand-in for IAIK's iaik.cms.EnvelopedData (not served by any registry): a CMS EnvelopedData parsed with BouncyCastle
   1.46's ASN.1 stream parser (asn1.cms.EnvelopedDataParser); the encrypted content stays a stream. Key-transport and
   KEK recipients are kept. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.cms.EnvelopedDataParser;

/**
 * Parses a ContentInfo from the stream, rejects any content type other than EnvelopedData, and
 * keeps its originator info, recipients and encrypted content. Recipients that are neither
 * key-transport nor KEK are skipped. Each kept recipient receives the content key algorithm name,
 * or the algorithm OID when CipherAlgs does not know it. Runtime failures during parsing become
 * CMSParsingException.
 */
public class EnvelopedData extends EnvelopedDataStream {
    public EnvelopedData(InputStream is) throws CMSParsingException, IOException {
        try {
            DEREncodable o = new ASN1StreamParser(is).readObject();
            if (!(o instanceof ASN1SequenceParser)) throw new CMSParsingException("Not a CMS ContentInfo");
            ContentInfoParser ci = new ContentInfoParser((ASN1SequenceParser) o);
            if (!CMSObjectIdentifiers.envelopedData.equals(ci.getContentType())) {
                throw new CMSParsingException("Content type is not EnvelopedData: " + ci.getContentType());
            }
            EnvelopedDataParser ed = new EnvelopedDataParser((ASN1SequenceParser) ci.getContent(DERTags.SEQUENCE));
            org.bouncycastle.asn1.cms.OriginatorInfo oi = ed.getOriginatorInfo();
            if (oi != null) originatorInfo = new OriginatorInfo(oi);
            List<RecipientInfo> list = new ArrayList<RecipientInfo>();
            ASN1SetParser ris = ed.getRecipientInfos();
            for (DEREncodable r = ris.readObject(); r != null; r = ris.readObject()) {
                DEREncodable info = org.bouncycastle.asn1.cms.RecipientInfo.getInstance(r.getDERObject()).getInfo();
                if (info instanceof org.bouncycastle.asn1.cms.KeyTransRecipientInfo) {
                    list.add(new KeyTransRecipientInfo((org.bouncycastle.asn1.cms.KeyTransRecipientInfo) info));
                } else if (info instanceof org.bouncycastle.asn1.cms.KEKRecipientInfo) {
                    list.add(new KEKRecipientInfo((org.bouncycastle.asn1.cms.KEKRecipientInfo) info));
                }
            }
            EncryptedContentInfoParser eci = ed.getEncryptedContentInfo();
            AlgorithmID alg = BCUtil.alg(eci.getContentEncryptionAlgorithm());
            ASN1OctetStringParser content;
            try {
                content = (ASN1OctetStringParser) eci.getEncryptedContent(DERTags.OCTET_STRING);
            } catch (NullPointerException absent) { // BC 1.46 fails this way when encryptedContent is absent
                content = null;
            }
            encryptedContentInfo = new EncryptedContentInfoStream(alg, content == null ? null : content.getOctetStream());
            String keyAlg;
            try {
                keyAlg = CipherAlgs.keyAlgorithm(alg);
            } catch (java.security.NoSuchAlgorithmException e) {
                keyAlg = BCUtil.oid(alg);
            }
            for (RecipientInfo ri : list) ri.contentKeyAlgorithm = keyAlg;
            recipientInfos = list.toArray(new RecipientInfo[list.size()]);
        } catch (java.security.cert.CertificateException e) {
            throw new CMSParsingException("Invalid originator certificate: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new CMSParsingException("Invalid EnvelopedData: " + e);
        }
    }
}
