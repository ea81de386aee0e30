/*
 * Modal or modeless dialog that wraps a SignatureSelectionPanel built from a signature file. The
 * panel's selection events switch the select button on only while at least one signature is
 * chosen. Pressing select copies the chosen signatures and closes; pressing close or closing the
 * window leaves the result null. Callers read getSelectedSignatures after the dialog is gone,
 * which for a modal dialog is after setVisible(true) returns.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

/**
 * Dialog wyboru podpisow z pliku podpisu (np. do kontrasygnaty), oparty na
 * SignatureSelectionPanel. Przycisk wyboru jest aktywny, gdy zaznaczono co najmniej jeden podpis.
 */
public class SignatureSelectionDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    protected final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    private JButton selectButton;
    private JButton closeButton;
    private SignatureSelectionPanel signatureSelectionPanel1;

    /** Wybrane podpisy po zatwierdzeniu; null, gdy okno zamknieto bez wyboru. */
    private List<SignatureInfo> selectedSignatures;

    /**
     * Enables select only for a non-null, non-empty list; for example, an event with an empty list
     * after everything is deselected disables it.
     */
    private final SignatureSelectionListener selectionListener = new SignatureSelectionListener() {
        public void signatureSelectionActionPerformed(SignatureSelectionEvent event) {
            selectButton.setEnabled(event.getSelectedSignatures() != null && event.getSelectedSignatures().isEmpty() == false);
        }
    };

    public SignatureSelectionDialog(Frame parent, File signatureFile, boolean modal, boolean multipleSelectionAllowed)
            throws PKIException, IOException {
        super(parent, modal);
        // Must run first, since it creates signatureSelectionPanel1 and selectButton, which the
        // following lines use.
        initComponents(signatureFile);
        signatureSelectionPanel1.setMultipleSelectionAllowed(multipleSelectionAllowed);
        signatureSelectionPanel1.addSignatureSelectionListener(selectionListener);
        // Events raised before the listener was registered never reach it, so the button state at
        // opening is computed here from the panel's current selection.
        selectButton.setEnabled(signatureSelectionPanel1.getSelectedSignatures() != null
                && signatureSelectionPanel1.getSelectedSignatures().isEmpty() == false);
        // Enter triggers select, but only while that button is enabled.
        getRootPane().setDefaultButton(selectButton);
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this);
    }

    public void setSignatureFileNameVisible(boolean visible) {
        signatureSelectionPanel1.setSignatureFileNameVisible(visible);
    }

    /**
     * null unless select was pressed; reading it while the dialog is still open also gives null.
     */
    public List<SignatureInfo> getSelectedSignatures() {
        return selectedSignatures;
    }

    private void initComponents(File signatureFile) throws PKIException, IOException {
        GridBagConstraints gridBagConstraints;

        // Reads the signature file while the dialog is being built, so PKIException or IOException
        // prevents the dialog from being created.
        signatureSelectionPanel1 = new SignatureSelectionPanel(signatureFile);
        selectButton = new JButton();
        closeButton = new JButton();

        // Closing the window bypasses both button handlers, so selectedSignatures keeps its value,
        // null unless select was pressed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N
        getContentPane().setLayout(new GridBagLayout());

        signatureSelectionPanel1.setName("signatureSelectionPanel1"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // The panel spans both button columns and takes all extra width and height.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(signatureSelectionPanel1, gridBagConstraints);

        selectButton.setText(messages.getString("SignedDataReferenceSelectionDialog.selectButton.text")); // NOI18N
        selectButton.setMinimumSize(new Dimension(75, 23));
        selectButton.setName("selectButton"); // NOI18N
        selectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Both buttons share the width equally, with select anchored left and close anchored right
        // in its half.
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(selectButton, gridBagConstraints);

        closeButton.setText(messages.getString("SignedDataReferenceSelectionDialog.closeButton.text")); // NOI18N
        closeButton.setMinimumSize(new Dimension(75, 23));
        closeButton.setName("closeButton"); // NOI18N
        closeButton.addActionListener(new ActionListener() {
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
    }

    private void selectButtonActionPerformed(ActionEvent evt) {
        // The selection is copied into a new list so later changes to the panel's list do not
        // change the returned result.
        selectedSignatures = new ArrayList<SignatureInfo>(signatureSelectionPanel1.getSelectedSignatures());
        dispose();
    }

    private void closeButtonActionPerformed(ActionEvent evt) {
        // Set to null explicitly so reopening and then closing the dialog does not return an
        // earlier choice.
        selectedSignatures = null;
        dispose();
    }
}
