package pl.pelritec.procertum.security;

import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;

/**
 * KeyStore do obslugi katalogow z plikami na dysku zawierajacymi certyfikaty.
 */
public class DirectoryKeyStore extends KeyStore
{

    protected DirectoryKeyStore(KeyStoreSpi keyStoreSpi, Provider provider, String type)
    {
        super(keyStoreSpi, provider, type);
    }

    /**
     * Wraps a new DirectoryKeyStoreSpi with no provider and no type. load must still be called.
     */
    public DirectoryKeyStore()
    {
        super(new DirectoryKeyStoreSpi(), null, null);
    }
}
