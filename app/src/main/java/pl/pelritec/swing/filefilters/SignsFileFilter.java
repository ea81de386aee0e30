/*
 * Accepts directories and files with an XAdES or ETSI signature extension, after joining both
 * lists into one.
 */
package pl.pelritec.swing.filefilters;

import pl.pelritec.procertum.util.SignatureUtils;

/**
 * Filtr: podpisy XAdES i ETSI.
 */
public class SignsFileFilter extends ExtensionFileFilter {

    public SignsFileFilter() {
        super(BUNDLE.getString("SignsFileFilter.description"), concat(SignatureUtils.XADES_SIG_EXTS, SignatureUtils.ETSI_SIG_EXTS));
    }
}
