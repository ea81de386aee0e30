/* Stand-in for IAIK's iaik.asn1.GeneralizedTime (not served by any registry): ASN.1 GeneralizedTime; encoded by BouncyCastle's DERGeneralizedTime. */
package iaik.asn1;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;

public class GeneralizedTime extends ASN1Object {
    public static final ASN TYPE = new ASN(24, "GeneralizedTime");
    private final String value;

    /**
     * BouncyCastle 1.46 formats the Date in UTC to whole seconds ending in Z, dropping
     * milliseconds.
     */
    public GeneralizedTime(Date date) {
        this(BC.rawTime(new DERGeneralizedTime(date)));
    }

    public GeneralizedTime(String value) {
        super(TYPE);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public Date getDate() {
        try {
            return new DERGeneralizedTime(value).getDate();
        } catch (ParseException e) {
            throw new IllegalStateException("Invalid GeneralizedTime " + value, e);
        }
    }

    public String toString() {
        return value;
    }
}
