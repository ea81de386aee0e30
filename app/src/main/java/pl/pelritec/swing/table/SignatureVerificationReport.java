/*
 * Collects per-signature statuses in the order they are added and renders them as one text, one
 * block per signature. Statuses are kept by reference, so a status changed after being added shows
 * its new state the next time the report is rendered.
 */
package pl.pelritec.swing.table;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Raport z weryfikacji wszystkich podpisow pliku; toString() daje tekst pokazywany uzytkownikowi.
 */
public class SignatureVerificationReport {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private final List<SingleVerificationStatus> statuses = new ArrayList<SingleVerificationStatus>();

    public void addStatus(SingleVerificationStatus status) {
        statuses.add(status);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each block holds the signer's friendly name and a colon when a certificate is known,
        // then the localized outcome, then the error message on its own line, and ends with a
        // newline. For example, success with an error gives "Name: <success text>\n<error>\n"; a
        // status with no flag set gets no outcome text.
        for (SingleVerificationStatus status : statuses) {
            if (status.getCertificate() != null) {
                sb.append(CertificateInfoUtil.getSubjectFriendlyName(status.getCertificate())).append(": ");
            }
            if (status.isVerifiedSuccessfully()) {
                sb.append(BUNDLE.getString("SignatureVerificationReport.verifiedSuccessfully"));
            } else if (status.isVerifiedNegatively()) {
                sb.append(BUNDLE.getString("SignatureVerificationReport.verifiedNegatively"));
            } else if (status.isVerifiedIncomplete()) {
                sb.append(BUNDLE.getString("SignatureVerificationReport.verifiedIncomplete"));
            }
            if (status.getErrorMessage() != null) {
                sb.append("\n").append(status.getErrorMessage());
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
