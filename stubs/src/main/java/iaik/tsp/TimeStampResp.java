/* Stand-in for IAIK's iaik.tsp.TimeStampResp (not served by any registry): an RFC 3161 time-stamp response
   (BouncyCastle 1.46 asn1.tsp.TimeStampResp). */
package iaik.tsp;

import iaik.asn1.CodingException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;

public class TimeStampResp {
    private final byte[] encoded;
    private final PKIStatusInfo statusInfo;
    private final TimeStampToken token;

    public TimeStampResp(byte[] encoded) throws CodingException {
        this.encoded = encoded;
        try {
            org.bouncycastle.asn1.tsp.TimeStampResp r = org.bouncycastle.asn1.tsp.TimeStampResp.getInstance(
                    new ASN1InputStream(encoded).readObject());
            statusInfo = new PKIStatusInfo(r.getStatus());
            token = r.getTimeStampToken() == null ? null : new TimeStampToken(r.getTimeStampToken().getEncoded("DER"));
        } catch (IOException e) {
            throw new CodingException("Invalid TimeStampResp: " + e.getMessage());
        } catch (iaik.cms.CMSParsingException e) {
            throw new CodingException("Invalid TimeStampToken in TimeStampResp: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new CodingException("Invalid TimeStampResp: " + e);
        }
    }

    public PKIStatusInfo getPKIStatusInfo() {
        return statusInfo;
    }

    public TimeStampToken getTimeStampToken() {
        return token;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
