/*
 * Answers, from a fixed table loaded in a static initializer, whether a time-stamp service URL is
 * qualified, and turns that into one of two localized descriptions. Both lookups trim the URL
 * first, so a null URL throws NullPointerException.
 */
package pl.pelritec.pcja.gui;

import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.BooleanUtils;

/**
 * Rejestr znanych adresów usług znacznika czasu wraz z informacją o ich kwalifikowalności.
 */
public class TsaAddressRegistry {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * Maps each known URL to the string true or false; a lookup matches only the exact trimmed
     * text, with no case or trailing-slash normalisation.
     */
    private static final Properties qualificationByUrl = new Properties();
    static {
        qualificationByUrl.setProperty("http://time.certum.pl", "false");
        qualificationByUrl.setProperty("http://qts10.clide.certum.pl", "true");
    }

    /**
     * Metoda próbuje udzielić informacji na temat kwalifikowalności
     * usługi czasu z podanego źródła.
     */
    public static String getSourceDescription(String url) {
        String description = null;
        url = url.trim();
        // containsKey is checked first because isQualified alone cannot tell an unknown URL from a
        // non-qualified one; unknown URLs get null.
        if (qualificationByUrl.containsKey(url)) {
            boolean qualified = isQualified(url);
            if (qualified == false) {
                description = bundle.getString("TSAAddressRegistry.defaultNonQualifiedSource");
            } else {
                description = bundle.getString("TSAAddressRegistry.defaultQualifiedSource");
            }
        }
        return description;
    }

    public static boolean isQualified(String url) {
    	url = url.trim();
        String property = qualificationByUrl.getProperty(url);
        // BooleanUtils.toBoolean turns "true" into true and anything else, including the null
        // returned for an unknown URL, into false.
        boolean qualified = BooleanUtils.toBoolean(property);
        return qualified;
	}
}
