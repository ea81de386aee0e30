/*
 * Installs private keys with their certificates into a Windows keystore whose type name is
 * "Windows-" followed by the store argument. The PKCS12 and JKS loaders open the source keystore,
 * walk every alias, skip any whose getKey result is null, and pass each key with its certificate
 * to addKeyAndCertificate, which does the only write.
 */
package pl.pelritec.procertum.util.windows;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class WindowsKeyStoreUtils {

	/**
	 * Entries are keyed by the string form of the certificate subject, so KeyStore.setKeyEntry
	 * replaces an existing entry with the same subject, and the chain holds just this one
	 * certificate.
	 */
	public static void addKeyAndCertificate(PrivateKey privateKey, X509Certificate cert, String store) 
		throws  KeyStoreException, NoSuchAlgorithmException,
				CertificateException, IOException {
		KeyStore ks;
		ks = KeyStore.getInstance("Windows-" + store);
		// A KeyStore must be loaded before an entry can be set; null arguments start it without
		// reading any stream.
		ks.load(null, null);
		String alias = cert.getSubjectX500Principal().toString();
		ks.setKeyEntry(
				alias, 
				privateKey,
				/*
				 * klucz zapisywany bez hasła
				 */
				null,
				new X509Certificate [] { cert } );
	}
	
	public static void addKeyAndCertificateFromPKCS12(InputStream pkcs12, char [] password, String store) 
		throws	KeyStoreException, NoSuchAlgorithmException,
				CertificateException, IOException, UnrecoverableKeyException {
		
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(pkcs12, password);
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias, password);
			if (privateKey == null)
				continue;
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			addKeyAndCertificate(privateKey, cert, store);
		}
	} 
	
	public static void addKeyAndCertificateFromJKS(InputStream jks, char [] password, String store) 
	throws	KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, UnrecoverableKeyException {
	
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(jks, password);
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
		String alias = aliases.nextElement();
		// The store password also serves as each key's password; a null one becomes an empty array
		// before key recovery.
		char [] keyPassword = password;
		if (keyPassword == null)
			keyPassword = "".toCharArray();
		
		PrivateKey privateKey = (PrivateKey) ks.getKey(alias, keyPassword);
		if (privateKey == null)
			continue;
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		addKeyAndCertificate(privateKey, cert, store);
		}
	} 
	
}
