/*
 * Action that clicks the given button through doClick when it is enabled, so a key binding behaves
 * like pressing the button.
 */
package pl.pelritec.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
 * Akcja klikajaca przycisk (np. pod skrot klawiszowy).
 */
public class ClickAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final AbstractButton button;

    public ClickAction(AbstractButton button) {
        this.button = button;
    }

    public void actionPerformed(ActionEvent e) {
        if (button.isEnabled()) {
            button.doClick();
        }
    }
}
