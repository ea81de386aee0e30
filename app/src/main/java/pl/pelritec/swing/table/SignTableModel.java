/*
 * Ties the generic file table to signing entries: createFile wraps each accepted file in a
 * FileToSign.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;

/**
 * Model tabeli plikow typu FileToSign.
 */
public class SignTableModel extends FileTableModel<FileToSign> {

    private static final long serialVersionUID = 1L;

    @Override
    protected FileToSign createFile(File file) throws IOException {
        return new FileToSign(file);
    }
}
