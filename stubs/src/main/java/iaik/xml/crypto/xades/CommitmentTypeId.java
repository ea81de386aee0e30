/* Stand-in for IAIK's iaik.xml.crypto.xades.CommitmentTypeId (not served by any registry): xades:CommitmentTypeId. */
package iaik.xml.crypto.xades;

public class CommitmentTypeId {

    private final ObjectIdentifier objectIdentifier;

    public CommitmentTypeId(ObjectIdentifier objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
    }

    public Identifier getIdentifer() {
        return objectIdentifier.getIdentifer();
    }

    public ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }
}
