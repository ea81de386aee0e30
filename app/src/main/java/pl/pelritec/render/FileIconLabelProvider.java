/*
 * Renders the first table column with the system icon of the row's file next to the text. format
 * looks the row up in a FileTableModel, substitutes the signature file when a FileToSign is
 * changing its signature, and asks FileSystemView for that file's icon. configureState adds
 * three-pixel empty padding.
 */
package pl.pelritec.render;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToSign;

/**
 * Używane w cellRenderer dla kolumny z nazwą pliku. Odpowiada za pobranie ikony
 * z systemu operacyjnego i rysowanie jej w kolumnie obok nazwy pliku
 */
public class FileIconLabelProvider extends LabelProvider {

    private static final long serialVersionUID = -1945204353769349280L;
    private static final Logger logger = LoggerFactory.getLogger(FileIconLabelProvider.class);
    /**
     * Obtained once per provider and reused for every cell's icon lookup.
     */
    private FileSystemView fileSystemView;

    public FileIconLabelProvider() {
        this.fileSystemView = FileSystemView.getFileSystemView();
    }

    @Override
    protected void format(CellContext context) {
        super.format(context);
        // Column 0 is the view column index. An icon already supplied by the cell context is kept,
        // and components other than a JTable, or tables with other models, get no icon here.
        if (context.getColumn() == 0 && context.getIcon() == null) {
            File file = null;
            Icon icon = null;
            JComponent component = context.getComponent();
            if (component instanceof JTable) {
                JTable jTable = (JTable) component;
                TableModel model = jTable.getModel();
                if (model instanceof FileTableModel) {
                    FileTableModel ftm = (FileTableModel) model;
                    // The view row is converted to a model row so that sorting or filtering still
                    // maps each cell to the right file.
                    int convertedRowIndex = jTable.convertRowIndexToModel(context.getRow());
                    // wiersz spoza modelu (model ma już mniej wierszy niż widok) - pomijamy ikonę
                    if (convertedRowIndex >= ftm.getRowCount()) {
                        return;
                    }
                    file = ftm.getFile(convertedRowIndex);
                    if (file instanceof FileToSign) {
                        FileToSign fileToSign = (FileToSign) file;
                        if (fileToSign.isChangingSign()) {
                            file = fileToSign.getSignatureFile();
                        } else {
                            file = fileToSign;
                        }
                    }
                    // A missing or nonexistent file gets a null icon, which also clears any icon
                    // left on the reused renderer label from a previously painted cell.
                    if (file != null && file.exists()) {
                        icon = fileSystemView.getSystemIcon(file);
                    } else {
                        icon = null;
                    }
                    ((JLabel) rendererComponent).setIcon(icon);
                }
            }
        }
    }

    @Override
    protected void configureState(CellContext context) {
        super.configureState(context);
        ((JLabel) rendererComponent).setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    }
}
