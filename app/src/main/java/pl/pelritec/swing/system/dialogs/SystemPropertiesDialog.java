/*
 * Modal window with one read-only table. It lists each given library's found version against its
 * required one, then all Java system properties sorted by key. The rows are filled once in the
 * constructor, and VersionChecker is called for each library there, so the native lookups run
 * before the dialog appears. Both the Close button and the window's close button dispose the
 * dialog.
 */
package pl.pelritec.swing.system.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import pl.pelritec.swing.system.DLLVersion;
import pl.pelritec.swing.system.VersionChecker;

/**
 * Informacje o systemie: wlasciwosci systemowe Javy oraz wersje wymaganych bibliotek (znaleziona
 * i minimalna).
 */
public class SystemPropertiesDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private JScrollPane propertiesScrollPane;
    private JTable propertiesTable;
    private JPanel buttonPanel;
    private JButton closeButton;

    public SystemPropertiesDialog(Frame parent, Map<String, DLLVersion> libraries) {
        super(parent, true);
        initComponents();
        // Must follow initComponents, which creates the table model that fill casts and appends
        // rows to.
        fill(libraries);
        // Makes Enter trigger Close.
        getRootPane().setDefaultButton(closeButton);
    }

    private void initComponents() {
        propertiesScrollPane = new JScrollPane();
        propertiesTable = new JTable();
        buttonPanel = new JPanel();
        closeButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("SystemPropertiesDialog.title"));

        // A DefaultTableModel with no rows and two columns. isCellEditable returns false, so cells
        // can be selected but not changed.
        propertiesTable.setModel(new DefaultTableModel(new Object[0][0], new String[] {
            bundle.getString("SystemPropertiesDialog.column.name"), bundle.getString("SystemPropertiesDialog.column.value") }) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        propertiesScrollPane.setViewportView(propertiesTable);
        getContentPane().add(propertiesScrollPane, BorderLayout.CENTER);

        closeButton.setText(bundle.getString("SystemPropertiesDialog.closeButton.text"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(closeButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Uses a fixed size instead of pack; rows beyond it are reached through the scroll pane.
        setSize(600, 450);
    }

    private void fill(Map<String, DLLVersion> libraries) {
        DefaultTableModel model = (DefaultTableModel) propertiesTable.getModel();
        // A null map just skips the library rows; library rows follow the map's own iteration
        // order.
        if (libraries != null) {
            for (Map.Entry<String, DLLVersion> e : libraries.entrySet()) {
                DLLVersion found = VersionChecker.getVersion(e.getKey());
                model.addRow(new Object[] { e.getKey() + ".dll",
                    found + " (" + bundle.getString("SystemPropertiesDialog.requiredVersion") + " " + e.getValue().getFullVersion() + ")" });
            }
        }
        // Copying into a TreeMap sorts the rows by key using natural ordering. A property key that
        // is not a String would make that sort throw ClassCastException.
        for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
            model.addRow(new Object[] { e.getKey(), e.getValue() });
        }
    }

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }
}
