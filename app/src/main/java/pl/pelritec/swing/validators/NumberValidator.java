/*
 * Accepts a field only when its trimmed text parses as an int in the half-open range from min up
 * to but not including max.
 */
package pl.pelritec.swing.validators;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.JComponent;

/**
 * Pole musi zawierac liczbe calkowita z przedzialu [min, max), np. port TCP: (1, 65536).
 */
public class NumberValidator extends AbstractValidator {

    private final int min;
    private final int max;

    public NumberValidator(Component parent, JComponent field, int min, int max) {
        // The message gets max - 1 as its upper bound, so for (1, 65536) it shows 1 and 65535,
        // matching the exclusive test below.
        super(parent, field, MessageFormat.format(bundle.getString("NumberValidator.message"), String.valueOf(min), String.valueOf(max - 1)));
        this.min = min;
        this.max = max;
    }

    @Override
    protected boolean validationCriteria(JComponent c) {
        try {
            int value = Integer.parseInt(getText(c).trim());
            return value >= min && value < max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
