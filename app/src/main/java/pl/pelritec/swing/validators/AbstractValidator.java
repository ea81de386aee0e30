/*
 * Base for Swing field validators. Subclasses supply validationCriteria; verify applies it,
 * switches the error look on or off and passes the result to the nearest enclosing
 * ValidationStatusListener. The marked flag links verify and cleanup: the field's own background
 * and tooltip are saved on the first failure and restored on the next pass or on an explicit
 * cleanup call.
 */
package pl.pelritec.swing.validators;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Walidator pola formularza. Bledne pole dostaje rozowe tlo i podpowiedz z komunikatem, a
 * najblizszy przodek pola bedacy ValidationStatusListener dostaje wynik walidacji. Pola z blednymi
 * danymi nie mozna opuscic.
 */
public abstract class AbstractValidator extends InputVerifier {

    protected static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private static final Color ERROR_BACKGROUND = Color.PINK;

    protected final Component parent;
    protected final JComponent field;
    private final String message;
    private Color originalBackground;
    private String originalToolTip;
    /**
     * True while the field shows the error look, so repeated failures never save the pink
     * background as the original.
     */
    private boolean marked;

    protected AbstractValidator(Component parent, JComponent field, String message) {
        this.parent = parent;
        this.field = field;
        this.message = message;
    }

    /** Komunikat pokazywany, gdy dane sa bledne. */
    public String getMessage() {
        return message;
    }

    /** Sprawdza dane pola. */
    protected abstract boolean validationCriteria(JComponent c);

    /** Tekst pola tekstowego albo wybranej pozycji listy. */
    protected static String getText(JComponent c) {
        if (c instanceof JTextComponent) {
            return ((JTextComponent) c).getText();
        }
        if (c instanceof JComboBox) {
            JComboBox combo = (JComboBox) c;
            // An editable combo box reads the editor's current item, so text that is typed but not
            // yet committed is validated; a null item counts as empty text.
            Object item = combo.isEditable() ? combo.getEditor().getItem() : combo.getSelectedItem();
            return item == null ? "" : item.toString();
        }
        // Any other component type is validated as empty text.
        return "";
    }

    @Override
    public boolean verify(JComponent c) {
        boolean ok = validationCriteria(c);
        if (ok) {
            cleanup(c);
        } else if (marked == false) {
            originalBackground = c.getBackground();
            originalToolTip = c.getToolTipText();
            c.setBackground(ERROR_BACKGROUND);
            c.setToolTipText(message);
            marked = true;
        }
        // The listener is told on every call, pass or fail, even when the field's look did not
        // change.
        ValidationStatusListener listener = findListener(c);
        if (listener != null) {
            if (ok) {
                listener.validatePassed();
            } else {
                listener.validateFailed();
            }
        }
        return ok;
    }

    /** Przywraca wyglad pola sprzed oznaczenia bledu. */
    public void cleanup(JComponent c) {
        if (marked) {
            // A null saved background falls back to the look-and-feel text field background.
            c.setBackground(originalBackground != null ? originalBackground : UIManager.getColor("TextField.background"));
            c.setToolTipText(originalToolTip);
            marked = false;
        }
    }

    private static ValidationStatusListener findListener(Component c) {
        // The search starts at the field itself, so a field that implements the listener receives
        // its own result.
        for (Component p = c; p != null; p = p.getParent()) {
            if (p instanceof ValidationStatusListener) {
                return (ValidationStatusListener) p;
            }
        }
        return null;
    }
}
