/*
 * Wraps a JDBCKeyStoreSpi in a KeyStore with no provider or type. The Properties constructor
 * configures the database up front; otherwise load must supply the properties as a stream.
 */
package pl.pelritec.procertum.security;

import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.util.Properties;

public class JDBCKeyStore extends KeyStore
{

    protected JDBCKeyStore(KeyStoreSpi keyStoreSpi, Provider provider, String type)
    {
        super(keyStoreSpi, provider, type);
    }

    public JDBCKeyStore()
    {
        super(new JDBCKeyStoreSpi(), null, null);
    }

    public JDBCKeyStore(Properties props)
    {
        super(new JDBCKeyStoreSpi(props), null, null);
    }
}
