/*
 * Ties the generic file table to verify entries: createFile wraps each accepted file in a
 * FileToVerify.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;

/**
 * Model tabeli plikow typu FileToVerify.
 */
public class VerifyTableModel extends FileTableModel<FileToVerify> {

    private static final long serialVersionUID = 1L;

    @Override
    protected FileToVerify createFile(File file) throws IOException {
        return new FileToVerify(file);
    }
}
