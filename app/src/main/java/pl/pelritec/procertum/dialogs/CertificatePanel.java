/*
 * Shows one certificate in two tabs. The constructor converts the certificate into a
 * CertificateModel, which backs a property table; selecting a row puts that property's extended
 * value into a read-only text area below it. The second tab holds a CertificateTree for the same
 * certificate and a label with the end certificate's status, read once when the panel is built.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.dialogs.trees.CertificateTree;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Panel szczegolow certyfikatu: zakladka z tabela wlasciwosci (CertificateModel) i pelna wartoscia
 * zaznaczonej wlasciwosci oraz zakladka ze sciezka certyfikacji i jej stanem.
 */
public class CertificatePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Looked up once for each panel instance; a missing bundle or key throws
     * MissingResourceException during construction.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    private JTabbedPane tabbedPane;
    private JSplitPane detailsPanel;
    private JScrollPane propertiesScrollPane;
    private JTable propertiesTable;
    private JPanel valuePanel;
    private JLabel valueLabel;
    private JScrollPane valueScrollPane;
    private JTextArea valueTextArea;
    private JPanel pathPanel;
    private CertificateTree certificateTree;
    private JLabel statusLabel;

    /**
     * Shared by the property table, which displays it, and by the selection handler, which reads
     * properties from it, so both see the same rows.
     */
    private CertificateModel certificateModel;

    public CertificatePanel(X509Certificate cert) throws CertificateException {
        // The model is built before initComponents because the table is given this model there; a
        // CertificateException from the conversion ends construction before any component exists.
        certificateModel = new CertificateModel(CertificateUtils.convert(cert));
        initComponents(cert);
    }

    private void initComponents(X509Certificate cert) {
        tabbedPane = new JTabbedPane();
        detailsPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        propertiesScrollPane = new JScrollPane();
        propertiesTable = new JTable();
        valuePanel = new JPanel();
        valueLabel = new JLabel();
        valueScrollPane = new JScrollPane();
        valueTextArea = new JTextArea();
        pathPanel = new JPanel();
        // The tree receives the original certificate, not the converted one, with null as its
        // second argument.
        certificateTree = new CertificateTree(cert, null);
        statusLabel = new JLabel();

        setLayout(new BorderLayout());

        propertiesTable.setModel(certificateModel);
        // Registered for Object, so it covers every column whose class has no more specific
        // renderer.
        propertiesTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
        // Single selection keeps the value area tied to exactly one property.
        propertiesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        propertiesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                propertiesTableValueChanged(evt);
            }
        });
        propertiesScrollPane.setViewportView(propertiesTable);
        propertiesScrollPane.setPreferredSize(new Dimension(450, 250));
        detailsPanel.setTopComponent(propertiesScrollPane);

        valuePanel.setLayout(new BorderLayout());
        // The visible label text itself is the bundle key.
        valueLabel.setText(bundle.getString("Wartość:")); // NOI18N
        valuePanel.add(valueLabel, BorderLayout.NORTH);
        valueTextArea.setEditable(false);
        valueTextArea.setLineWrap(true);
        valueTextArea.setWrapStyleWord(true);
        valueScrollPane.setViewportView(valueTextArea);
        valueScrollPane.setPreferredSize(new Dimension(450, 120));
        valuePanel.add(valueScrollPane, BorderLayout.CENTER);
        detailsPanel.setBottomComponent(valuePanel);
        // A weight of 0.7 gives the table 70 percent of any extra height; for example, 100 extra
        // pixels go 70 to the table and 30 to the value area.
        detailsPanel.setResizeWeight(0.7);
        tabbedPane.addTab(bundle.getString("CertificatePanel.detailsPanel.TabConstraints.tabTitle"), detailsPanel); // NOI18N

        pathPanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        pathPanel.add(certificateTree, gridBagConstraints);
        // The status text is copied once; later changes inside the tree are not reflected in this
        // label.
        statusLabel.setText(certificateTree.getEndCertStatusString());
        gridBagConstraints = new GridBagConstraints();
        // Row 1 puts the status below the tree; without weights or fill it keeps its natural size,
        // anchored at the left.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        pathPanel.add(statusLabel, gridBagConstraints);
        tabbedPane.addTab(bundle.getString("CertificatePanel.pathPanel.TabConstraints.tabTitle"), pathPanel); // NOI18N

        add(tabbedPane, BorderLayout.CENTER);
    }

    private void propertiesTableValueChanged(ListSelectionEvent evt) {
        int row = propertiesTable.getSelectedRow();
        // A row of -1 means nothing is selected, for example after the selection is cleared, so
        // the value area is emptied.
        if (row < 0) {
            valueTextArea.setText("");
            return;
        }
        // The view row is converted to a model row so the correct property is shown even when the
        // table is sorted or filtered.
        Property prop = certificateModel.getPropertyAt(propertiesTable.convertRowIndexToModel(row));
        valueTextArea.setText(prop.getExtendedPropValue());
        // Moves the caret back to the start so a long value is shown from its beginning.
        valueTextArea.setCaretPosition(0);
    }
}
