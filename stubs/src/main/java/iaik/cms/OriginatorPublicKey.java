/* Stand-in for IAIK's iaik.cms.OriginatorPublicKey (not served by any registry): an originator's public key, the key
   identifier of key-agreement recipients. */
package iaik.cms;

import java.security.PublicKey;

public class OriginatorPublicKey implements KeyIdentifier {
    private final PublicKey publicKey;

    public OriginatorPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
