/* Stand-in for IAIK's iaik.asn1.INTEGER (not served by any registry): ASN.1 INTEGER; encoded by BouncyCastle's DERInteger. */
package iaik.asn1;

import java.math.BigInteger;

public class INTEGER extends ASN1Object {
    public static final ASN TYPE = new ASN(2, "INTEGER");
    private final BigInteger value;

    public INTEGER(int value) {
        this(BigInteger.valueOf(value));
    }

    public INTEGER(long value) {
        this(BigInteger.valueOf(value));
    }

    public INTEGER(BigInteger value) {
        super(TYPE);
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }
}
