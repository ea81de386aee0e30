/*
 * Ties the generic file table to timestamp entries: createFile wraps each accepted file in a
 * FileToTimestamp.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;

/**
 * Model tabeli plikow typu FileToTimestamp.
 */
public class TimestampTableModel extends FileTableModel<FileToTimestamp> {

    private static final long serialVersionUID = 1L;

    @Override
    protected FileToTimestamp createFile(File file) throws IOException {
        return new FileToTimestamp(file);
    }
}
