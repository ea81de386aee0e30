/* Stand-in for IAIK's iaik.x509.extensions.qualified.structures.QCStatementInfo (not served by any
   registry): the statementInfo of a QCStatement; by default it keeps the value as decoded. */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public abstract class QCStatementInfo {

    protected ASN1Object value;

    public abstract ObjectID getStatementID();

    public void decode(ASN1Object obj) throws CodingException {
        value = obj;
    }

    public ASN1Object toASN1Object() throws CodingException {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
