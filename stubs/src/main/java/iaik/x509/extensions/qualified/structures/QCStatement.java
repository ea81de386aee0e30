/* Stand-in for IAIK's iaik.x509.extensions.qualified.structures.QCStatement (not served by any
   registry): statementId plus optional statementInfo (RFC 3739), split with BouncyCastle 1.46; the ETSI
   and RFC 3739 statements get their typed info classes. */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;
import iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class QCStatement {

    private final ObjectID statementID;
    private final QCStatementInfo statementInfo;

    public QCStatement(ASN1Object obj) throws CodingException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(BC.toBC(obj));
            statementID = new ObjectID(DERObjectIdentifier.getInstance(seq.getObjectAt(0)).getId());
            if (seq.size() > 1) {
                statementInfo = newInfo(statementID);
                statementInfo.decode(BC.fromBC(seq.getObjectAt(1)));
            } else {
                statementInfo = null;
            }
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException("Invalid QCStatement: " + e);
        }
    }

    private static QCStatementInfo newInfo(final ObjectID id) {
        if (id.equals(QcEuLimitValue.statementID)) {
            return new QcEuLimitValue();
        } else if (id.equals(QcEuRetentionPeriod.statementID)) {
            return new QcEuRetentionPeriod();
        } else if (id.equals(QcEuCompliance.statementID)) {
            return new QcEuCompliance();
        } else if (id.equals(QCSyntaxV1.statementID)) {
            return new QCSyntaxV1();
        } else if (id.equals(QCSyntaxV2.statementID)) {
            return new QCSyntaxV2();
        }
        return new QCStatementInfo() {
            @Override
            public ObjectID getStatementID() {
                return id;
            }
        };
    }

    public ObjectID getStatementID() {
        return statementID;
    }

    /** The statementInfo, null when the statement has none. */
    public QCStatementInfo getStatementInfo() {
        return statementInfo;
    }

    @Override
    public String toString() {
        return statementID.getNameAndID() + (statementInfo == null ? "" : ": " + statementInfo);
    }
}
