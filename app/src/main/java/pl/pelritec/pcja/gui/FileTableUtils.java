package pl.pelritec.pcja.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import pl.pelritec.swing.table.FileTableModel;

/**
 * Operacje na tabelach plikow (model FileTableModel), z uwzglednieniem sortowania widoku.
 */
public class FileTableUtils {

    /** Wszystkie pliki tabeli w kolejnosci widoku. */
    public static List<File> getFilesFromTable(JTable table) {
        FileTableModel<?> model = (FileTableModel<?>) table.getModel();
        List<File> files = new ArrayList<File>();
        for (int row = 0; row < table.getRowCount(); row++) {
            files.add(model.getFile(table.convertRowIndexToModel(row)));
        }
        return files;
    }

    /** Indeksy wierszy widoku zamienione na indeksy modelu. */
    public static int[] convertRowsToModel(JTable table, int[] viewRows) {
        int[] modelRows = new int[viewRows.length];
        for (int i = 0; i < viewRows.length; i++) {
            modelRows[i] = table.convertRowIndexToModel(viewRows[i]);
        }
        return modelRows;
    }
}
