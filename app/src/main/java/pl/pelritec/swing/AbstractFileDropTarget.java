/*
 * Makes a component a copy-only drop target for file lists. drop() rejects anything that is not a
 * Java file list, reads the list and completes the drop. Later, on the event thread, it hands each
 * file that passes the filters to the subclass's processFile. Filters are combined with OR, and an
 * empty array lets every file through. Since the files are handled after dropComplete, processFile
 * runs once the drag-and-drop exchange has already ended.
 */
package pl.pelritec.swing;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cel upuszczania plikow na komponent: kazdy upuszczony plik (przepuszczony przez filtry, jesli
 * sa) trafia do processFile() w watku zdarzen, po zakonczeniu samego upuszczania.
 */
public abstract class AbstractFileDropTarget extends DropTarget {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(AbstractFileDropTarget.class);

    /**
     * Never null here when the one-argument constructor is used, because it passes an empty array,
     * which accepts everything.
     */
    private final FileFilter[] filters;

    public AbstractFileDropTarget(Component component) {
        this(component, new FileFilter[0]);
    }

    public AbstractFileDropTarget(Component component, FileFilter[] filters) {
        // Passing the component registers this object as its drop target; ACTION_COPY is the only
        // action offered to drag sources.
        super(component, DnDConstants.ACTION_COPY, null);
        this.filters = filters;
    }

    /** Obsluga jednego upuszczonego pliku lub katalogu. */
    public abstract void processFile(DropTargetDropEvent dtde, File file);

    /**
     * Example: with filters {pdfFilter, xmlFilter}, a file passes if either accepts it; with no
     * filters, the first return lets every file through.
     */
    private boolean accepted(File file) {
        if (filters.length == 0) {
            return true;
        }
        for (FileFilter filter : filters) {
            if (filter.accept(file)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void drop(final DropTargetDropEvent dtde) {
        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) == false) {
            dtde.rejectDrop();
            return;
        }
        // The drop must be accepted before getTransferData is called, otherwise the transfer data
        // cannot be read.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        final List<?> files;
        try {
            files = (List<?>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
        } catch (Exception e) {
            log.error("Błąd podczas odczytu upuszczonych plików", e);
            dtde.dropComplete(false);
            return;
        }
        // The drop is completed before any file is processed, so the drag source is not kept
        // waiting while processFile does its work.
        dtde.dropComplete(true);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Object o : files) {
                    File file = (File) o;
                    if (accepted(file)) {
                        try {
                            processFile(dtde, file);
                        } catch (InvalidDnDOperationException e) {
                            log.debug("Pominięto upuszczony element: " + file);
                        }
                    }
                }
            }
        });
    }
}
