/*
 * Renders cells of the certificate table with a fixed empty border and the cell text as a tooltip.
 * In column 0 of a CertificateStoreTableModel it also shows a small status icon computed from the
 * row's certificate and certification path.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * Renderer tabeli certyfikatow: w pierwszej kolumnie ikona stanu certyfikatu (kwalifikowany,
 * niewazny, bez pelnej sciezki), w kazdej komorce jej tekst jako podpowiedz.
 */
public class CertificateTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        // hasFocus is passed as false so the focused cell gets no focus border; the empty border
        // set below takes its place.
        super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
        setToolTipText(value == null ? null : value.toString());
        // The icon is cleared for every cell because this one component is reused for all cells;
        // otherwise an icon set for column 0 would remain on later cells.
        setIcon(null);
        TableModel model = table.getModel();
        if (column == 0 && model instanceof CertificateStoreTableModel) {
            // The view row is mapped to the model row so the icon belongs to the right entry after
            // sorting.
            CertificateEntry entry = ((CertificateStoreTableModel) model).getCertificateEntryAt(table.convertRowIndexToModel(row));
            setIcon(CertificateStoreTableModel.getCertificateMiniIcon(entry.getCertificate(), entry.getCertificationPath()));
        }
        return this;
    }
}
