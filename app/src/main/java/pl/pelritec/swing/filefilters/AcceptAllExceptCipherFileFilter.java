/*
 * Accepts directories and every file except those with an envelope or cryptogram extension from
 * EnvelopeUtils; concat joins the two extension lists.
 */
package pl.pelritec.swing.filefilters;

import pl.pelritec.procertum.util.EnvelopeUtils;

/**
 * Filtr: pliki poza kopertami i szyfrogramami.
 */
public class AcceptAllExceptCipherFileFilter extends AcceptAllExceptExtensionFileFilter {

    public AcceptAllExceptCipherFileFilter() {
        super(BUNDLE.getString("AcceptAllExceptCipherFileFilter.description"), concat(EnvelopeUtils.getEnvelopeFileExtenstions(), EnvelopeUtils.getCryptogramFileExtenstions()));
    }
}
