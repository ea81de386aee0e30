/*
 * A right-click menu for text components offering cut, copy, paste, delete and select all, with
 * names read from a resource bundle and keyboard shortcuts shown next to each item. The actions
 * are built once per menu and shared by every text component that uses it, and show resets their
 * enabled state each time from the state of the invoking component. show also gives the invoker
 * keyboard focus, because these text actions fall back to the focused text component when the
 * event comes from a menu item.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

public class JTextComponentPopupMenu extends JPopupMenu {
    
    /**
     * Loaded once per menu instance; initComponents reads every item name from it, so a missing
     * key fails construction.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/swing/Bundle");
    
	private static final long serialVersionUID = -5620340100525458995L;
    
    private Action copyAction;
    private Action cutAction;
    private Action pasteAction;
    private Action deleteAction;
    private Action selectAllAction;
    
    public JTextComponentPopupMenu() {
        super();
        initComponents();
    }
    
    public JTextComponentPopupMenu(String label) {
        super(label);
        initComponents();
    }
    
    /**
     * Must run from every constructor, because show calls setEnabled on these action fields and
     * would fail if they were never assigned.
     */
    private void initComponents() {
        this.copyAction = new DefaultEditorKit.CopyAction();
        this.copyAction.putValue(Action.NAME, this.bundle.getString("TextComponentPopupMenu.copy"));
        // The accelerator only labels the menu item with its shortcut; the action still applies to
        // whichever text component has focus when it fires.
        this.copyAction.putValue(Action.ACCELERATOR_KEY, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_DOWN_MASK));

        this.cutAction = new DefaultEditorKit.CutAction();
        this.cutAction.putValue(Action.NAME, this.bundle.getString("TextComponentPopupMenu.cut"));
        this.cutAction.putValue(Action.ACCELERATOR_KEY, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_DOWN_MASK));

        this.pasteAction = new DefaultEditorKit.PasteAction();
        this.pasteAction.putValue(Action.NAME, this.bundle.getString("TextComponentPopupMenu.paste"));
        this.pasteAction.putValue(Action.ACCELERATOR_KEY, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        
        this.deleteAction = new EditorKit.DeleteAction();
        this.deleteAction.putValue(Action.NAME, this.bundle.getString("TextComponentPopupMenu.delete"));
        this.deleteAction.putValue(Action.ACCELERATOR_KEY, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0));
        
        this.selectAllAction = new EditorKit.SelectAllAction();
        this.selectAllAction.putValue(Action.NAME, this.bundle.getString("TextComponentPopupMenu.selectAll"));
        this.selectAllAction.putValue(Action.ACCELERATOR_KEY, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        
        // The items appear in the order cut, copy, paste, delete, then a separator and select all.
        this.add(this.cutAction);
        this.add(this.copyAction);
        this.add(this.pasteAction);
        this.add(this.deleteAction);
        this.add(new JSeparator(JSeparator.HORIZONTAL));
        this.add(this.selectAllAction);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JPopupMenu#show(java.awt.Component, int, int)
     */
    public void show(Component invoker, int x, int y) {
        // The menu opens only for text components; for any other invoker the call does nothing and
        // no menu appears.
        if (invoker instanceof JTextComponent) {
            JTextComponent txt = (JTextComponent) invoker;
            
            // Focus must move to this component before the menu opens so the actions, which target
            // the focused text component, act on it and not on the one focused before.
            txt.requestFocusInWindow();

            // włączenie/wyłączenie akcji
            if (!txt.isEnabled()) {
                // A disabled component gets every item greyed out, including copy and select all.
                this.copyAction.setEnabled(false);
                this.cutAction.setEnabled(false);
                this.pasteAction.setEnabled(false);
                this.deleteAction.setEnabled(false);
                this.selectAllAction.setEnabled(false);
            } else if (!txt.isEditable()) {
                // A read-only component, such as the trace area in the error dialog, can be copied
                // from and selected but not changed.
                this.copyAction.setEnabled(true);
                this.cutAction.setEnabled(false);
                this.pasteAction.setEnabled(false);
                this.deleteAction.setEnabled(false);
                this.selectAllAction.setEnabled(true);
            } else {
                this.copyAction.setEnabled(true);
                this.cutAction.setEnabled(true);
                this.pasteAction.setEnabled(true);
                this.deleteAction.setEnabled(true);
                this.selectAllAction.setEnabled(true);
            }
            super.show(invoker, x, y);
        }
    }

}
