package pl.pelritec.swing;

/**
 * Wybory uzytkownika, gdy plik wynikowy juz istnieje.
 */
public interface Overridable {

    enum Action {
        OVERRIDE_ONCE, OVERRIDE_ALL, SKIP_ONCE, SKIP_ALL, ADD_TO_EXISTING_SIGNATURE_ONCE, ADD_TO_EXISTING_SIGNATURE_ALL,
        COUNTER_SIGNATURE_ONCE, COUNTER_SIGNATURE_ALL, CANCEL, DO_NOTHING
    }
}
