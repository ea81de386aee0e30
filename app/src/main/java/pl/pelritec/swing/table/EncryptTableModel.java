/*
 * Ties the generic file table to encrypt entries: createFile wraps each accepted file by
 * constructing a FileToEncrypt on it.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;

/**
 * Model tabeli plikow typu FileToEncrypt.
 */
public class EncryptTableModel extends FileTableModel<FileToEncrypt> {

    private static final long serialVersionUID = 1L;

    @Override
    protected FileToEncrypt createFile(File file) throws IOException {
        return new FileToEncrypt(file);
    }
}
