/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.KeyPair (not served by any registry): the two key objects
   a key pair generation made on the token. */
package iaik.pkcs.pkcs11.objects;

public class KeyPair {

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
