/*
 * Asks the user for a signing reason in a modal dialog with an editable combo box, filled first
 * with the default reasons and then with the defined reasons from the user configuration. OK
 * stores the trimmed editor text, or null if it is blank. Cancel stores null, and both buttons
 * dispose the dialog. The static helper builds and shows the dialog on the event dispatch thread.
 * Because the dialog is modal, it waits until the dialog closes and then returns the stored
 * reason.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import pl.pelritec.pcja.config.UserConfiguration;

/**
 * Wybor powodu podpisu: lista edytowalna z powodami domyslnymi i zdefiniowanymi w ustawieniach.
 */
public class SignReasonSelectionDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private JPanel contentPanel;
    private JLabel reasonLabel;
    private JComboBox reasonComboBox;
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Stays null until OK is pressed with non-blank text, and is never reset on reuse. Closing the
     * window or pressing Cancel leaves it null.
     */
    private String signReason;

    public SignReasonSelectionDialog(Frame parent, UserConfiguration settings) {
        // Modal, so setVisible(true) in showSignReasonDialog blocks until dispose, and the reason
        // is read only after the dialog has closed.
        super(parent, true);
        initComponents();
        // Default reasons are added before defined ones, so they come first in the list.
        // Duplicates between the two lists are not removed.
        for (String reason : settings.getDefaultSignReasons()) {
            reasonComboBox.addItem(reason);
        }
        for (Object reason : settings.getDefinedSignReasons()) {
            reasonComboBox.addItem(reason);
        }
        // Pressing Enter anywhere in the dialog acts as the OK button.
        getRootPane().setDefaultButton(okButton);
        // Packed again after the items are added, so the combo box can widen to fit the longest
        // reason.
        pack();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        contentPanel = new JPanel();
        reasonLabel = new JLabel();
        reasonComboBox = new JComboBox();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        // Closing with the window button only disposes the dialog and leaves signReason untouched,
        // which gives the same null result as Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        setTitle(bundle.getString("SignReasonSelectionDialog.title")); // NOI18N

        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        contentPanel.setLayout(new GridBagLayout());

        reasonLabel.setLabelFor(reasonComboBox);
        reasonLabel.setText(bundle.getString("SignReasonSelectionDialog.reasonLabel.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        contentPanel.add(reasonLabel, gridBagConstraints);

        // Editable, so the user can type a reason that is not in either list.
        reasonComboBox.setEditable(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        contentPanel.add(reasonComboBox, gridBagConstraints);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        okButton.setText(bundle.getString("SignReasonSelectionDialog.okButton.text")); // NOI18N
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOkButtonClicked(evt);
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText(bundle.getString("SignReasonSelectionDialog.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCancelButtonClicked(evt);
            }
        });
        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
    }

    private void onOkButtonClicked(ActionEvent evt) {
        // Reads the editor's item instead of the selected item, so typed text is kept even when
        // Enter was not pressed. For example, "  Approved " becomes "Approved", and "   " becomes
        // null.
        Object item = reasonComboBox.getEditor().getItem();
        signReason = item == null || item.toString().trim().length() == 0 ? null : item.toString().trim();
        dispose();
    }

    private void onCancelButtonClicked(ActionEvent evt) {
        signReason = null;
        dispose();
    }

    public String getSignReason() {
        return signReason;
    }

    /**
     * Pokazuje okno (w watku zdarzen, takze gdy wolane z innego watku) i zwraca wybrany powod
     * albo null, gdy uzytkownik zrezygnowal.
     */
    public static String showSignReasonDialog(final Frame parent, final UserConfiguration settings) {
        // Carries the reason out of the Runnable, which may run on the event thread while the
        // calling thread waits.
        final AtomicReference<String> result = new AtomicReference<String>();
        Runnable show = new Runnable() {
            public void run() {
                SignReasonSelectionDialog dialog = new SignReasonSelectionDialog(parent, settings);
                dialog.setVisible(true);
                result.set(dialog.getSignReason());
            }
        };
        // invokeAndWait refuses to run on the event dispatch thread, so on that thread the dialog
        // is shown directly.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (Exception e) {
                // Wraps the interruption or an exception thrown while showing the dialog as an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        return result.get();
    }
}
