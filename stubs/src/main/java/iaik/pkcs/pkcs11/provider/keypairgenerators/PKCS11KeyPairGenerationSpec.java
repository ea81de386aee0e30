/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec (not served by
   any registry): key templates and session choices for generating a key pair on a token. */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import java.security.spec.AlgorithmParameterSpec;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class PKCS11KeyPairGenerationSpec implements AlgorithmParameterSpec {

    private final TokenManager tokenManager;
    private final PublicKey publicKeyTemplate;
    private final PrivateKey privateKeyTemplate;
    private final boolean readWriteSession;
    private final boolean userSession;

    public PKCS11KeyPairGenerationSpec(TokenManager tokenManager, PublicKey publicKeyTemplate, PrivateKey privateKeyTemplate,
            boolean readWriteSession, boolean userSession) {
        this.tokenManager = tokenManager;
        this.publicKeyTemplate = publicKeyTemplate;
        this.privateKeyTemplate = privateKeyTemplate;
        this.readWriteSession = readWriteSession;
        this.userSession = userSession;
    }
}
