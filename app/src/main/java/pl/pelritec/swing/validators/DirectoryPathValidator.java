/*
 * Accepts a field only when its trimmed text names an existing directory, checked in the
 * validationCriteria hook that the base validator calls.
 */
package pl.pelritec.swing.validators;

import java.awt.Component;
import java.io.File;

import javax.swing.JComponent;

/**
 * Pole musi wskazywac istniejacy katalog.
 */
public class DirectoryPathValidator extends AbstractValidator {

    public DirectoryPathValidator(Component parent, JComponent field, String message) {
        super(parent, field, message);
    }

    @Override
    protected boolean validationCriteria(JComponent c) {
        String path = getText(c).trim();
        // Blank text is rejected before any file system lookup is made.
        return path.length() > 0 && new File(path).isDirectory();
    }
}
