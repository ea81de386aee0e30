/*
 * Builds a small read-only dialog that reports four counts of a batch run, taking its texts from
 * one resource bundle under a key prefix passed by the caller. The protected constructor takes
 * that prefix and the keys of the done and not-done rows, so the encrypting and decrypting
 * summaries reuse the same layout. initComponents lays out a two-column grid of labels and value
 * fields, all starting at 0, above a Close button. Callers then pass the real numbers to
 * showStatistics, which fills the fields, fixes the size and shows the dialog. Closing it, by the
 * button or otherwise, disposes it.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.util.SwingUtilities;

/**
 * Read-only summary of a signing run. It shows total, signed, failed and not-signed
 * counts, one label/value row each, with a Close button below. The encrypting and decrypting
 * summaries use the same form with their own bundle keys.
 */
public class SigningStatsDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private JButton closeButton;
    private JTextField failedField;
    private JLabel failedLabel;
    private JPanel contentPanel;
    /**
     * The signed and notSigned components hold the done and not-done rows whatever the run is, for
     * example the encrypted counts in EncryptingStatsDialog.
     */
    private JTextField notSignedField;
    private JLabel notSignedLabel;
    private JTextField signedField;
    private JLabel signedLabel;
    private JTextField totalField;
    private JLabel totalLabel;

    /**
     * Creates new form SigningStatsDialog
     */
    public SigningStatsDialog(Frame parent, boolean modal) {
        // Uses the prefix SigningStatsDialog with the row keys signedLabel and notSignedLabel.
        this(parent, modal, "SigningStatsDialog", "signedLabel", "notSignedLabel");
    }

    /**
     * The form with the texts of bundle keys <code>dialog.title</code>, <code>dialog.totalLabel.text</code>,
     * <code>dialog.doneLabel.text</code> and so on.
     */
    protected SigningStatsDialog(Frame parent, boolean modal, String dialog, String doneLabel, String notDoneLabel) {
        super(parent, modal);
        // initComponents must run first because it creates closeButton. Setting the default button
        // before that would pass null, and Enter would not press Close.
        initComponents(dialog, doneLabel, notDoneLabel);
        getRootPane().setDefaultButton(closeButton);
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this);
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents(String dialog, String doneLabel, String notDoneLabel) {

        contentPanel = new JPanel();
        totalLabel = new JLabel();
        totalField = new JTextField();
        signedLabel = new JLabel();
        signedField = new JTextField();
        failedLabel = new JLabel();
        failedField = new JTextField();
        notSignedLabel = new JLabel();
        notSignedField = new JTextField();
        closeButton = new JButton();

        // Any window-closing event, including the one the Close button fires, disposes the dialog
        // rather than only hiding it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        // Keys are built as prefix plus suffix, so the prefix SigningStatsDialog gives
        // SigningStatsDialog.title. A missing key makes getString throw MissingResourceException,
        // and the constructor fails.
        setTitle(bundle.getString(dialog + ".title"));

        contentPanel.setLayout(new GridBagLayout());

        totalLabel.setFont(totalLabel.getFont());
        totalLabel.setLabelFor(totalField);
        totalLabel.setText(bundle.getString(dialog + ".totalLabel.text"));
        // The first row relies on the default RELATIVE grid positions. These put the label at
        // column 0 and its field just after it in the same row.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(15, 15, 0, 5);
        contentPanel.add(totalLabel, gridBagConstraints);

        // Each value field is read-only, borderless, transparent and right-aligned, so it reads
        // like plain text set against the right edge.
        totalField.setEditable(false);
        totalField.setFont(totalField.getFont());
        totalField.setHorizontalAlignment(SwingConstants.TRAILING);
        // Every field shows 0 until showStatistics writes the real counts.
        totalField.setText("0"); // NOI18N
        totalField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        // Only the value column has weightx 1.0, so any extra width goes to the fields while the
        // labels keep their preferred width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 5, 0, 15);
        contentPanel.add(totalField, gridBagConstraints);

        signedLabel.setFont(signedLabel.getFont());
        signedLabel.setLabelFor(signedField);
        // EncryptingStatsDialog, for example, passes encryptedLabel, so this reads
        // EncryptingStatsDialog.encryptedLabel.text.
        signedLabel.setText(bundle.getString(dialog + "." + doneLabel + ".text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Later rows leave 5 pixels above instead of 15, so only the first row is set off from the
        // top edge.
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        contentPanel.add(signedLabel, gridBagConstraints);

        signedField.setEditable(false);
        signedField.setFont(signedField.getFont());
        signedField.setHorizontalAlignment(SwingConstants.TRAILING);
        signedField.setText("0"); // NOI18N
        signedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        signedField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        contentPanel.add(signedField, gridBagConstraints);

        failedLabel.setFont(failedLabel.getFont());
        failedLabel.setLabelFor(failedField);
        failedLabel.setText(bundle.getString(dialog + ".failedLabel.text"));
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

        notSignedLabel.setFont(notSignedLabel.getFont());
        notSignedLabel.setLabelFor(notSignedField);
        // Built the same way as the done key, for example
        // DecryptingStatsDialog.notDecryptedLabel.text.
        notSignedLabel.setText(bundle.getString(dialog + "." + notDoneLabel + ".text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        contentPanel.add(notSignedLabel, gridBagConstraints);

        notSignedField.setEditable(false);
        notSignedField.setFont(notSignedField.getFont());
        notSignedField.setHorizontalAlignment(SwingConstants.TRAILING);
        notSignedField.setText("0"); // NOI18N
        notSignedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        notSignedField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        contentPanel.add(notSignedField, gridBagConstraints);

        closeButton.setText(bundle.getString(dialog + ".closeButton.text"));
        // A fixed preferred size keeps the button 96 by 23 whatever the length of the translated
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
        // Spanning both columns with the default CENTER anchor centres the button under the grid,
        // and 15-pixel insets frame it on all sides.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        contentPanel.add(closeButton, gridBagConstraints);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // Sizes the dialog for the initial 0 values; showStatistics packs again once the real
        // numbers are known.
        pack();
    }

    private void onCloseButtonClicked(ActionEvent evt) {
        // A window-closing event acts the same way as a title-bar close; DISPOSE_ON_CLOSE then
        // applies.
        SwingUtilities.fireWindowClosingEvent(this);
    }


    /**
     * Values are shown as given. For example, (10, 7, 2, 1) fills the four rows with 10, 7, 2 and
     * 1, and the parts are not compared with the total.
     */
    public void showStatistics(int totalFiles, int signedFiles, int failedFiles, int notSignedFiles) {
        // String concatenation turns each int into its decimal text, negatives included.
        totalField.setText("" + totalFiles);
        signedField.setText("" + signedFiles);
        failedField.setText("" + failedFiles);
        notSignedField.setText("" + notSignedFiles);
        // Repacking fits longer numbers, then the packed size becomes the minimum and resizing is
        // turned off, so the dialog keeps exactly that size.
        pack();
        setMinimumSize(getSize());
        setResizable(false);
        setVisible(true);
        JFCUtils.centerOnScreen(this);
    }
}
