/* Stand-in for IAIK's iaik.x509.extensions.qualified.QCStatements (not served by any registry): the
   qualified-certificate statements extension (RFC 3739), SEQUENCE OF QCStatement. */
package iaik.x509.extensions.qualified;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.qualified.structures.QCStatement;

import org.bouncycastle.asn1.ASN1Sequence;

public class QCStatements extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3", "QCStatements");

    private ASN1Object value;
    private QCStatement[] statements;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(BC.toBC(obj));
            QCStatement[] result = new QCStatement[seq.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new QCStatement(BC.fromBC(seq.getObjectAt(i)));
            }
            statements = result;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid QCStatements: " + e.getMessage());
        }
        value = obj;
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }

    public QCStatement[] getQCStatements() {
        return statements.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (QCStatement s : statements) {
            sb.append(sb.length() == 0 ? "" : "\n").append(s);
        }
        return sb.toString();
    }
}
