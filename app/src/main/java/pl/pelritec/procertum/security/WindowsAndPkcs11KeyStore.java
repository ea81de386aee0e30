/*
 * Wraps a WindowsAndPkcs11KeyStoreSpi in a KeyStore with no provider or type. The public
 * constructors pass the two enable flags and the PKCS#11 driver names straight to the SPI; the
 * varargs-only constructor passes just the driver names.
 */
package pl.pelritec.procertum.security;

import java.security.KeyStore;
import java.security.Provider;

public class WindowsAndPkcs11KeyStore extends KeyStore
{

    protected WindowsAndPkcs11KeyStore(WindowsAndPkcs11KeyStoreSpi keyStoreSpi, Provider provider, String type)
    {
        super(keyStoreSpi, provider, type);
    }

    public WindowsAndPkcs11KeyStore(String... pkcs11Drivers)
    {
        super(new WindowsAndPkcs11KeyStoreSpi(pkcs11Drivers), null, null);
    }

    public WindowsAndPkcs11KeyStore(boolean pkcs11Enabled, boolean capiEnabled, String... pkcs11Drivers)
    {
        super(new WindowsAndPkcs11KeyStoreSpi(pkcs11Enabled, capiEnabled, pkcs11Drivers), null, null);
    }
}
