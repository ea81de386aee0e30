/*
 * Stores table rows as entries built by the subclass's createFile and presents them to Swing as
 * four string columns, with headers taken from the shared resource bundle. The list is the only
 * shared state, and every access locks on it. Each mutation ends in one whole-table change
 * notification rather than row-level events.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Model tabeli plikow: kolumny nazwa, katalog, rozmiar i status. Pliki dodawane sa z watku
 * roboczego, zmiany zglaszane sa tabeli w watku zdarzen.
 */
public abstract class FileTableModel<T extends FileToProcess> extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private static final String[] COLUMNS = { "FileTableModel.column.name", "FileTableModel.column.directory",
        "FileTableModel.column.size", "FileTableModel.column.status" };

    /**
     * Model row i is element i of this list, in insertion order.
     */
    private final List<T> files = new ArrayList<T>();

    /** Tworzy wpis tabeli dla pliku. */
    protected abstract T createFile(File file) throws IOException;

    /** Dodaje pliki, ktorych jeszcze nie ma w tabeli. */
    public void append(List<File> list) throws IOException {
        // New entries are collected here first, so an IOException from createFile leaves the table
        // unchanged; nothing from the batch is added unless every accepted file was wrapped.
        List<T> added = new ArrayList<T>();
        for (File f : list) {
            // Nulls, directories and missing paths are skipped without error.
            if (f == null || f.isFile() == false) {
                continue;
            }
            synchronized (files) {
                // contains relies on File.equals, which compares paths, so an existing entry
                // matches a plain File with the same path; checking added as well drops repeats
                // within one list.
                if (files.contains(f) || added.contains(f)) {
                    continue;
                }
            }
            // Building an entry reads the whole file to hash it, and it happens without holding
            // the lock.
            added.add(createFile(f));
        }
        if (added.isEmpty()) {
            return;
        }
        synchronized (files) {
            files.addAll(added);
        }
        fireChanged();
    }

    public T getFile(int row) {
        synchronized (files) {
            return files.get(row);
        }
    }

    public List<File> getFiles(int[] rows) {
        List<File> result = new ArrayList<File>();
        synchronized (files) {
            for (int row : rows) {
                result.add(files.get(row));
            }
        }
        return result;
    }

    public List<File> getAllFiles() {
        synchronized (files) {
            return new ArrayList<File>(files);
        }
    }

    public void removeRows(int[] rows) {
        // Sorts a copy, so the caller's array is untouched, then deletes from the highest index
        // down. For rows {3,1} it removes 3 and then 1, so no earlier removal shifts a later
        // index.
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        synchronized (files) {
            for (int i = sorted.length - 1; i >= 0; i--) {
                files.remove(sorted[i]);
            }
        }
        fireChanged();
    }

    public void removeAll() {
        synchronized (files) {
            files.clear();
        }
        fireChanged();
    }

    /**
     * On the event thread the change fires at once; from any other thread it is queued, so
     * listeners always run on the event thread.
     */
    private void fireChanged() {
        if (SwingUtilities.isEventDispatchThread()) {
            fireTableDataChanged();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireTableDataChanged();
                }
            });
        }
    }

    public int getRowCount() {
        synchronized (files) {
            return files.size();
        }
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return BUNDLE.getString(COLUMNS[column]);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        T file;
        synchronized (files) {
            // A queued change event can arrive after rows were removed, so the view may ask for a
            // row that is gone; null is returned instead of throwing.
            if (rowIndex >= files.size()) {
                return null;
            }
            file = files.get(rowIndex);
        }
        // Cases follow the order of COLUMNS; any index other than 0 to 2 falls through to the
        // status.
        switch (columnIndex) {
            case 0:
                return file.getName();
            case 1:
                return file.getParent();
            case 2:
                return formatSize(file.length());
            default:
                return file.getStatus();
        }
    }

    /** Rozmiar w postaci czytanej przez Comparators.getNumberComparator(), np. "3,32 MB". */
    static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        // Divides by 1024 until the value is below 1024 or the unit is GB. For example, 3481272
        // bytes gives 3399.68 and then 3.32, printed as "3,32 MB" with the Polish decimal comma; 5
        // TB stays "5120,00 GB", and 512 gives "512 B".
        String[] units = { "KB", "MB", "GB" };
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(new Locale("pl"), "%.2f %s", value, units[unit]);
    }
}
