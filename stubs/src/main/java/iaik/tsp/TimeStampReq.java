/* Stand-in for IAIK's iaik.tsp.TimeStampReq (not served by any registry): an RFC 3161 time-stamp request
   (BouncyCastle 1.46 asn1.tsp.TimeStampReq). */
package iaik.tsp;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class TimeStampReq {
    private MessageImprint messageImprint;
    private ObjectID policy;
    private BigInteger nonce;
    private boolean certReq;

    public TimeStampReq() {
    }

    public TimeStampReq(byte[] encoded) throws CodingException {
        try {
            org.bouncycastle.asn1.tsp.TimeStampReq r = org.bouncycastle.asn1.tsp.TimeStampReq.getInstance(
                    new ASN1InputStream(encoded).readObject());
            messageImprint = new MessageImprint(r.getMessageImprint());
            policy = r.getReqPolicy() == null ? null : new ObjectID(r.getReqPolicy().getId());
            nonce = r.getNonce() == null ? null : r.getNonce().getValue();
            certReq = r.getCertReq() != null && r.getCertReq().isTrue();
        } catch (IOException e) {
            throw new CodingException("Invalid TimeStampReq: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new CodingException("Invalid TimeStampReq: " + e.getMessage());
        }
    }

    public void setMessageImprint(MessageImprint messageImprint) {
        this.messageImprint = messageImprint;
    }

    public void setTSAPolicyID(ObjectID policy) {
        this.policy = policy;
    }

    public void setNonce(BigInteger nonce) {
        this.nonce = nonce;
    }

    public BigInteger getNonce() {
        return nonce;
    }

    public void setCertReq(boolean certReq) {
        this.certReq = certReq;
    }

    public byte[] getEncoded() {
        try {
            return new org.bouncycastle.asn1.tsp.TimeStampReq(messageImprint.toBC(),
                    policy == null ? null : new DERObjectIdentifier(policy.getID()),
                    nonce == null ? null : new DERInteger(nonce), certReq ? new DERBoolean(true) : null, null).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
