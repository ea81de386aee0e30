package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wirtualny sterownik PKCS#11 obsługujący wiele fizycznych sterowników oraz kart kryptograficznych.
 * Dostarcza ujednolicony interfejs dostępu do róznych fizycznych dostawców PKCS#11.
 *
 */
public class MultiDriverUniPkcs11 {

    private static final Logger log = LoggerFactory.getLogger(MultiDriverUniPkcs11.class);

	/** Kolejno wykorzystywane sterowniki PKCS#11. */
	protected Map<String, List<CertificateEntry>> pkcs11s = null;

	/** Wartość slota wirtualnego - żaden */
	public static long NO_SLOT_SELECTED = -1;

	/** Wybrany slot. */
	private long selectedSlot = NO_SLOT_SELECTED;

    /** Cache uniPkcs11 */
    protected Map<String, UniPkcs11> uniPkcs11Cache = new LinkedHashMap<String, UniPkcs11>();

    /** Czy cachować obserwowane sterowniki PKCS11. */
    private boolean cachePkcs11Instances = true;

	/**
	 * Nowa instancja wirtualnego sterownika PKCS#11.
	 *
	 * @param uniPkcs11s kolejno wykorzystywane sterowniki PKCS#11
	 */
	public MultiDriverUniPkcs11(String[] uniPkcs11s) {
		// Insertion order keeps drivers queried in the order given, and a repeated name collapses
		// into one key. Each value stays null until getCertificates or getCertificatesExt stores
		// that driver's list.
		this.pkcs11s = new LinkedHashMap<String, List<CertificateEntry>>();
		for (int i = 0; i < uniPkcs11s.length; i++)
			this.pkcs11s.put(uniPkcs11s[i], null);
	}

    /**
     * Zwraca instancję obiektu sterownika PKCS#11 o podanej wartości nazwy.
     *
     * @param pkcs11Driver nazwa sterownika
     * @return instancja sterownika
     * @throws IOException problem z odczytem sterownika z systemu plików
     * @throws TokenException problem z obsługą tokenu
     */
    private UniPkcs11 getUniPkcs11(String pkcs11Driver) throws IOException, TokenException {
        // With caching on, the first instance per driver is reused. With caching off, every call
        // loads a fresh instance.
        UniPkcs11 uniPkcs11 = null;

        if (cachePkcs11Instances && uniPkcs11Cache.containsKey(pkcs11Driver)) {
            uniPkcs11 = uniPkcs11Cache.get(pkcs11Driver);
        } else {
            uniPkcs11 = UniPkcs11.getInstance(pkcs11Driver);

            // The slot is applied only when an instance is created, so a later setSelectedSlot
            // does not reach cached instances.
            if (selectedSlot != NO_SLOT_SELECTED)
                uniPkcs11.setSelectedSlot(selectedSlot);

            if (cachePkcs11Instances) {
                uniPkcs11Cache.put(pkcs11Driver, uniPkcs11);
            }
        }

        return uniPkcs11;
    }

    /**
     * Zwraca widoczne dla systemu certyfikaty.
     *
     * @return lista certyfikatów
     * @throws TokenException
     *             problem z obsługa tokenu
     * @throws CertificateException
     *             problem z obsługą certyfikatu
     * @throws IOException
     *             problem z odczytem sterownika z systemu plików
     */
    public List<X509Certificate> getCertificates() throws TokenException, CertificateException, IOException {
        // pobierz certyfikaty dla każdego sterownika PKCS11
        for (Iterator<String> iter = this.pkcs11s.keySet().iterator(); iter.hasNext();) {
            String element = iter.next();

            UniPkcs11 pkcs11  = getUniPkcs11(element);

			// An exception from any driver aborts the whole call. Drivers already processed keep
			// their refreshed lists.
			try {
			List<CertificateEntry> certs = pkcs11.getCertificatesExt();
			// dodaj certyfikaty zawarte w aktualnym sterowniku
			this.pkcs11s.put(element, certs);
			} finally {
            // With caching off, the instance is finalized right after listing, and later calls
            // load the driver again.
            if (false == cachePkcs11Instances) {
                pkcs11.finalize(null);
            }
			}
        }

		// zapisz w wynikowej liście wszystkie certyfikaty ze wszystkich tablic
        List<X509Certificate> certs_all = new ArrayList<X509Certificate>();
		// The result follows driver order, and within a driver the order of its list. A
		// certificate present on two drivers appears twice.
		for (Iterator<List<CertificateEntry>> iter1 = this.pkcs11s.values().iterator(); iter1.hasNext();) {
			List<CertificateEntry> element = iter1.next();

			for (Iterator<CertificateEntry> iterator = element.iterator(); iterator.hasNext();) {
				CertificateEntry entry = iterator.next();
				certs_all.add(entry.getCertificate());
			}
		}
		return certs_all;
    }

	/**
	 * Zwraca wszystkie widoczne (dostępne) dla systemu dostawcy PKCS#11 certyfikaty parą do których może być klucz prywatny zabezpieczony przez odpowiednie dla danego sterownika PKCS#11 PIN.
     *
     * @return lista rozszerzonych certyfikatów
     * @throws TokenException
     *             problem z obsługa tokenu
     * @throws CertificateException
     *             problem z obsługą certyfikatu
     * @throws IOException
     *             problem z odczytem sterownika z systemu plików
	 */
    public List<CertificateEntry> getCertificatesExt() throws TokenException, CertificateException, IOException {
        // pobierz certyfikaty dla każdego sterownika PKCS11
        for (Iterator<String> iter = this.pkcs11s.keySet().iterator(); iter.hasNext();) {
            String element = iter.next();

            UniPkcs11 pkcs11 = getUniPkcs11(element);

			try {
			List<CertificateEntry> certs = pkcs11.getCertificatesExt();

			// dodaj certyfikaty zawarte w aktualnym sterowniku
			this.pkcs11s.put(element, certs);
			} finally {
            if (false == cachePkcs11Instances) {
                pkcs11.finalize(null);
            }
			}
        }

		// zapisz w wynikowej liście wszystkie certyfikaty ze wszystkich tablic
        List<CertificateEntry> certs_all = new ArrayList<CertificateEntry>();
		// The entries keep their own token references, and duplicates across drivers are not
		// removed.
		for (Iterator<List<CertificateEntry>> iter1 = this.pkcs11s.values().iterator(); iter1.hasNext();) {
			List<CertificateEntry> element = iter1.next();
			certs_all.addAll(element);
		}
		return certs_all;
	}

	/**
	 * Pobiera klucz prywatny związany z certyfikatem oraz PIN.<br>
	 * Metoda sprawdza we wszystkich wirtualnych sterownikach PKCS#11, które przechowują przekazywany certyfikat, czy na karcie kryptograficznej znajdują się z nim powiązane prawidłowe klucze asymetryczne.<br>
	 * Odczyt klucza zastaje wykonany dla pierwszego sterownika, który zawiera odpowiednie klucze prywatne i publiczne.
	 *
	 * @param cert certyfikat do którego ma być "przypięty" klucz prywatny
	 * @param pin PIN przechowany w karcie kryptograficznej
	 * @return klucz prywatny odpowiadający przekazanemu certyfikatowi
	 * @throws TokenException
	 */
	public PrivateKey getPrivateKey(X509Certificate cert, char[] pin) throws Exception, TokenException {
		// przeszukaj wszystkie sterowniki szukając tego, który przechowuje przekazywany certyfikat
		for (Iterator<String> iter = this.pkcs11s.keySet().iterator(); iter.hasNext();) {

            String element = iter.next();

			// The lists are filled only by getCertificates or getCertificatesExt, so one of them
			// must have run before this call.
			List<CertificateEntry> certs =  this.pkcs11s.get(element);
			// When several drivers hold the certificate, they are tried in order and the first
			// non-null key wins. A null key moves the search on to the next driver.
			if (isCertInCertsCollection(certs, cert) == true) {
				// zainicjalizuj sterownik PKCS#11, który przechowuje przekazywany certyfikat
				UniPkcs11 privKeyFacade = getUniPkcs11(element);

				PrivateKey privateKey = privKeyFacade.getPrivateKey(cert, pin);
				if (privateKey != null)
					return privateKey;
			}
		}
		// żadeny ze sterowników nie przechowywał certyfikatu
		return null;
	}

	/**
	 * Pobiera klucz prywatny związany z certyfikatem oraz PIN.<br>
	 * Metoda sprawdza we wszystkich wirtualnych sterownikach PKCS#11, czy na karcie kryptograficznej znajdują się z nim powiązane prawidłowe klucze asymetryczne.<br>
	 * Odczyt klucza zastaje wykonany dla pierwszego sterownika, który zawiera odpowiednie klucze prywatne i publiczne.
	 *
	 * @param cert klucz publiczny do którego ma być dopasowany klucz prywatny
	 * @param pin PIN przechowany w karcie kryptograficznej
	 * @return klucz prywatny odpowiadający przekazanemu certyfikatowi
	 * @throws TokenException
	 */
	public PrivateKey getPrivateKey(PublicKey cert, char[] pin) throws Exception, TokenException {
		// przeszukaj wszystkie sterowniki szukając tego, który przechowuje poszukiwany klucz prywatny
		for (Map.Entry<String, List<CertificateEntry>> entry : this.pkcs11s.entrySet()) {

			// zainicjalizuj aktualny sterownik PKCS#11
            UniPkcs11 privKeyFacade = getUniPkcs11(entry.getKey());

			// pobierz klucz prywatny
			PrivateKey privateKey = privKeyFacade.getPrivateKey(cert, pin);
			// No prior certificate listing is needed here. Every driver is loaded in order until
			// one returns a key, and with caching on each loaded driver stays cached.
			if (privateKey != null)
				return privateKey;
		}
		// żadeny ze sterowników nie przechowywał poszukiwanego klucza prywatnego
		return null;
	}

	private boolean isCertInCertsCollection(List<CertificateEntry> certs, X509Certificate cert) {
		for (Iterator<CertificateEntry> iter = certs.iterator(); iter.hasNext();) {
			CertificateEntry element = iter.next();
			// Matching uses X509Certificate.equals, which compares the encoded certificates.
			if (element.getCertificate().equals(cert))
				return true;
		}
		return false;
	}

	/**
	 * @deprecated niepotrzebne
	 * @throws TokenException
	 */
	@Deprecated
    public void doneUsingPrivateKey() throws TokenException {
	}

	/**
	 * Kończy pracę sterownika PKCS#11. Sesja (native wrapper) przestaje być ważna.
	 * Zarówno {@link #getCertificates()}, jak i {@link #getPrivateKey(X509Certificate, char[])} nie powinny być potem używane (nie rób żadnych operacji na obiekcie UniPkcs11!).
	 */
	public void finalize(Object o) {
        // Only cached instances are reached here. The cache is not cleared, so later calls get
        // back these finalized instances.
        Collection<UniPkcs11> uniPkcs11s = uniPkcs11Cache.values();
        for (UniPkcs11 uniPkcs11 : uniPkcs11s) {
            try {
                uniPkcs11.finalize(null);
            } catch (Exception e) {
                // Errors are logged and the loop goes on, so one failing driver does not stop the
                // others from being finalized.
                log.error("", e);
            }
        }
	}

    public boolean isCachePkcs11Instances() {
        return cachePkcs11Instances;
    }

    /**
     * Turning caching off does not finalize or remove instances already cached; they are just no
     * longer looked up.
     */
    public void setCachePkcs11Instances(boolean cachePkcs11Instances) {
        this.cachePkcs11Instances = cachePkcs11Instances;
    }

    /**
     * Wybiera slot o danym identyfikatorze.
     *
     * @param pkcs11SlotId identyfikator slotu do wybrania
     */
    public void setSelectedSlot(long pkcs11SlotId) {
        // This only affects driver instances created after the call.
        this.selectedSlot = pkcs11SlotId;
    }

    public List<TokenInfo> getTokenInfoList() throws IOException, TokenException, UniPkcs11Exception {
        List<TokenInfo> allTokenInfos = new ArrayList<TokenInfo>();

        for (Iterator<String> iter = pkcs11s.keySet().iterator(); iter.hasNext();) {
            String element = iter.next();

            UniPkcs11 pkcs11 = getUniPkcs11(element);

            try {
            List<TokenInfo> singleTokenInfos = pkcs11.getTokenInfoList();

            // Token infos from all drivers are concatenated in driver order.
            allTokenInfos.addAll(singleTokenInfos);
            } finally {
            if (false == cachePkcs11Instances) {
                pkcs11.finalize(null);
            }
            }
        }

        return allTokenInfos;
    }
}
