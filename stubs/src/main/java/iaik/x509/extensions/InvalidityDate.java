/* Stand-in for IAIK's iaik.x509.extensions.InvalidityDate (not served by any registry): the CRL entry
   invalidity GeneralizedTime, read with BouncyCastle 1.46. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;

public class InvalidityDate extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.24", "InvalidityDate");

    private Date date;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        try {
            date = DERGeneralizedTime.getInstance(BC.toBC(obj)).getDate();
        } catch (ParseException e) {
            // A malformed time surfaces as IllegalArgumentException here, not as the
            // X509ExtensionException that IAIK's init declares.
            throw new IllegalArgumentException("Invalid invalidityDate: " + e.getMessage(), e);
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(new DERGeneralizedTime(date));
    }

    @Override
    public String toString() {
        return String.valueOf(date);
    }
}
