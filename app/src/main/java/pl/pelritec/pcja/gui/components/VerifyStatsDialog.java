/*
 * Displays four read-only file counts in a two-column grid of localized labels and right-aligned
 * values, with a close button centered in the last row. Construction builds the form, makes the
 * button the Enter default and installs an Escape action on the dialog. A caller then hands the
 * four numbers to setStats, which writes them into the fields, packs and freezes the size, and
 * shows the dialog. Every text comes from the pl/pelritec/pcja/Bundle resource bundle, so each key
 * looked up here must be present there or getString throws MissingResourceException.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.util.SwingUtilities;

public class VerifyStatsDialog extends JDialog {

    /**
     * Fixed serialization id, as JDialog is Serializable.
     */
    private static final long serialVersionUID = -117831575845106689L;
    private JButton closeButton;
    private JTextField failedField;
    private JLabel failedLabel;
    private JPanel contentPanel;
    private JTextField notVerifiedField;
    private JLabel notVerifiedLabel;
    private JTextField successField;
    private JLabel successLabel;
    private JTextField totalField;
    private JLabel totalLabel;

    /**
     * Creates new form VerifyStatsDialog
     */
    public VerifyStatsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Setting the root pane's default button lets Enter anywhere in the dialog trigger Close.
        getRootPane().setDefaultButton(closeButton);
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this);
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {

        contentPanel = new JPanel();
        totalLabel = new JLabel();
        totalField = new JTextField();
        successLabel = new JLabel();
        successField = new JTextField();
        failedLabel = new JLabel();
        failedField = new JTextField();
        notVerifiedLabel = new JLabel();
        notVerifiedField = new JTextField();
        closeButton = new JButton();

        // Dispose on close frees the window's native resources; a closed instance is not expected
        // to be reused.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        setTitle(bundle.getString("VerifyStatsDialog.title")); // NOI18N

        contentPanel.setLayout(new GridBagLayout());

        totalLabel.setFont(totalLabel.getFont());
        totalLabel.setLabelFor(totalField);
        totalLabel.setText(bundle.getString("VerifyStatsDialog.totalLabel.text")); // NOI18N
        // This first pair leaves gridx and gridy at their relative defaults, which puts the label
        // at column 0 and the value right after it in row 0.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Row 0 gets a 15-pixel top inset and later rows 5, while 15 on the outer left and right
        // sides frames the whole grid.
        gridBagConstraints.insets = new Insets(15, 15, 0, 5);
        contentPanel.add(totalLabel, gridBagConstraints);

        // Values live in non-editable, borderless, non-opaque text fields, which look like labels
        // but still allow selecting and copying the number.
        totalField.setEditable(false);
        totalField.setFont(totalField.getFont());
        totalField.setHorizontalAlignment(SwingConstants.TRAILING);
        totalField.setText("0"); // NOI18N
        totalField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        // Horizontal weight sits on the value column, so added width widens the values while
        // labels keep their preferred width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 5, 0, 15);
        contentPanel.add(totalField, gridBagConstraints);

        successLabel.setFont(successLabel.getFont());
        successLabel.setLabelFor(successField);
        successLabel.setText(bundle.getString("VerifyStatsDialog.successLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // From row 1 on, positions are explicit: label in column 0, value in column 1, one row per
        // count.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        contentPanel.add(successLabel, gridBagConstraints);

        successField.setEditable(false);
        successField.setFont(successField.getFont());
        successField.setHorizontalAlignment(SwingConstants.TRAILING);
        successField.setText("0"); // NOI18N
        successField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        successField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        contentPanel.add(successField, gridBagConstraints);

        failedLabel.setFont(failedLabel.getFont());
        failedLabel.setLabelFor(failedField);
        failedLabel.setText(bundle.getString("VerifyStatsDialog.failedLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        contentPanel.add(failedLabel, gridBagConstraints);

        failedField.setEditable(false);
        failedField.setFont(failedField.getFont());
        failedField.setHorizontalAlignment(SwingConstants.TRAILING);
        failedField.setText("0"); // NOI18N
        failedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        failedField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        contentPanel.add(failedField, gridBagConstraints);

        notVerifiedLabel.setFont(notVerifiedLabel.getFont());
        notVerifiedLabel.setLabelFor(notVerifiedField);
        notVerifiedLabel.setText(bundle.getString("VerifyStatsDialog.notVerifiedLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        contentPanel.add(notVerifiedLabel, gridBagConstraints);

        notVerifiedField.setEditable(false);
        notVerifiedField.setFont(notVerifiedField.getFont());
        notVerifiedField.setHorizontalAlignment(SwingConstants.TRAILING);
        notVerifiedField.setText("0"); // NOI18N
        notVerifiedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        notVerifiedField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        contentPanel.add(notVerifiedField, gridBagConstraints);

        closeButton.setText(bundle.getString("VerifyStatsDialog.closeButton.text")); // NOI18N
        // The 96 by 23 pixel preferred size keeps the button the same width whatever the localized
        // text.
        closeButton.setPreferredSize(new Dimension(96, 23));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCloseButtonClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        // The button spans both columns and is not filled, so it sits centered under the counts.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        contentPanel.add(closeButton, gridBagConstraints);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        pack();
    }

    private void onCloseButtonClicked(ActionEvent evt) {
        // The click takes the same helper route as the Escape action set up in the constructor,
        // instead of calling dispose directly.
        SwingUtilities.fireWindowClosingEvent(this);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Standalone preview with a throwaway parent frame; unlike a normal caller it
                // shows the default zeros without calling setStats.
                new VerifyStatsDialog(new JFrame(), true).setVisible(true);
            }
        });
    }

    /**
     * The four numbers are displayed as passed, with no check that they are consistent; for
     * example setStats(5, 3, 1, 1) fills rows 0 to 3 with 5, 3, 1 and 1.
     */
    public void setStats(int totalFiles, int succesCount, int failedCount, int notVerified) {
        // Empty-string concatenation gives the decimal text of each int, so 3 is shown as "3".
        totalField.setText("" + totalFiles);
        successField.setText("" + succesCount);
        failedField.setText("" + failedCount);
        notVerifiedField.setText("" + notVerified);
        // Repacking fits the dialog to the new, possibly wider numbers before that size becomes
        // the minimum and resizing is switched off.
        pack();
        setMinimumSize(getSize());
        setResizable(false);
        // For a dialog constructed as modal, showing it blocks here until it is closed, so
        // setStats returns to its caller only then.
        setVisible(true);
        JFCUtils.centerOnScreen(this);
    }
}
