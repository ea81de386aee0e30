/*
 * Holds one signature's verification result: the signer certificate, fixed at construction; an
 * outcome kept in three flags of which at most one is true; and an optional error message.
 * toString renders the result through the report class.
 */
package pl.pelritec.swing.table;

import java.security.cert.X509Certificate;

/**
 * Wynik weryfikacji jednego podpisu: poprawny, negatywny albo niepelny (wykluczaja sie).
 */
public class SingleVerificationStatus {

    private final X509Certificate certificate;
    private boolean verifiedSuccessfully;
    private boolean verifiedNegatively;
    private boolean verifiedIncomplete;
    private String errorMessage;

    public SingleVerificationStatus(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public boolean isVerifiedSuccessfully() {
        return verifiedSuccessfully;
    }

    /**
     * Each outcome setter goes through set, which clears the other two flags, so
     * setVerifiedSuccessfully(false) clears all three and leaves no outcome.
     */
    public void setVerifiedSuccessfully(boolean value) {
        set(value, false, false);
    }

    public boolean isVerifiedNegatively() {
        return verifiedNegatively;
    }

    public void setVerifiedNegatively(boolean value) {
        set(false, value, false);
    }

    public boolean isVerifiedIncomplete() {
        return verifiedIncomplete;
    }

    public void setVerifiedIncomplete(boolean value) {
        set(false, false, value);
    }

    private void set(boolean success, boolean negative, boolean incomplete) {
        verifiedSuccessfully = success;
        verifiedNegatively = negative;
        verifiedIncomplete = incomplete;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** Wynik w postaci pokazywanej uzytkownikowi (jak w raporcie weryfikacji). */
    @Override
    public String toString() {
        // Builds a one-status report and trims its trailing newline, so the text matches this
        // status's block in a full report.
        SignatureVerificationReport report = new SignatureVerificationReport();
        report.addStatus(this);
        return report.toString().trim();
    }
}
