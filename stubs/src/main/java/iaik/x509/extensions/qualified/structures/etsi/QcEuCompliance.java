/* Stand-in for IAIK's iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance (not served by any
   registry): the ETSI statement that the certificate is qualified; it carries no info. */
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

public class QcEuCompliance extends QCStatementInfo {

    public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.1", "QcCompliance");

    @Override
    public ObjectID getStatementID() {
        return statementID;
    }
}
