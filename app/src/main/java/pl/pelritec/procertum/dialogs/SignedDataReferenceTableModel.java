/*
 * Table model with two read-only columns, reference id and a display name, over a private copy of
 * a list of signed data references. Each new list replaces the rows and notifies the table, and an
 * optional signature file name is used as the name of a reference whose URI is empty or missing.
 */
package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import pl.pelritec.procertum.SignedDataReference;

/**
 * Tabela podpisanych danych podpisu: identyfikator referencji i nazwa danych (nazwa pliku
 * z podpisu, adres referencji, a dla referencji do calego dokumentu nazwa pliku podpisu).
 */
public class SignedDataReferenceTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    /**
     * Filled by copying, so later changes to the caller's list do not alter the rows.
     */
    private final List<SignedDataReference> references = new ArrayList<SignedDataReference>();
    private String signatureFileName;

    public void setSignedDataReferences(List<SignedDataReference> references) {
        // With no file name, a reference with an empty or null URI shows an empty string.
        setSignedDataReferences(references, null);
    }

    public void setSignedDataReferences(List<SignedDataReference> references, String signatureFileName) {
        this.references.clear();
        // A null list just clears the table.
        if (references != null) {
            this.references.addAll(references);
        }
        this.signatureFileName = signatureFileName;
        // Tells the table to reread the row count and every cell.
        fireTableDataChanged();
    }

    public SignedDataReference getSignedDataReferenceAt(int row) {
        return references.get(row);
    }

    public int getRowCount() {
        return references.size();
    }

    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        // Any column other than 0 gets the name header.
        return bundle.getString(column == 0 ? "SignedDataReferenceTableModel.id" : "SignedDataReferenceTableModel.name");
    }

    public Object getValueAt(int row, int column) {
        SignedDataReference reference = references.get(row);
        if (column == 0) {
            return reference.getId();
        }
        // The name column takes the first that applies: the content file name, then the URI text,
        // then the signature file name when the URI is null or empty. For example, URI #obj1
        // without a file name shows #obj1, while an empty URI with file name doc.xml shows
        // doc.xml.
        if (reference.getContentFileName() != null && reference.getContentFileName().length() > 0) {
            return reference.getContentFileName();
        }
        String uri = reference.getURI() == null ? "" : reference.getURI().toString();
        if (uri.length() == 0 && signatureFileName != null) {
            return signatureFileName;
        }
        return uri;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
