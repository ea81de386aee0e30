/*
 * Revocation outcomes for a certificate: the first ten constants mirror CRL reason codes and are
 * produced by fromReasonCode, while UNREVOKED and UNDETERMINED come from verification code.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.extensions.ReasonCode;

public enum CertStatus {
	unspecified, keyCompromise, caCompromise, affiliationChanged, superseded, cessationOfOperation, certificateHold, removeFromCRL, privilegeWithdrawn, aACompromise, 
	UNREVOKED,
	/** brak certyfikatu w stosunku do którego mamy sprawdzić status lub jego data ważności */
	UNDETERMINED;
	
	 static CertStatus fromReasonCode(ReasonCode rc) {
	        if (null == rc) return unspecified;

	        switch (rc.getReasonCode()) {
	        case 0: return unspecified;
	        case 1: return keyCompromise;
	        case 2: return caCompromise;
	        case 3: return affiliationChanged;
	        case 4: return superseded;
	        case 5: return cessationOfOperation;
	        case 6: return certificateHold;
	        // Ordinals and reason codes differ from here on: code 8 maps to removeFromCRL, whose
	        // ordinal is 7. Code 7 and any value above 10 reach the throw below.
	        case 8: return removeFromCRL;
	        case 9: return privilegeWithdrawn;
	        case 10: return aACompromise;
	        }
	        
	        // Pozostałe kody (np. 7) nie są obsługiwane
	        throw new IllegalArgumentException("Nieprawidłowy kod ReasonCode na liście CRL (" + rc + ")");
	    }
}
