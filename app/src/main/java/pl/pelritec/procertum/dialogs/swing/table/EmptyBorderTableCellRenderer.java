/*
 * Cell renderer that drops the focus border and uses a fixed empty border instead, and shows each
 * cell's full text as its tooltip.
 */
package pl.pelritec.procertum.dialogs.swing.table;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer komorek bez ramki zaznaczonej komorki (zaznaczany jest caly wiersz); pelna wartosc
 * komorki jest jej podpowiedzia.
 */
public class EmptyBorderTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;
    /**
     * One border instance shared by every cell: 1 px at top and bottom, 2 px at left and right.
     */
    private static final Border EMPTY = BorderFactory.createEmptyBorder(1, 2, 1, 2);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        // hasFocus is forced to false so no focus border is drawn; the cast holds because
        // DefaultTableCellRenderer extends JLabel.
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        label.setBorder(EMPTY);
        // A null value clears the tooltip, so an empty cell shows none.
        label.setToolTipText(value == null ? null : value.toString());
        return label;
    }
}
