/*
 * Narrows the standard X509CRLSelector match to CRLs whose nextUpdate falls before a date given
 * through setDate; with no date set, only the inherited criteria decide.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRL;
import java.security.cert.X509CRLSelector;
import java.util.Date;

class NextUpdateCRLSelector extends X509CRLSelector {

    private Date date = null;

    public void setDate(Date date){
        this.date = date;
    }



    private boolean matchesNextUpdate(CRL crl) {
        X509CRL x509Crl = (X509CRL)crl;

        boolean matchFlag = false;

        // Once a date is set, a CRL without nextUpdate is rejected; nextUpdate on day 5 matches
        // date day 6, day 7 does not.
        if (null == date) {
            matchFlag = true;
        } else if (x509Crl.getNextUpdate() != null && x509Crl.getNextUpdate().before(date)) {
            matchFlag = true;
        }
        return matchFlag;
    }

    /**
     * Dopasuje CRL na podstawie różnych wstępnych warunków
     * @see java.security.cert.CRLSelector#match(java.security.cert.CRL)
     */
    public boolean match(CRL crl) {
        // Short-circuit means the cast in matchesNextUpdate only runs on CRLs the parent selector
        // accepted.
        return super.match(crl) && matchesNextUpdate(crl);
    }


}
