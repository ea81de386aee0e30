/*
 * Contract for a keyed CRL cache: CRLs are added under a string key and read back filtered by a
 * CRLSelector and a check date, either for one key or across every key, with failures reported as
 * UniCRLException.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLSelector;
import java.util.Date;
import java.util.Set;

interface CRLStore {

	public abstract boolean add(String key, X509CRL crl)
			throws UniCRLException;

	public abstract X509CRL getNewestCrl(String key, CRLSelector crlSelector,
			Date date) throws UniCRLException;

	public abstract X509CRL getNewestCrl(CRLSelector crlSelector, Date date)
			throws UniCRLException;

	public abstract Set<X509CRL> getCrlSet(CRLSelector crlSelector, Date date)
			throws UniCRLException;

	public abstract Set<X509CRL> getCrlSet(String key,
			CRLSelector crlSelector, Date date) throws UniCRLException;

	public abstract void clear();

	public abstract Set<String> getKeys();

}
