package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRL;
import java.security.cert.X509CRLSelector;
import java.util.Date;

/** 
 * Selektor list CRL z dodatkowym warunkiem na pole nextUpdate.
 */
class UniX509CRLSelector extends X509CRLSelector {

    private Date nextUpdateLimit = null;

    /**
     * Modyfikator ustawiający datę graniczną, która musi być późniejsza od pola nextUpdate listy CRL
     * 
     * @param limit data graniczna
     */
    public void setNextUpdateLimit(Date limit) {
    	nextUpdateLimit = limit;
    }

    private boolean matchInternal(CRL crl) {
		X509CRL x509Crl = (X509CRL) crl;

    	// With no limit set, only the standard selector criteria apply.
    	if (null == nextUpdateLimit)
    		return true;

    	// The comparison is strict: a nextUpdate equal to the limit is rejected.
    	if (x509Crl.getNextUpdate() != null && x509Crl.getNextUpdate().before(nextUpdateLimit))
    		return true;

    	return false;
    }    	
    
    /**
	 * Decides if the given CRL should be selected.
	 */
	@Override
	public boolean match(java.security.cert.CRL crl) {
		// super.match runs first, so the cast in matchInternal only sees CRLs that passed the
		// standard criteria. Those must be the library's X509CRL, or the cast throws
		// ClassCastException.
		return super.match(crl) && matchInternal(crl);
	}


}
