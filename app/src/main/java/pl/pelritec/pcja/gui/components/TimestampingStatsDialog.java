/*
 * Displays four read-only file counts in a two-column grid of localized labels and right-aligned
 * values, with a close button spanning the bottom row. The constructor builds the form, makes the
 * button the Enter default and installs an Escape action on the dialog. A caller then passes the
 * numbers to setStats, which fills the fields, locks the size and shows the dialog. All visible
 * texts are read from the pl/pelritec/pcja/Bundle resource bundle, so every key used here must
 * exist there or getString throws MissingResourceException.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

public class TimestampingStatsDialog extends JDialog {

    /**
     * Fixed serialization id, since JDialog is Serializable.
     */
    private static final long serialVersionUID = -5321689805935900501L;
    private JButton closeButton;
    private JTextField failedField;
    private JLabel failedLabel;
    private JPanel contentPanel;
    private JTextField notTimestampedField;
    private JLabel notTimestampedLabel;
    private JTextField timestampedField;
    private JLabel timestampedLabel;
    private JTextField totalField;
    private JLabel totalLabel;

    /**
     * Creates new form TimestampingStatsDialog
     */
    public TimestampingStatsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // With the root pane's default button set, pressing Enter anywhere in the dialog clicks
        // Close.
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
        timestampedLabel = new JLabel();
        timestampedField = new JTextField();
        failedLabel = new JLabel();
        failedField = new JTextField();
        notTimestampedLabel = new JLabel();
        notTimestampedField = new JTextField();
        closeButton = new JButton();

        // Disposing on close releases the dialog's native resources, so an instance is not meant
        // to be shown again after it closes.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        setTitle(bundle.getString("TimestampingStatsDialog.title")); // NOI18N

        contentPanel.setLayout(new GridBagLayout());

        totalLabel.setFont(totalLabel.getFont());
        totalLabel.setLabelFor(totalField);
        totalLabel.setText(bundle.getString("TimestampingStatsDialog.totalLabel.text")); // NOI18N
        // No gridx or gridy is set here, so GridBagLayout places the first label at column 0 of
        // row 0 and the next component relatively beside it.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // A 15-pixel top inset on row 0 and 5 on later rows give the block a wider top margin; 15
        // on the left and right frame the grid.
        gridBagConstraints.insets = new Insets(15, 15, 0, 5);
        contentPanel.add(totalLabel, gridBagConstraints);

        // Each value is a non-editable, borderless, transparent text field, so it reads like a
        // label while its number can still be selected and copied.
        totalField.setEditable(false);
        totalField.setFont(totalField.getFont());
        totalField.setHorizontalAlignment(SwingConstants.TRAILING);
        totalField.setText("0"); // NOI18N
        totalField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        // Only the value column carries horizontal weight, so extra width goes to the values and
        // the labels stay at their preferred width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 5, 0, 15);
        contentPanel.add(totalField, gridBagConstraints);

        timestampedLabel.setFont(timestampedLabel.getFont());
        timestampedLabel.setLabelFor(timestampedField);
        timestampedLabel.setText(bundle.getString("TimestampingStatsDialog.timestampedLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // Later rows set gridx and gridy explicitly: column 0 holds the label, column 1 the value,
        // rows 1 to 3 in order.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        contentPanel.add(timestampedLabel, gridBagConstraints);

        timestampedField.setEditable(false);
        timestampedField.setFont(timestampedField.getFont());
        timestampedField.setHorizontalAlignment(SwingConstants.TRAILING);
        timestampedField.setText("0"); // NOI18N
        timestampedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        timestampedField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        contentPanel.add(timestampedField, gridBagConstraints);

        failedLabel.setFont(failedLabel.getFont());
        failedLabel.setLabelFor(failedField);
        failedLabel.setText(bundle.getString("TimestampingStatsDialog.faildLabel.text")); // NOI18N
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

        notTimestampedLabel.setFont(notTimestampedLabel.getFont());
        notTimestampedLabel.setLabelFor(notTimestampedField);
        notTimestampedLabel.setText(bundle.getString("TimestampingStatsDialog.notTimestampedLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        contentPanel.add(notTimestampedLabel, gridBagConstraints);

        notTimestampedField.setEditable(false);
        notTimestampedField.setFont(notTimestampedField.getFont());
        notTimestampedField.setHorizontalAlignment(SwingConstants.TRAILING);
        notTimestampedField.setText("0"); // NOI18N
        notTimestampedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        notTimestampedField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        contentPanel.add(notTimestampedField, gridBagConstraints);

        closeButton.setText(bundle.getString("TimestampingStatsDialog.closeButton.text")); // NOI18N
        // A fixed preferred size of 96 by 23 pixels keeps the button width independent of the
        // localized text length.
        closeButton.setPreferredSize(new Dimension(96, 23));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCloseButtonClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        // Spanning both columns without fill centers the button under the grid.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        contentPanel.add(closeButton, gridBagConstraints);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        pack();
    }

    private void onCloseButtonClicked(ActionEvent evt) {
        // Closing goes through the helper rather than dispose, the same route the Escape action
        // set up in the constructor uses.
        SwingUtilities.fireWindowClosingEvent(this);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                TimestampingStatsDialog dialog = new TimestampingStatsDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {

                    public void windowClosing(WindowEvent e) {
                        // In this standalone preview, closing the dialog also ends the JVM, since
                        // nothing else would keep the process going.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Values are shown as given, with no check that the three partial counts add up to the total;
     * for example setStats(10, 7, 1, 2) shows 10, 7, 1 and 2 in rows 0 to 3.
     */
    public void setStats(int totalFiles, int signedFiles, int faildFiles, int notSigned) {
        // Concatenating with the empty string turns each int into its decimal text, so 7 becomes
        // "7" and -1 becomes "-1".
        totalField.setText("" + totalFiles);
        timestampedField.setText("" + signedFiles);
        failedField.setText("" + faildFiles);
        notTimestampedField.setText("" + notSigned);
        // Packing again lets the value column grow for wider numbers before the size is frozen.
        pack();
        // The packed size becomes the minimum and resizing is then turned off, so the dialog stays
        // at the size that fits these numbers.
        setMinimumSize(getSize());
        setResizable(false);
        // When the dialog was built modal, this call does not return until the dialog is closed,
        // so setStats blocks its caller until then.
        setVisible(true);
        JFCUtils.centerOnScreen(this);
    }
}
