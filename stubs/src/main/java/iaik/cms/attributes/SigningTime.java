/* Stand-in for IAIK's iaik.cms.attributes.SigningTime (not served by any registry): the signingTime attribute value,
   a CMS Time encoded by BouncyCastle 1.46 (UTCTime up to 2049, else GeneralizedTime). */
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.BCUtil;

import java.util.Date;

import org.bouncycastle.asn1.cms.Time;

public class SigningTime extends AttributeValue {
    private Date time;

    /** The current time, to the second. */
    public SigningTime() {
        time = new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    public SigningTime(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public Date get() {
        return time;
    }

    public ObjectID getAttributeType() {
        return ObjectID.signingTime;
    }

    public ASN1Object toASN1Object() throws CodingException {
        return BCUtil.fromBC(new Time(time).getDERObject());
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            time = Time.getInstance(BCUtil.toBC(obj)).getDate();
        } catch (RuntimeException e) {
            throw new CodingException("Invalid signingTime: " + e.getMessage());
        }
    }

    public String toString() {
        return String.valueOf(time);
    }
}
