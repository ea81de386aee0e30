/*
 * Accepts directories and every file whose extension is not in TimestampUtils.TIMESTAMP_FILE_EXTS,
 * compared without regard to letter case.
 */
package pl.pelritec.swing.filefilters;

import pl.pelritec.procertum.util.TimestampUtils;

/**
 * Filtr: pliki poza znacznikami czasu.
 */
public class AcceptAllExceptTimestampFileFilter extends AcceptAllExceptExtensionFileFilter {

    public AcceptAllExceptTimestampFileFilter() {
        super(BUNDLE.getString("AcceptAllExceptTimestampFileFilter.description"), TimestampUtils.TIMESTAMP_FILE_EXTS);
    }
}
