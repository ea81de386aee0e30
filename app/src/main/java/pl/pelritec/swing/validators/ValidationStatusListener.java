package pl.pelritec.swing.validators;

/**
 * Odbiorca wynikow walidacji pol formularza.
 */
public interface ValidationStatusListener {

    void validateFailed();

    void validatePassed();
}
