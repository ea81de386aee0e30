/*
 * Accepts directories and files whose extension is in TimestampUtils.TIMESTAMP_FILE_EXTS, ignoring
 * letter case.
 */
package pl.pelritec.swing.filefilters;

import pl.pelritec.procertum.util.TimestampUtils;

/**
 * Filtr: znaczniki czasu.
 */
public class TimestampFileFilter extends ExtensionFileFilter {

    public TimestampFileFilter() {
        super(BUNDLE.getString("TimestampFileFilter.description"), TimestampUtils.TIMESTAMP_FILE_EXTS);
    }
}
