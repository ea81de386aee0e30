/*
 * Lists the signed-data references of one signature in a table and reports the user's row
 * selection as a list of references. The references come either from a SignatureInfo given
 * directly or from a XAdES signature file searched for a signature id, and both paths replace the
 * data in one table model. A ListSelectionListener on the table rebuilds the full selected list
 * after each finished change. It hands that list to every SignedDataReferenceSelectionListener
 * registered through the listener list inherited from JComponent. Selection mode is switched
 * between single row and multiple intervals.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;

public class SignedDataReferenceSelectionPanel
    extends JPanel
{

    private final Logger log = LoggerFactory.getLogger(SignedDataReferenceSelectionPanel.class);
    /**
     * Ignores events whose value is still adjusting, such as during a mouse drag, so listeners get
     * one list per completed selection gesture.
     */
    private final ListSelectionListener fileSelectionListener = new ListSelectionListener() {

        @Override
		public void valueChanged(ListSelectionEvent e) {
            if (false == e.getValueIsAdjusting()) {
                List<SignedDataReference> references = new ArrayList<SignedDataReference>();
                // All rows from the lowest to the highest selected index are examined, not only
                // the event's changed range, so listeners always get the whole current selection.
                final ListSelectionModel selectionModel = filesTable.getSelectionModel();
                // With nothing selected both bounds are -1. The loop then runs once for index -1,
                // which is not selected, and an empty list is fired; that empty list is what
                // disables the dialog's select button.
                for (int index = selectionModel.getMinSelectionIndex(); index <= selectionModel.getMaxSelectionIndex(); index++) {
                    // Zakres obejmuje także odznaczone wiersze
                    if (!filesTable.getSelectionModel().isSelectedIndex(index)) {
                        continue;
                    }
                    // The table row index is used directly as the model index, which matches
                    // because no sorter or filter is set on this table.
                    SignedDataReference reference = signedDataReferenceTableModel1.getSignedDataReferenceAt(index);
                    log.debug("Wybrano referencje: " + reference.getId());
                    references.add(reference);
                }
                // Fires even for an empty list, so listeners can drop what they held before.
                fireReferenceSelected(references);
            }
        }
    };
    private JScrollPane filesScrollPane;
    private JTable filesTable;
    private SignedDataReferenceTableModel signedDataReferenceTableModel1;

    public SignedDataReferenceSelectionPanel() {
        initComponents();

        try {
            // Inicjalizacja modelu tabeli pustą listą
            setSignatureInfo(null);
        } catch (IOException ex) {
            // The checked IOException declared by setSignatureInfo is rethrown unchecked, so
            // constructing the panel declares no exceptions.
            throw new IllegalStateException("Błąd podczas inicjalizowania podglądu listy podpisanych plików", ex);
        }
        // Dodanie odbiorci zmiany wyboru wierszy
        filesTable.getSelectionModel().addListSelectionListener(fileSelectionListener);
    }

    public void setSignatureInfo(SignatureInfo info)
            throws IOException
    {
        log.debug("Ustawianie informacji o sygnaturze: " + ((info != null) ? info.getId() : "null"));
        // A null info clears the table through the model's null handling. Otherwise the
        // signature's references are shown without a file name, unlike setSignatureFile.
        if (info == null) {
            signedDataReferenceTableModel1.setSignedDataReferences(null);
        } else {
            signedDataReferenceTableModel1.setSignedDataReferences(info.getSignedDataReferences());
        }
    }

     public void setSignatureFile(File signatureFile, String signatureId)
         throws IOException, PKIException
     {
         // A null file clears the table just as setSignatureInfo(null) does. Otherwise the format
         // is read from the file first and only XAdES is parsed; ETSI and any other format end in
         // IllegalArgumentException before the file is opened here.
         if (signatureFile == null) {
            signedDataReferenceTableModel1.setSignedDataReferences(null);
        } else {
            final SignatureUtils.SignFormat signatureFormat = SignatureUtils.getSignatureFormat(signatureFile);
            switch(signatureFormat) {
                case XADES:
                    InputStream in = null;
                    try {
                        in = new FileInputStream(signatureFile);

                        final UniXAdES xades = UniXAdESFactory.getInstance();
                        final List<SignatureInfo> signatures = xades.getSignatures(in);
                        // The stream is closed as soon as parsing ends. The finally block closes
                        // it again if any step throws; after success that second quiet close has
                        // no effect.
                        IOUtils.closeQuietly(in);

                        SignatureInfo info = null;
                        // Takes the first signature whose id equals signatureId, so among
                        // duplicate ids later ones are never shown. No match, including a file
                        // with no signatures, ends in IOException and leaves the table as it was.
                        for (SignatureInfo signatureInfo : signatures) {
                            if (signatureInfo.getId().equals(signatureId)) {
                                info = signatureInfo;
                                break;
                            }
                        }

                        if (info == null) {
                            throw new IOException("Nie odnaleziono sygnatury o identyfikatorze: " + signatureId);
                        }

                        // The model receives the file's name without its directory along with the
                        // references.
                        signedDataReferenceTableModel1.setSignedDataReferences(info.getSignedDataReferences(), signatureFile.getName());
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                    break;
                case ETSI:
                    throw new IllegalArgumentException("Podpisy ETSI nie są obsługiwane");
                default:
                    throw new IllegalArgumentException("Przekazany plik nie jest prawidłowym plikiem podpisu");
            } // switch
         }
     }

    // <editor-fold defaultstate="collapsed" desc="Inicjalizacja komponentów">
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        signedDataReferenceTableModel1 = new SignedDataReferenceTableModel();
        filesScrollPane = new JScrollPane();
        filesTable = new JTable() {
            @Override
            public String getToolTipText(MouseEvent event) {
                String text = null;
                int tmpRow = rowAtPoint(event.getPoint());
                int rows = getRowCount();
                if (tmpRow > -1 && tmpRow < rows) {
                    int cols = getColumnCount();
                    if (cols > 0) {
                        text = getColumnName(0) + ": " + getValueAt(tmpRow, 0);
                    }
                }
                return text;
            }
        };

        setLayout(new GridBagLayout());

        filesTable.setModel(signedDataReferenceTableModel1);
        filesTable.setIntercellSpacing(new Dimension(0,0));
        filesTable.setRowHeight(19);
        filesTable.setShowHorizontalLines(false);
        filesTable.setShowVerticalLines(false);
        filesScrollPane.setViewportView(filesTable);

        // Pobranie koloru tła panela z definicji tabeli
        filesTable.getParent().setBackground(UIManager.getColor("Table.background"));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(filesScrollPane, gridBagConstraints);
    }// </editor-fold>

    /**
     * Only these two modes are ever set here, and isMultiSelectionEnabled relies on that.
     */
    public void setMultiSelectionEnabled(boolean enabled) {
        if (enabled) {
            filesTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            filesTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
    }

    public boolean isMultiSelectionEnabled() {
        // If the model was put directly into SINGLE_INTERVAL_SELECTION, neither branch matches and
        // an AssertionError is thrown.
        int mode = filesTable.getSelectionModel().getSelectionMode();
        if (mode == ListSelectionModel.SINGLE_SELECTION) {
            return false;
        } else if (mode == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION) {
            return true;
        } else {
            throw new AssertionError("Incorrect selection mode");
        }
    }

    protected void fireReferenceSelected(List<SignedDataReference> references) {
        // getListeners returns a fresh array, so a listener that removes itself during the loop
        // does not disturb it. Every listener receives the same list instance.
        final SignedDataReferenceSelectionListener[] listeners = listenerList.getListeners(SignedDataReferenceSelectionListener.class);
        for (SignedDataReferenceSelectionListener listener : listeners) {
            listener.referenceSelected(references);
        }
    }

    public void addSignedDataReferenceSelectionListener(SignedDataReferenceSelectionListener l) {
        listenerList.add(SignedDataReferenceSelectionListener.class, l);
    }

    public void removeSignedDataReferenceSelectionListener(SignedDataReferenceSelectionListener l) {
        listenerList.remove(SignedDataReferenceSelectionListener.class, l);
    }
}
