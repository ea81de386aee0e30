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
 * Read-only summary of an encryption run. It shows total, encrypted, failed and not-encrypted
 * counts, one label/value row each, with a Close button below.
 */
public class EncryptingStatsDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private JButton closeButton;
    private JTextField failedField;
    private JLabel failedLabel;
    private JPanel contentPanel;
    private JTextField notEncryptedField;
    private JLabel notEncryptedLabel;
    private JTextField encryptedField;
    private JLabel encryptedLabel;
    private JTextField totalField;
    private JLabel totalLabel;

    /**
     * Creates new form EncryptingStatsDialog
     */
    public EncryptingStatsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Pressing Enter anywhere in the dialog triggers Close.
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
        encryptedLabel = new JLabel();
        encryptedField = new JTextField();
        failedLabel = new JLabel();
        failedField = new JTextField();
        notEncryptedLabel = new JLabel();
        notEncryptedField = new JTextField();
        closeButton = new JButton();

        // Closing disposes the dialog's native resources rather than only hiding it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        setTitle(bundle.getString("EncryptingStatsDialog.title")); // NOI18N

        contentPanel.setLayout(new GridBagLayout());

        totalLabel.setFont(totalLabel.getFont());
        totalLabel.setLabelFor(totalField);
        totalLabel.setText(bundle.getString("EncryptingStatsDialog.totalLabel.text")); // NOI18N
        // The first row leaves gridx and gridy at RELATIVE. That puts the label in column 0 of row
        // 0 and the field right after it; later rows set coordinates explicitly.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // 15-pixel outer margin on the top and left, with 5 pixels between label and value.
        gridBagConstraints.insets = new Insets(15, 15, 0, 5);
        contentPanel.add(totalLabel, gridBagConstraints);

        // Value fields are non-editable, borderless and transparent so they read like labels, yet
        // the user can still select and copy the number.
        totalField.setEditable(false);
        totalField.setFont(totalField.getFont());
        // Numbers are right-aligned so their digits line up across rows.
        totalField.setHorizontalAlignment(SwingConstants.TRAILING);
        totalField.setText("0"); // NOI18N
        totalField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        // weightx 1.0 gives the value column all extra width, so the labels stay at their
        // preferred size.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 5, 0, 15);
        contentPanel.add(totalField, gridBagConstraints);

        encryptedLabel.setFont(encryptedLabel.getFont());
        encryptedLabel.setLabelFor(encryptedField);
        encryptedLabel.setText(bundle.getString("EncryptingStatsDialog.encryptedLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        contentPanel.add(encryptedLabel, gridBagConstraints);

        encryptedField.setEditable(false);
        encryptedField.setFont(encryptedField.getFont());
        encryptedField.setHorizontalAlignment(SwingConstants.TRAILING);
        encryptedField.setText("0"); // NOI18N
        encryptedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        encryptedField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        contentPanel.add(encryptedField, gridBagConstraints);

        failedLabel.setFont(failedLabel.getFont());
        failedLabel.setLabelFor(failedField);
        failedLabel.setText(bundle.getString("EncryptingStatsDialog.failedLabel.text")); // NOI18N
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

        notEncryptedLabel.setFont(notEncryptedLabel.getFont());
        notEncryptedLabel.setLabelFor(notEncryptedField);
        notEncryptedLabel.setText(bundle.getString("EncryptingStatsDialog.notEncryptedLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        contentPanel.add(notEncryptedLabel, gridBagConstraints);

        notEncryptedField.setEditable(false);
        notEncryptedField.setFont(notEncryptedField.getFont());
        notEncryptedField.setHorizontalAlignment(SwingConstants.TRAILING);
        notEncryptedField.setText("0"); // NOI18N
        notEncryptedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        notEncryptedField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        contentPanel.add(notEncryptedField, gridBagConstraints);

        closeButton.setText(bundle.getString("EncryptingStatsDialog.closeButton.text")); // NOI18N
        // A fixed preferred size keeps the button the same width whatever the bundle caption is.
        closeButton.setPreferredSize(new Dimension(96, 23));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCloseButtonClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        // The button spans both columns and, with no fill, sits centred beneath them.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        contentPanel.add(closeButton, gridBagConstraints);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        pack();
    }

    private void onCloseButtonClicked(ActionEvent evt) {
        // A window-closing event acts the same way as a title-bar close; DISPOSE_ON_CLOSE then
        // applies.
        SwingUtilities.fireWindowClosingEvent(this);
    }


    /**
     * Shows the counts exactly as given. Nothing checks that the parts add up to the total, and
     * negative values appear with a minus sign.
     */
    public void showStatistics(int totalFiles, int encryptedFiles, int failedFiles, int notEncryptedFiles) {
        totalField.setText("" + totalFiles);
        encryptedField.setText("" + encryptedFiles);
        failedField.setText("" + failedFiles);
        notEncryptedField.setText("" + notEncryptedFiles);
        // Repacking fits the widest number. The packed size then becomes the minimum and resizing
        // is turned off, so the dialog keeps that size.
        pack();
        setMinimumSize(getSize());
        setResizable(false);
        // When the dialog was built modal, this call does not return until the user closes it.
        setVisible(true);
        JFCUtils.centerOnScreen(this);
    }
}
