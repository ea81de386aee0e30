/*
 * Adds two text actions built on TextAction, each working on the text component given by the event
 * or the focused one. One deletes the selection or the character after the caret, the other
 * selects all text; each is registered under the matching DefaultEditorKit action name.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.event.ActionEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Akcje edycji tekstu, ktorych DefaultEditorKit nie udostepnia publicznie: usuniecie zaznaczenia
 * (albo znaku za kursorem) i zaznaczenie calego tekstu. Dzialaja na komponencie z fokusem.
 */
public class EditorKit extends DefaultEditorKit {

    private static final long serialVersionUID = 1L;

    public static class DeleteAction extends TextAction {

        private static final long serialVersionUID = 1L;

        public DeleteAction() {
            // Uses DefaultEditorKit's delete-next-char action name, so it can take that action's
            // place in an action map.
            super(deleteNextCharAction);
        }

        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            // Does nothing on read-only or disabled components.
            if (target == null || target.isEditable() == false || target.isEnabled() == false) {
                return;
            }
            int start = target.getSelectionStart();
            int end = target.getSelectionEnd();
            Document doc = target.getDocument();
            try {
                // With the selection 2 to 5 it removes 3 characters; with no selection it removes
                // the one character after the caret, and at the end of the text nothing.
                if (start != end) {
                    doc.remove(start, end - start);
                } else if (start < doc.getLength()) {
                    doc.remove(start, 1);
                }
            } catch (BadLocationException ex) {
                // An invalid offset produces a beep instead of an exception.
                target.getToolkit().beep();
            }
        }
    }

    public static class SelectAllAction extends TextAction {

        private static final long serialVersionUID = 1L;

        public SelectAllAction() {
            // Uses the select-all action name from DefaultEditorKit.
            super(selectAllAction);
        }

        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            if (target != null) {
                target.selectAll();
            }
        }
    }
}
