/*
 * Ties the generic file table to decrypt entries: createFile wraps each accepted file by
 * constructing a FileToDecrypt on it.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;

/**
 * Model tabeli plikow typu FileToDecrypt.
 */
public class DecryptTableModel extends FileTableModel<FileToDecrypt> {

    private static final long serialVersionUID = 1L;

    @Override
    protected FileToDecrypt createFile(File file) throws IOException {
        return new FileToDecrypt(file);
    }
}
