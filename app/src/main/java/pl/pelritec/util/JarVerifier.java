package pl.pelritec.util;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SignatureException;
import java.security.Timestamp;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Weryfikuje sygnatury podpisu cyfrowego archiwow jar oraz obiektow
 * znajdujacych sie w nich.
 */
public class JarVerifier
{
	private URL					jarURL;

	/**
	 * Tworzy i inicjalizuje weryfikator wpisow znajdujacych sie w pliku url. 
	 */
	public JarVerifier(URL url) {
		super();
		this.jarURL = url;
	}

	/**
	 * Weryfikuje plik wykonywalny Javy Archive pod katem podpisow
	 * zawartych w nim obiektow.
	 * <p>
	 * W przypadku udanej weryfikacji metoda konczy prace.
	 * Jesli podczas weryfikacji zdarzy sie jakis blad, metoda
	 * rzuca wyjatek opisujacy przyczyne bledu.
	 * <p>
	 * @param trustedCertsList Certyfikaty uznawane za zaufane.
	 * @throws JarException
	 *             Plik jar nie jest podpisany, lub zawiera
	 *             nie podpisane wpisy.
	 * @throws SecurityException
	 *             Plik jar nie jest podpisany przez zaufanego
	 *             podpisujacego lub nie mozna go odczytac.
	 **/
	public void verify(X509Certificate[] trustedCertsList) throws Exception {
		final URL url;
		// Przygotowanie JAR URL (wymogi API)
		if (jarURL.getProtocol().equalsIgnoreCase("jar")) {
			url = jarURL;
		} else {
			url = new URL("jar:" + jarURL.toString() + "!/");
		}
		JarFile jarFile = null;
		// Uzyskanie jar archive z jego url
		try {

			// Opening runs inside doPrivileged, so it uses this class's permissions rather than
			// its callers'. Any failure is rethrown as SecurityException with the original as
			// cause.
			jarFile = AccessController.doPrivileged(
					new PrivilegedExceptionAction<JarFile>() {
						public JarFile run() throws Exception {
							JarURLConnection conn = (JarURLConnection) url
							.openConnection();
							// Without this the connection may return a cached JarFile instead of
							// opening a new one.
							conn.setUseCaches(false);
							return conn.getJarFile();
						}
					});
		} catch (PrivilegedActionException pae) {
			SecurityException se = new SecurityException("Cannot verify "
					+ url.toString());
			se.initCause(pae);
			throw se;
		}
		try {

			// Duplicates are removed before matching.
			trustedCertsList = prepareTrustedCertificates(trustedCertsList);

			// Pelne przeczytanie wszystkich wpisow archiwum, aby
			// udostepnione zostaly informacje o ich podpisach
			Enumeration<JarEntry> jarEntries = jarFile.entries();
			// A JarEntry reports its signers only after its content has been read to the end.
			// Reading also checks the entry digests and throws SecurityException on a mismatch.
			// Without this pass every entry would look unsigned.
			while (jarEntries.hasMoreElements()) {
				JarEntry jarEntry = jarEntries.nextElement();
				InputStream is = jarFile.getInputStream(jarEntry);
				IOUtils.copy(is, new NullOutputStream());
				IOUtils.closeQuietly(is);
			}
			// Sprawdzenie czy zawiera manifest, czyli czy w ogole jest podpisany
			Manifest man = jarFile.getManifest();
			// A manifest alone does not prove signing; entry signatures are checked below.
			if (man == null) {
				throw new JarException(jarURL.toString() + " is not signed.");
			}

			// Cache certyfikatow sprawdzonych juz w tym przebiegu
			List<X509Certificate> verifiedCertificatesCache = new LinkedList<X509Certificate>();

			// Przejscie po kazdym wpisie jar archiwum
			jarEntries = jarFile.entries();
			while (jarEntries.hasMoreElements()) {
				JarEntry jarEntry = jarEntries.nextElement();

				// Pominiecie katalogow
				if (jarEntry.isDirectory()) {
					continue;
				}
				// Sprawdzenie nie podpisanych plikow
				CodeSigner[] codeSigners = jarEntry.getCodeSigners();

				// The only unsigned entries allowed are signature metadata under META-INF (the
				// manifest and .SF, .DSA, .RSA, .PGP files), matched case-insensitively. Any other
				// unsigned entry rejects the whole archive.
				if (codeSigners == null || codeSigners.length == 0) {
					if (jarEntry.getName().toUpperCase()
							.startsWith("META-INF")) {
						if (jarEntry.getName().toUpperCase().endsWith(
								"MANIFEST.MF")
								|| jarEntry.getName().toUpperCase().endsWith(
										".SF")
								|| jarEntry.getName().toUpperCase().endsWith(
										".DSA")
								|| jarEntry.getName().toUpperCase().endsWith(
										".RSA")
								|| jarEntry.getName().toUpperCase().endsWith(
										".PGP")) {
							continue; // Ignorowanie metainformacji sygnowania
						} else {
							throw new JarException(jarURL.toString() + " has unsigned entries - "
									+ jarEntry.getName());
						}
					} else {
						throw new JarException(jarURL.toString() + " has unsigned entries - "
								+ jarEntry.getName());
					}
				}
				// Sprawdzenie podpisu na poziomie wpisu
				X509Certificate[] signingCertsList = getAndValidateSigningCertificates(codeSigners,
						verifiedCertificatesCache);
				// Every signing certificate returned must verify against at least one trusted key.
				verifySignatures(trustedCertsList, signingCertsList);

			} // End for enumeration element
		} finally {
			jarFile.close();
		}
	} // verify

	/**
	 * Sprawdza realne podpisy certyfikatow zaufanych
	 * na slad podpisanych dostawcow.
	 * 
	 * @param trustedCertificates
	 *            Lista certyfikatow zaufanych.
	 * @param signingCertificates
	 *            Certyfikaty podpisujacych.
	 * @throws NoSuchAlgorithmException
	 *             Jesi w srodowisku nie ma algorytmu
	 *             weryfikacji podpisu
	 * @throws NoSuchProviderException
	 *             Jesli w srodowisku nie ma biblioteki
	 *             szyfrujacej.
	 */
	protected void verifySignatures(X509Certificate[] trustedCertificates,
			X509Certificate[] signingCertificates)
	throws NoSuchAlgorithmException, NoSuchProviderException {
		// Counts signers verified by at least one trusted key; a failed verify only means that key did
		// not sign it. With two signers each verified by one trusted key the count is 2 and the
		// check passes. Missing algorithm or provider exceptions are not caught and propagate.
		int counter = 0;
		// wszystkie certyfikaty
		for (int i = 0; i < signingCertificates.length; i++) {
			// w ramach pojedynczego petli po wszystkich certyfikatach zaufanych		
			for (int j = 0; j < trustedCertificates.length; j++) {
				try {
					// sprawdzanie weryfikacji podpisu - moze wygenerowac wyjatek
					// ktory jest ignorowany - niepoprawny klucz publiczny, nie pasuje cert. obu
					signingCertificates[i]
					         			.verify(trustedCertificates[j].getPublicKey());
					// jesli nie rzucono wyjatku, weryfikacja sie udala i licznik jest zwiekszany
					counter++;
					break;
				} catch (InvalidKeyException e) {
				} catch (CertificateException e) {
				} catch (SignatureException e) {
				}
			}
		}
		// Gdy licznik nie zgadza sie z liczba podpisujacych,
		// ktorys z podpisujacych nie byl zaufany
		if (signingCertificates.length != counter)
			throw new SecurityException(jarURL.toString()
					+ " is not signed by a trusted signer.");

	} // verifySignatures

	/**
	 * Usuwa duplikaty z tablicy certyfikatow zaufanych.
	 * 
	 * @param trustedCertificates
	 *            Tablica o potencjalnych duplikatach.
	 * @return Lista bez duplikatow.
	 */
	protected X509Certificate[] prepareTrustedCertificates(
			X509Certificate[] trustedCertificates) {
		// Usuniecie duplikatow z tablicy
		HashSet<X509Certificate> trustedCerts = new HashSet<X509Certificate>(Arrays.asList(trustedCertificates));
		// HashSet relies on certificate equality, which compares encoded forms. Input order is not
		// kept.
		return trustedCerts.toArray(new X509Certificate[trustedCerts.size()]);
	}

	/**
	 * Pobiera certyfikaty podpisujacych i sprawdza ich okres waznosci
	 * (wzgledem znacznika czasu, jesli jest dostepny).
	 * @param codeSigners Reprezentacja Code-signers-a
	 *         (podpisy dla danego elementu w JAR-ze).
	 * @param verifiedCertificatesCache Certyfikaty juz sprawdzone; nowo
	 *         sprawdzone sa do niej dodawane.
	 * @return Tablica nowo sprawdzonych certyfikatow podpisujacych.
	 */
	protected X509Certificate[] getAndValidateSigningCertificates(
			CodeSigner[] codeSigners, List<X509Certificate> verifiedCertificatesCache) throws JarException {
		// A set, so a certificate shared by several signers' paths is returned once.
		HashSet<X509Certificate> signingCertificates = new HashSet<X509Certificate>();
		for (int i = 0; i < codeSigners.length; i++) {
			// Wyekstrahowanie listy certyfikatow podpisujacych
			List list = codeSigners[i].getSignerCertPath().getCertificates();
			// Sprawdzenie wszystkich certyfikatow podpisujacych pod katem waznosci
			Timestamp timestamp = codeSigners[i].getTimestamp();
			// Every certificate in the path, not just the leaf, must be valid at the timestamp if
			// there is one, otherwise at the current time.
			for (int j = 0; j < list.size(); j++) {
				try {
					X509Certificate cert = (X509Certificate) list.get(j);
					// Pominiecie certyfikatow juz sprawdzonych
					if (verifiedCertificatesCache.contains(cert) == false) { // Jesli cert
						// nie byl sprawdzany
						if (timestamp == null) {
							// brak znacznika czasu - sprawdzenie wzgledem czasu lokalnego
							cert.checkValidity();
						} else {
							// sprawdzenie wzgledem czasu ze znacznika czasu
							cert.checkValidity(timestamp.getTimestamp());
						}
						signingCertificates.add(cert);
						verifiedCertificatesCache.add(cert); // Dodanie do cache
					} // end if
				} catch (Exception e) {
					// Any failure here (expiry, not yet valid, or a non-X.509 certificate) is
					// reported as the archive not being signed by a trusted signer.
					throw new JarException(jarURL.toString()
							+ " is not signed by a trusted signer.");
				}
			}// end for
		}
		return signingCertificates
		.toArray(new X509Certificate[signingCertificates.size()]);
	} // getAndValidateSigningCertificates
}
