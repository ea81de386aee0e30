/*
 * Accepts directories and every file whose extension is in neither SignatureUtils.XADES_SIG_EXTS
 * nor ETSI_SIG_EXTS; concat joins the two lists.
 */
package pl.pelritec.swing.filefilters;

import pl.pelritec.procertum.util.SignatureUtils;

/**
 * Filtr: pliki poza podpisami.
 */
public class AcceptAllExceptSignaturesFileFilter extends AcceptAllExceptExtensionFileFilter {

    public AcceptAllExceptSignaturesFileFilter() {
        super(BUNDLE.getString("AcceptAllExceptSignaturesFileFilter.description"), concat(SignatureUtils.XADES_SIG_EXTS, SignatureUtils.ETSI_SIG_EXTS));
    }
}
