/*
 * Keeps every added non-delta CRL, grouped by key, in an insertion-ordered synchronized map and
 * answers queries by filtering them. add validates and logs, then delegates storage to the
 * overridable addInternal. Reads go through getCrlSet(key, ...), which keeps CRLs that match the
 * selector and pass CRLUtil.matchDate for the given date. The all-keys and "newest" queries are
 * built on that per-key call, so a subclass that overrides it changes them too. Public mutators
 * and readers synchronize on the store instance, and the map is also wrapped for synchronized
 * access.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;

class CRLStoreBasic implements CRLStore {

	/**
	 * Keys map to holder sets; a key may map to an empty set when it was registered with a null
	 * CRL. LinkedHashMap keeps key insertion order, which getKeys and the all-keys query follow.
	 */
	protected Map<String, Set<CRLHolder>> crls = Collections
			.synchronizedMap(new LinkedHashMap<String, Set<CRLHolder>>());
	private String name;

	private static final Logger log = LoggerFactory
			.getLogger(CRLStoreBasic.class);

	public CRLStoreBasic(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name == null ? super.toString() : name;
	}

	@Override
	public boolean add(String key, X509CRL crl) throws UniCRLException {
		// Delta CRLs are refused before anything is stored; a null CRL skips this check and
		// reaches addInternal, which only registers the key.
		if (crl != null && CRLUtil.isDelta(crl)) {
			throw new UniCRLException(
					PKIErrorCode.UNI_CRL_DELTA_CRL_NOT_SUPPORTED,
					CRLInfoUtil.getIssuerAndThisUpdate(crl));
		}
		boolean result = addInternal(key, crl); 
		if(log.isDebugEnabled()){
			log.debug("Dodano listę CRL do magazynu '" + toString() + "'"
					+ "(CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl)
					+ "; key: " + key + ")");
		}
		return result; 
	}

	/**
	 * For a new key (or one mapped to null) it creates the set and returns true even if crl is
	 * null. For an existing key a null crl returns false. Otherwise it always adds a fresh holder:
	 * CRLHolder keeps Object identity equality, so adding the same CRL twice stores two holders.
	 */
	protected synchronized boolean addInternal(String key, X509CRL crl) {
		if (!crls.containsKey(key) || crls.get(key) == null) {
			Set<CRLHolder> value = new HashSet<CRLHolder>();
			if (crl != null) {
				value.add(new CRLHolder(crl, key));
			}
			crls.put(key, value); 
			return true; 
		}
		if(crl == null) return false;
		return crls.get(key).add(new CRLHolder(crl, key)); 
	}

	@Override
	public synchronized Set<X509CRL> getCrlSet(CRLSelector crlSelector, Date date)
			throws UniCRLException {
		if (crlSelector == null) {
			throw new IllegalArgumentException("crlSelector is null");
		}
		Set<X509CRL> result = new HashSet<X509CRL>();
		// Calls the per-key overload through dynamic dispatch, so in CRLStoreFresh this loop can
		// trigger downloads. Results are merged into one HashSet, so the same CRL object found
		// under two keys appears once.
		for(String key : crls.keySet()){
			result.addAll(getCrlSet(key, crlSelector, date)); 
		}
		if(log.isDebugEnabled()){
			log.debug("Pobrano " + result.size() + " CRLi z magazynu '"
				+ toString() + "'");
		}
		return result;
	}

	@Override
	public synchronized Set<X509CRL> getCrlSet(String key,
			CRLSelector crlSelector, Date date) throws UniCRLException {
		if (key == null || crlSelector == null) {
			throw new IllegalArgumentException("key or crlSelectore is null");
		}
		Set<X509CRL> result = new HashSet<X509CRL>();
		Set<CRLHolder> resultTemp = null;
		if (crls.containsKey(key)) {
			resultTemp = crls.get(key);
		}
		if (resultTemp != null) {
			for(CRLHolder crlHolder : resultTemp){
				X509CRL crl = crlHolder.getCRL();
				try {
					// A CRL is kept only if it both matches the selector and passes the date
					// check; one that matches but fails the date is logged at info level and
					// dropped. An unknown key yields an empty set.
					if (crlSelector.match(crl)) {
						boolean validityOk = CRLUtil.matchDate(crl, date);
						if (validityOk) {
							log
									.debug("Lista CRL pobierana z magazynu '"
											+ toString()
											+ "' ma prawidłową datę ważności (CRL: "
											+ CRLInfoUtil
													.getIssuerThisUpdateNextUpdate(crl)
											+ "; data weryfikacji: " + date
											+ "; klucz: '" + key + "')");
							result.add(crlHolder.getCRL());
						} else {
							log
									.info("Lista CRL pobierana z magazynu '"
											+ toString()
											+ "' jest przeterminowana (CRL: "
											+ CRLInfoUtil
													.getIssuerThisUpdateNextUpdate(crl)
											+ "; data weryfikacji: " + date
											+ "; klucz: '" + key + "')");
						}
					}
				} catch (CRLException e) {
					// The first CRLException stops the scan, and CRLs already collected are
					// discarded because the exception replaces the return value.
					log.error("Błąd podczas przetwarzania listy CRL", e);
					throw new UniCRLException(e);
				}
			}
		}
		if(log.isDebugEnabled()){
			log.debug("Pobrano " + result.size() + " CRLi z magazynu '"
				+ toString() + "'");
		}
		return result;
	}

	@Override
	public synchronized void clear() {
		crls.clear();
		if(log.isDebugEnabled()){
			log.debug("Wyczyszczono magazyn CRL '" + toString() + "'");
		}
	}

	/**
	 * Keeps the CRL with the latest thisUpdate. The comparison uses strict before, so on equal
	 * dates the first one met wins, and HashSet iteration order is unspecified. An empty set
	 * returns null.
	 */
	private static X509CRL getNewest(Set<X509CRL> crls) {
		if (crls == null) {
			throw new IllegalArgumentException("crls is null");
		}
		X509CRL result = null;
		for(X509CRL crl : crls){
			if (result == null) {
				result = crl;
				continue;
			}
			if (result.getThisUpdate().before(crl.getThisUpdate())) {
				result = crl;
				continue;
			}
		}
		return result;
	}

	@Override
	public X509CRL getNewestCrl(String key, CRLSelector crlSelector, Date date)
			throws UniCRLException {
		if(key == null || crlSelector == null){
			throw new IllegalArgumentException("key or crlSelector is null");
		}
		Set<X509CRL> tempRes = getCrlSet(key, crlSelector, date);
		if (tempRes == null || tempRes.isEmpty()) {
			return null;
		}
		X509CRL result = getNewest(tempRes);
		return result;
	}

	@Override
	public X509CRL getNewestCrl(CRLSelector crlSelector, Date date)
			throws UniCRLException {
		if(crlSelector == null){
			throw new IllegalArgumentException("crlSelector is null");
		}
		Set<X509CRL> tempRes = getCrlSet(crlSelector, date);
		// getCrlSet never returns null here; an empty set still reaches getNewest, which then
		// returns null, matching the per-key overload's result.
		if (tempRes == null) {
			return null;
		}
		X509CRL result = getNewest(tempRes);
		return result;
	}

	@Override
	public synchronized Set<String> getKeys() {
		// Returns a copy in insertion order, so callers can iterate without holding the store lock
		// and changes to it do not affect the map.
		Set<String> res = new LinkedHashSet<String>();
		for(String key : crls.keySet()){
			res.add(key); 
		}
		return res; 
	}
}
