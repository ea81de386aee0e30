/* Stand-in for IAIK's iaik.asn1.UTCTime (not served by any registry): ASN.1 UTCTime; encoded by BouncyCastle's DERUTCTime. */
package iaik.asn1;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.DERUTCTime;

public class UTCTime extends ASN1Object {
    public static final ASN TYPE = new ASN(23, "UTCTime");
    private final String value;

    public UTCTime(Date date) {
        this(BC.rawTime(new DERUTCTime(date)));
    }

    public UTCTime(String value) {
        super(TYPE);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public Date getDate() {
        try {
            return new DERUTCTime(value).getAdjustedDate();
        } catch (ParseException e) {
            throw new IllegalStateException("Invalid UTCTime " + value, e);
        }
    }

    public String toString() {
        return value;
    }
}
