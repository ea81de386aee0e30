/*
 * Combo box whose items can be added, renamed or removed from a popup menu built from the three
 * action fields that subclasses set. actionPerformed handles an event only when its source is one
 * of those actions, and uses createObject, editObject and removeObject for the dialogs; subclasses
 * may override these. Any other event gets the normal JComboBox handling. The add, edit and remove
 * paths cast the model to MutableComboBoxModel.
 */
package pl.pelritec.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MutableComboBoxModel;

/**
 * Lista rozwijana, ktorej elementy uzytkownik moze dodawac, zmieniac i usuwac akcjami z menu
 * podrecznego. Podklasy tworza akcje (addAction, editAction, removeAction) i moga zmieniac
 * sposob tworzenia, edycji i usuwania elementu.
 */
public class UniComboBox extends JComboBox {

    private static final long serialVersionUID = 1L;
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * These fields are null by default. A null action is left out of the popup, and when all three
     * are null no menu appears.
     */
    protected Action addAction;
    protected Action editAction;
    protected Action removeAction;

    public UniComboBox() {
        super();
        installPopup();
    }

    public UniComboBox(Vector<?> items) {
        super(items);
        installPopup();
    }

    public UniComboBox(Object[] items) {
        super(items);
        installPopup();
    }

    public UniComboBox(ComboBoxModel model) {
        super(model);
        installPopup();
    }

    /**
     * One shared listener is attached to the box, to its current children and to any child added
     * later, because clicks on a child do not reach the box's own listeners.
     */
    private void installPopup() {
        final MouseAdapter popupListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        };
        // Both press and release are checked, because the popup trigger comes on press on some
        // platforms and on release on others.
        addMouseListener(popupListener);
        // w niektorych wygladach (np. Metal) przycisk listy zakrywa cala liste: menu takze na jej skladowych
        for (Component child : getComponents()) {
            child.addMouseListener(popupListener);
        }
        // Catches children added after construction, for example when the look and feel installs a
        // new arrow button or editor.
        addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                e.getChild().addMouseListener(popupListener);
            }
        });
    }

    private void showPopup(MouseEvent e) {
        // No menu is shown for a disabled box, or for mouse events that are not the platform's
        // popup trigger.
        if (e.isPopupTrigger() == false || isEnabled() == false) {
            return;
        }
        // A new menu is built on each trigger, so changes to the action fields take effect
        // immediately.
        JPopupMenu menu = new JPopupMenu();
        for (Action action : new Action[] { addAction, editAction, removeAction }) {
            if (action != null) {
                menu.add(action);
            }
        }
        // The menu is shown on e.getComponent() rather than on this, because the event may come
        // from a child such as the arrow button and its coordinates are relative to that child.
        if (menu.getComponentCount() > 0) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /** Liczba elementow listy bez pozycji bedacych akcjami. */
    public int getRealItemCount() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            // Items that are Action objects are skipped. For example, items A, B and one Action
            // give 2.
            if ((getItemAt(i) instanceof Action) == false) {
                count++;
            }
        }
        return count;
    }

    /** Pyta o nowy element; null gdy uzytkownik zrezygnowal. */
    protected Object createObject() {
        String value = JOptionPane.showInputDialog(this, bundle.getString("UniComboBox.create.message"));
        // A cancelled or blank entry gives null, which actionPerformed treats as nothing to add.
        // Other input is trimmed, so " x " becomes "x".
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    /** Pyta o nowa wartosc elementu; null gdy uzytkownik zrezygnowal. */
    protected Object editObject(Object oldValue) {
        Object value = JOptionPane.showInputDialog(this, bundle.getString("UniComboBox.edit.message"), null,
                JOptionPane.QUESTION_MESSAGE, null, null, oldValue);
        // The old value is offered as the starting text. A blank or cancelled result gives null,
        // which leaves the item unchanged.
        return value == null || value.toString().trim().length() == 0 ? null : value.toString().trim();
    }

    /** Pyta o potwierdzenie usuniecia; element jest usuwany, gdy wynik to JOptionPane.YES_OPTION. */
    protected int removeObject(Object removedObject) {
        // The prompt is the bundle text followed by the item's toString. Closing the dialog
        // returns CLOSED_OPTION, which does not remove the item.
        return JOptionPane.showConfirmDialog(this, bundle.getString("UniComboBox.remove.message") + " " + removedObject, null,
                JOptionPane.YES_NO_OPTION);
    }

    /** Wykonuje akcje dodania, edycji albo usuniecia (zrodlem zdarzenia jest akcja). */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Events from the box itself, or from any other source, keep JComboBox's default
        // behaviour.
        if (source == null || (source != addAction && source != editAction && source != removeAction)) {
            super.actionPerformed(e);
            return;
        }
        // Throws ClassCastException if the model is not mutable. The no-argument, Object[] and
        // Vector constructors create a DefaultComboBoxModel, which is mutable.
        MutableComboBoxModel model = (MutableComboBoxModel) getModel();
        // Read before any dialog opens, so edit and remove act on the item that was selected when
        // the action fired.
        Object selected = getSelectedItem();
        if (source == addAction) {
            Object created = createObject();
            if (created != null) {
                model.addElement(created);
                // Selects the newly added item; setSelectedItem also notifies the box's own
                // listeners.
                setSelectedItem(created);
            }
        } else if (selected != null && source == editAction) {
            Object edited = editObject(selected);
            if (edited != null) {
                // An edit is a remove followed by an insert at the same index. For example,
                // renaming the item at index 2 keeps it at index 2 instead of moving it to the
                // end.
                int index = getSelectedIndex();
                model.removeElementAt(index);
                model.insertElementAt(edited, index);
                setSelectedItem(edited);
            }
        } else if (selected != null && removeObject(selected) == JOptionPane.YES_OPTION) {
            // The last branch also receives editAction when nothing is selected, but the null
            // check stops it there, so only removeAction reaches the confirmation. removeElement
            // finds the item by equality.
            model.removeElement(selected);
        }
    }
}
