/*
 * Shows the signed-data references of one signature in a table panel and lets the user pick one
 * or, when multi-selection is on, several of them. The embedded panel reports every finished
 * selection change to this dialog's listener, which copies the references into its own list and
 * enables the select button only for a non-empty selection. Pressing select records the approve
 * option and forwards the button's event to the registered ActionListeners. Pressing close records
 * the close option and posts a window-closing event. Callers read the result through
 * getSelectedSignedDataReferences, which hides the references unless select was the last button
 * pressed.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

public class SignedDataReferenceSelectionDialog
    extends JDialog
{

    /**
     * Values of selectedOption. It starts at CLOSE_OPTION and only the two button handlers change
     * it, so closing the window by any other route keeps whatever value the last button press
     * left.
     */
    public static final int APPROVE_OPTION = 0;
    public static final int CLOSE_OPTION = 1;
    protected final Logger log = LoggerFactory.getLogger(SignedDataReferenceSelectionDialog.class);
    protected final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    protected final EventListenerList listenerList = new EventListenerList();
    protected final List<SignedDataReference> selectedReferences = new ArrayList<>();
    /**
     * Read-only view backed by selectedReferences, so a caller holding it sees later selection
     * changes but cannot alter the list.
     */
    protected final List<SignedDataReference> unmodifiableSelectedReferences = Collections.unmodifiableList(selectedReferences);
    /**
     * Registered with the panel in the constructor, after initComponents has created selectButton,
     * which this listener uses when it runs.
     */
    protected final SignedDataReferenceSelectionListener referenceSelectionListener = new SignedDataReferenceSelectionListener() {

        @Override
        public void referenceSelected(List<SignedDataReference> references) {
            // An empty selection disables select and empties the list, so the button can only fire
            // while at least one reference is held. A non-empty list replaces the old contents
            // rather than merging with them: selecting two references after one leaves exactly the
            // two new ones.
            if (references.size() == 0) {
                selectButton.setEnabled(false);
                selectedReferences.clear();
            } else {
                selectedReferences.clear();
                selectedReferences.addAll(references);
                selectButton.setEnabled(true);
            }
        }
    };
    protected int selectedOption = CLOSE_OPTION;
    private JButton closeButton;
    private JButton selectButton;
    private SignedDataReferenceSelectionPanel signedFileSelectionPanel1;

    /**
     * The panel starts in single-selection mode with an empty table, so setSignatureInfo or
     * setSignatureFile must be called before showing the dialog to give it anything to choose.
     */
    public SignedDataReferenceSelectionDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        signedFileSelectionPanel1.addSignedDataReferenceSelectionListener(referenceSelectionListener);

        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this);
    }

    public void setMultiSelectionEnabled(boolean enabled) {
        signedFileSelectionPanel1.setMultiSelectionEnabled(enabled);
    }

    public boolean isMultiSelectionEnabled() {
        return signedFileSelectionPanel1.isMultiSelectionEnabled();
    }

    /**
     * Both loaders delegate to the panel and let its exceptions propagate unchanged.
     * setSignatureFile also rejects non-XAdES files with IllegalArgumentException.
     */
    public void setSignatureInfo(SignatureInfo info)
            throws IOException
    {
        signedFileSelectionPanel1.setSignatureInfo(info);
    }

    public void setSignatureFile(File signatureFile, String signatureId)
        throws IOException, PKIException
    {
        signedFileSelectionPanel1.setSignatureFile(signatureFile, signatureId);
    }

    /**
     * Returns the live read-only view only after select was pressed. With the initial or close
     * option it returns an empty immutable list, so a dialog dismissed without approval yields no
     * references.
     */
    public List<SignedDataReference> getSelectedSignedDataReferences() {
        if (selectedOption == APPROVE_OPTION)
        {
            return unmodifiableSelectedReferences;
        }
        return Collections.emptyList();
    }

    /**
     * Listeners receive the select button's own ActionEvent each time select is pressed. The
     * dialog does not close itself then, so a listener that wants it closed must hide or dispose
     * it.
     */
    public void addSignedDataSelectionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeSignedDataSelectionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        signedFileSelectionPanel1 = new pl.pelritec.procertum.dialogs.SignedDataReferenceSelectionPanel();
        selectButton = new JButton();
        closeButton = new JButton();

        // Disposing on close means the window-closing event posted by closeButtonActionPerformed
        // both hides the dialog and releases it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N
        getContentPane().setLayout(new GridBagLayout());

        // Starts in single-row mode; setMultiSelectionEnabled can switch this later.
        signedFileSelectionPanel1.setMultiSelectionEnabled(false);
        signedFileSelectionPanel1.setName("signedFileSelectionPanel1"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // The panel spans both columns of row 0 and takes all spare space, leaving the two buttons
        // on row 1 at their preferred size.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(signedFileSelectionPanel1, gridBagConstraints);

        selectButton.setText(messages.getString("SignedDataReferenceSelectionDialog.selectButton.text")); // NOI18N
        // Disabled until referenceSelectionListener sees a non-empty selection.
        selectButton.setEnabled(false);
        selectButton.setMaximumSize(new Dimension(125, 23));
        selectButton.setMinimumSize(new Dimension(75, 23));
        selectButton.setName("selectButton"); // NOI18N
        selectButton.setPreferredSize(new Dimension(75, 23));
        selectButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                selectButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(selectButton, gridBagConstraints);

        closeButton.setText(messages.getString("SignedDataReferenceSelectionDialog.closeButton.text")); // NOI18N
        closeButton.setMaximumSize(new Dimension(125, 23));
        closeButton.setMinimumSize(new Dimension(75, 23));
        closeButton.setName("closeButton"); // NOI18N
        closeButton.setPreferredSize(new Dimension(75, 23));
        closeButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(closeButton, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        // The event is posted to the system queue instead of calling dispose directly. This way
        // WindowListeners, such as the one in main, get windowClosing, and the default close
        // operation then disposes the dialog.
        selectedOption = CLOSE_OPTION;
        getToolkit().getSystemEventQueue().postEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }//GEN-LAST:event_closeButtonActionPerformed

    private void selectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_selectButtonActionPerformed
        // The option is set before listeners run, so a listener calling
        // getSelectedSignedDataReferences already gets the selected references rather than an
        // empty list.
        selectedOption = APPROVE_OPTION;
        final ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
        for (ActionListener listener : listeners) {
            listener.actionPerformed(evt);
        }
    }//GEN-LAST:event_selectButtonActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone launcher that builds the dialog on the event thread with a throwaway frame.
        // Any route that fires windowClosing, including the close button, ends the JVM.
        EventQueue.invokeLater(new Runnable() {

            @Override
			public void run() {
                SignedDataReferenceSelectionDialog dialog = new SignedDataReferenceSelectionDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
