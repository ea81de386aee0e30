package pl.pelritec.procertum.provider;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

/**
 * <p>Tytuł: Security Provider PKCS#11</p>
 * <p>Opis: Security Provider operacji CMS dla karty obsługiwanej przez podany provider PKCS#11.
 * Klucze z karty trafiają do providera swojego tokenu, pozostałe obsługuje UniSecurityProvider.</p>
 */
public class PKCS11SecurityProvider extends UniSecurityProvider {

    /** Provider PKCS#11 karty, dla której utworzono ten Security Provider */
    private final IAIKPkcs11 pkcs11Provider;

    public PKCS11SecurityProvider(IAIKPkcs11 pkcs11Provider) {
        super();
        this.pkcs11Provider = pkcs11Provider;
    }
}
