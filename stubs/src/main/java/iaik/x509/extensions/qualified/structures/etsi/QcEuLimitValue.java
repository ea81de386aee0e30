/* Stand-in for IAIK's iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue (not served by any
   registry): the ETSI transaction limit, MonetaryValue ::= SEQUENCE { currency, amount, exponent },
   read and written with BouncyCastle 1.46. */
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.bouncycastle.asn1.x509.qualified.MonetaryValue;

public class QcEuLimitValue extends QCStatementInfo {

    public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.2", "QcLimitValue");

    private MonetaryValue monetaryValue;

    @Override
    public ObjectID getStatementID() {
        return statementID;
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            monetaryValue = MonetaryValue.getInstance(BC.toBC(obj));
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid MonetaryValue: " + e.getMessage());
        }
        value = obj;
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(monetaryValue);
    }

    /** The alphabetic ISO 4217 code, or the numeric one as text. */
    public String getCurrency() {
        return monetaryValue.getCurrency().isAlphabetic() ? monetaryValue.getCurrency().getAlphabetic()
                : String.valueOf(monetaryValue.getCurrency().getNumeric());
    }

    /** amount * 10^exponent. */
    public BigDecimal getValue() {
        BigInteger amount = monetaryValue.getAmount();
        int exponent = monetaryValue.getExponent().intValue();
        return exponent >= 0 ? new BigDecimal(amount.multiply(BigInteger.TEN.pow(exponent)))
                : new BigDecimal(amount, -exponent);
    }

    @Override
    public String toString() {
        return getValue() + " " + getCurrency();
    }
}
