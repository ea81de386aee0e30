/*
 * Rejects a field whose text is empty or only whitespace, with a fixed message taken from the
 * shared bundle under the must-enter-value key.
 */
package pl.pelritec.swing.validators;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Pole nie moze byc puste.
 */
public class NotEmptyValidator extends AbstractValidator {

    public NotEmptyValidator(Component parent, JComponent field) {
        super(parent, field, bundle.getString("ConfigurationPanel.inputVerifier.mustEnterValue"));
    }

    @Override
    protected boolean validationCriteria(JComponent c) {
        return getText(c).trim().length() > 0;
    }
}
