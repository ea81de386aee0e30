/* Stand-in for IAIK's iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod (not served by
   any registry): the ETSI retention period statement (an INTEGER of years, kept as decoded). */
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

public class QcEuRetentionPeriod extends QCStatementInfo {

    public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.3", "QcRetentionPeriod");

    @Override
    public ObjectID getStatementID() {
        return statementID;
    }
}
