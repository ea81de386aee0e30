/*
 * Opens key stores on PKCS#11 tokens through the IAIK PKCS#11 provider, given the path of a native
 * module library. getKeyStores lists slots with getSlots and then calls getKeyStoreBySlotID for
 * each slot; getKeyStore does the same work without naming a slot. Each key store call builds a
 * new IAIKPkcs11 provider, asks for it to be inserted at position 2 of the JCA provider list, and
 * loads its token key store with the password. It then installs a PKCS11SecurityProvider wrapping
 * that provider as the IAIK CMS security provider, so the key store opened last decides the CMS
 * provider for the whole process.
 */
package pl.pelritec.procertum.util.pkcs11;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.provider.PKCS11SecurityProvider;

public class PKCS11KeyStoreUtil {
  
  private static final Logger log = LoggerFactory.getLogger(PKCS11KeyStoreUtil.class);  
  
  
  /**
   * Passing true to getSlotList asks only for slots that have a token present. A TokenException is
   * logged and gives null, not an empty array.
   */
  public static Slot[] getSlots(String pLib) {
      
      Properties properties = new Properties();
      properties.setProperty("PKCS11_NATIVE_MODULE", pLib);
      Module module = IAIKPkcs11.getModule(properties);
      Slot[] slots = null;
      try {
          slots = module.getSlotList(true);
      } catch (TokenException e) {
          log.error("", e);
      }
      return slots;
  }

  /**
   * Each slot that fails is logged and skipped, so the list can be shorter than the slot count. A
   * null pin makes pin.toCharArray throw inside the try, so every slot is skipped and the result
   * is empty.
   */
  public static Collection<KeyStore> getKeyStores(String driver, String pin) {
      
      Slot[] slots = getSlots(driver);
      List<KeyStore> keystores= new ArrayList<KeyStore>();
      // getSlots returns null when the slot list could not be read
      if (slots == null) {
          return keystores;
      }
      for (int slot = 0; slot < slots.length; slot++) {
          try {
              // The long slot ID is narrowed to int before it is put into the provider properties.
              KeyStore cardKeyStore = getKeyStoreBySlotID((int)slots[slot].getSlotID(), pin.toCharArray(), driver);
              keystores.add(cardKeyStore);
          } catch (Exception e) {
              log.error("", e);
          } 
      }
      return keystores;
  }
  
  /**
   * No SLOT_ID is set, so slot choice is left to the provider. Unlike getKeyStoreBySlotID, this
   * method uses MULTI_THREAD_INIT false and attaches a DefaultLoginManager built from empty
   * properties.
   */
  public static KeyStore getKeyStore(char[] password, String driver) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
      
      Properties properties = new Properties();
      
      properties.setProperty("PKCS11_NATIVE_MODULE", driver);
      properties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
      properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
      properties.setProperty("SESSION_POOL_MAX_SIZE", "100");
      properties.setProperty("MULTI_THREAD_INIT", "false");

      IAIKPkcs11 provider = new IAIKPkcs11(properties);
      Security.insertProviderAt(provider, 2);
      Properties loginProperties = new Properties();
      DefaultLoginManager loginManager = new DefaultLoginManager(loginProperties);
      provider.setLoginManager(loginManager);

      KeyStore keyStore = ((IAIKPkcs11)provider).getTokenManager().getKeyStore();
      // No input stream is passed; the password is handed to the token key store as its PIN.
      keyStore.load(null, password);
      PKCS11SecurityProvider pkcs11CmsSecurityProvider = new PKCS11SecurityProvider(provider);
      // This replaces the CMS security provider used process-wide, and each later key store call
      // replaces it again.
      SecurityProvider.setSecurityProvider(pkcs11CmsSecurityProvider);

      return keyStore;
  }
  
  
  /**
   * Differs from getKeyStore only in pinning SLOT_ID, using MULTI_THREAD_INIT true, and setting no
   * login manager.
   */
  public static KeyStore getKeyStoreBySlotID(int slotID, char[] password, String driver) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
      
      Properties properties = new Properties();
      
      properties.setProperty("PKCS11_NATIVE_MODULE", driver);
      properties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
      properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
      properties.setProperty("SESSION_POOL_MAX_SIZE", "100");
      properties.setProperty("SLOT_ID", String.valueOf(slotID));
      properties.setProperty("MULTI_THREAD_INIT", "true");

      IAIKPkcs11 provider = new IAIKPkcs11(properties);
      Security.insertProviderAt(provider, 2);

      KeyStore keyStore = ((IAIKPkcs11)provider).getTokenManager().getKeyStore();
      keyStore.load(null, password);

      PKCS11SecurityProvider pkcs11CmsSecurityProvider = new PKCS11SecurityProvider(provider);
      SecurityProvider.setSecurityProvider(pkcs11CmsSecurityProvider);

      return keyStore;
  }
}
