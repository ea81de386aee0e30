/*
 * Treats each key as the address from which its CRL is downloaded and keeps at most one CRL per
 * key, because addInternal empties the set before adding. getCrlSet looks only at that single
 * cached CRL and calls refreshCrl when the key is registered but empty, when the cached CRL fails
 * the date check, or when its holder is older than CRLHolder.MAX_TIME. refreshCrl downloads,
 * converts and stores through the inherited add, which in turn dispatches to this class's
 * addInternal. Downloads run inside synchronized methods, so other callers wait on the store while
 * one is in progress.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;

class CRLStoreFresh extends CRLStoreBasic implements CRLStore{
	
	private static final Logger log = LoggerFactory.getLogger(CRLStoreFresh.class);
	
	public CRLStoreFresh(String name) {
		super(name);
	}

	@Override
	public synchronized Set<X509CRL> getCrlSet(String key,
			CRLSelector crlSelector, Date date) throws UniCRLException {
		if (key == null || crlSelector == null) {
			throw new IllegalArgumentException("key or crlSelector is null");
		}
		Set<X509CRL> result = new HashSet<X509CRL>();
		Set<CRLHolder> resultTemp = null;
		// Only a key that is already registered can be downloaded; a key never added returns an
		// empty set without any network access. A key added with a null CRL is fetched on first
		// query.
		if (crls.containsKey(key)) {
			resultTemp = crls.get(key);
			if(key != null && (resultTemp == null || resultTemp.isEmpty())){
				refreshCrl(key);
				resultTemp = crls.get(key);
			}
		}
		// Only the first holder is checked; addInternal here keeps the set at one element. A
		// selector mismatch on the cached CRL does not trigger a refresh and returns an empty set.
		if (resultTemp != null && resultTemp.iterator().hasNext()) {
			CRLHolder crlHolder = resultTemp.iterator().next();
			X509CRL crl = crlHolder.getCRL();
			if (crlSelector.match(crl)) {
				try {
					// Example: a holder created at time T is refreshed on any query after T +
					// 60000 ms, even if the CRL's own nextUpdate is still in the future.
					if (!CRLUtil.matchDate(crl, date)
							|| crlHolder.getExpirationTime() < System
									.currentTimeMillis()) {
						// refresh
						crl = refreshCrl(key);
						// After a refresh the new CRL is checked again. If it fails the selector
						// or the date check, it is logged and the result stays empty.
						if (!crlSelector.match(crl)) {
							log
									.info("Lista CRL z magazynu '"
											+ toString()
											+ "' nie spełnia zadanych wymagań (CRL: "
											+ CRLInfoUtil
													.getIssuerThisUpdateNextUpdate(crl)
											+ "; data weryfikacji: " + date
											+ "; klucz: '" + key + "')");
							return result;
						}
						boolean validityOK = CRLUtil.matchDate(crl, date);
						if (!validityOK) {
							log
									.info("Lista CRL z magazynu '"
											+ toString()
											+ "' jest przeterminowana (CRL: "
											+ CRLInfoUtil
													.getIssuerThisUpdateNextUpdate(crl)
											+ "; data weryfikacji: " + date
											+ "; klucz: '" + key + "')");
							return result;
						}
					}
					if(log.isDebugEnabled()){
						log.debug("Lista CRL z magazynu '"
								+ toString()
								+ "' spełnia wstępne wymagania (CRL: "
								+ CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)
								+ "; data weryfikacji: " + date + "; klucz: '"
								+ key + "')");
					}
					result.add(crl);
				} catch (CRLException e) {
					log.error("Błąd podczas przetwarzania listy CRL", e);
					throw new UniCRLException(e);
				}
			} else {
				log.debug("Lista CRL pobierana z magazynu '"
						+ toString()
						+ "' nie pasuje do weryfikowanego certyfikatu (CRL: "
						+ CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)
						+ "; data weryfikacji: " + date + "; klucz: '" + key
						+ "')");
			}
		}
		if(log.isDebugEnabled()){
			log.debug("Pobrano " + result.size() + " CRLi z magazynu '"
				+ toString() + "'");
		}
		return result;
	}

	/**
	 * Unlike the base version, an existing key's set is emptied before the new holder is added, so
	 * a refresh replaces the old CRL rather than accumulating alongside it.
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
		if (crl == null) return false;
		crls.get(key).clear();
		return crls.get(key).add(new CRLHolder(crl, key));
	}
	
	private X509CRL refreshCrl(String key) throws UniCRLException{
		X509CRL newIaikCRL = null;
		try {
			// The download returns a JDK X509CRL, which is re-parsed from its encoding into the
			// IAIK type that the store holds.
			java.security.cert.X509CRL newCRL = CRLUtil.download(new String[]{key});
			newIaikCRL = new X509CRL(newCRL.getEncoded());
			// add can still refuse a delta CRL; that UniCRLException is caught below and rethrown
			// as a download error carrying the key.
			add(key, newIaikCRL);
			return newIaikCRL;
		} catch (Exception e) {
			log.error("Nie udało się zaktualizować listy CRL: {}", key, e);
			throw new UniCRLException(e,
					PKIErrorCode.UNI_CRL_DOWNLOAD_ERROR, key);
		}
	}

}
