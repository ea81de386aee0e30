/* Stand-in for IAIK's iaik.x509.extensions.qualified.QCStatements (not served by any registry): the
   qualified-certificate statements extension (RFC 3739), SEQUENCE OF QCStatement. */
package iaik.x509.extensions.qualified;

import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.SequenceOfExtension;
import iaik.x509.extensions.qualified.structures.QCStatement;

import org.bouncycastle.asn1.DEREncodable;

public class QCStatements extends SequenceOfExtension<QCStatement> {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3", "QCStatements");

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    protected QCStatement decode(DEREncodable element) throws Exception {
        return new QCStatement(BC.fromBC(element));
    }

    public QCStatement[] getQCStatements() {
        return elements.toArray(new QCStatement[0]);
    }
}
