/*
 * Accepts directories and files with an envelope extension from EnvelopeUtils; the description
 * lists those extensions.
 */
package pl.pelritec.swing.filefilters;

import pl.pelritec.procertum.util.EnvelopeUtils;

/**
 * Filtr: koperty.
 */
public class EnvelopeFileFilter extends ExtensionFileFilter {

    public EnvelopeFileFilter() {
        super(BUNDLE.getString("EnvelopeFileFilter.description"), EnvelopeUtils.getEnvelopeFileExtenstions());
    }
}
