package pl.pelritec.swing.validators;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComponent;

/**
 * Pole (albo wybrana pozycja listy) musi zawierac adres http lub https; opis w nawiasie przed
 * adresem, np. "(TSA) http://...", jest pomijany.
 */
public class HttpURLValidator extends AbstractValidator {

    public HttpURLValidator(Component parent, JComponent field, String message) {
        super(parent, field, message);
    }

    @Override
    protected boolean validationCriteria(JComponent c) {
        String text = getText(c).trim();
        if (text.startsWith("(") && text.indexOf(") ") > 0) {
            text = text.substring(text.indexOf(") ") + 2).trim();
        }
        try {
            String protocol = new URL(text).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
