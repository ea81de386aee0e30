/* Stand-in for IAIK's iaik.x509.extensions.qualified.structures.QCSyntaxV1 (not served by any
   registry): the RFC 3039 qualified-certificate statement; its SemanticsInformation is kept as decoded. */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ObjectID;

public class QCSyntaxV1 extends QCStatementInfo {

    public static final ObjectID statementID = new ObjectID("1.3.6.1.5.5.7.11.1", "id-qcs-pkixQCSyntax-v1");

    @Override
    public ObjectID getStatementID() {
        return statementID;
    }
}
