/* Stand-in for IAIK's iaik.x509.extensions.qualified.structures.QCSyntaxV2 (not served by any
   registry): the RFC 3739 qualified-certificate statement; its SemanticsInformation is kept as decoded. */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ObjectID;

public class QCSyntaxV2 extends QCStatementInfo {

    public static final ObjectID statementID = new ObjectID("1.3.6.1.5.5.7.11.2", "id-qcs-pkixQCSyntax-v2");

    @Override
    public ObjectID getStatementID() {
        return statementID;
    }
}
