/*
 * Singleton that holds the shared parent frame, window icon and last used directory, and shows the
 * program's modal windows: messages, overwrite questions, file and directory choosers, and
 * previews. Messages, questions and choosers go through onEdt. It builds the window directly when
 * already on the event thread, or hands it over with invokeAndWait and blocks until the result or
 * exception comes back. Choosers open in lastUsedDir, and rememberDir updates it after every
 * approved choice, so the next chooser starts where the previous one ended.
 */
package pl.pelritec.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.procertum.dialogs.CertificateFrame;
import pl.pelritec.procertum.dialogs.EnvelopedDataDialog;
import pl.pelritec.procertum.dialogs.EnvelopedDataFrame;
import pl.pelritec.procertum.dialogs.SignatureDialog;
import pl.pelritec.procertum.dialogs.SignatureFrame;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.swing.filefilters.AcceptAllExceptCipherFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptSignaturesFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptTimestampFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllFileFilter;
import pl.pelritec.swing.filefilters.EnvelopeFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.filefilters.SignsFileFilter;
import pl.pelritec.swing.table.FileToVerify;

/**
 * Wspolne okna programu: komunikaty bledow, wybor plikow i katalogow, pytania o nadpisanie oraz
 * podglad podpisu, certyfikatu, znacznika czasu i koperty. Okna wolane spoza watku zdarzen sa
 * pokazywane w watku zdarzen, a watek wolajacy czeka na wynik.
 */
public class Dialogs {

    private static final Logger log = LoggerFactory.getLogger(Dialogs.class);
    /**
     * Every label and title is looked up here by key; a missing key makes getString throw
     * MissingResourceException while the window is being built.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * Created lazily by getInstance.
     */
    private static Dialogs instance;

    /**
     * Owner of every dialog and the centre for decorate(); it stays null until initialize is
     * called, and the windows then have no owner frame.
     */
    private JFrame globalParent;
    private Image iconImage;
    /**
     * Absolute directory path; null makes JFileChooser start in its default directory.
     */
    private String lastUsedDir;

    private Dialogs() {
    }

    /**
     * Synchronized so that two threads calling at the same time cannot create two instances.
     */
    public static synchronized Dialogs getInstance() {
        if (instance == null) {
            instance = new Dialogs();
        }
        return instance;
    }

    /** Ustawia glowne okno programu jako rodzica wszystkich okien. */
    public static void initialize(JFrame parent) {
        getInstance().globalParent = parent;
    }

    public JFrame getGlobalParent() {
        return globalParent;
    }

    public void setIconImage(Image iconImage) {
        this.iconImage = iconImage;
    }

    public String getLastUsedDir() {
        return lastUsedDir;
    }

    public void setLastUsedDir(String lastUsedDir) {
        this.lastUsedDir = lastUsedDir;
    }

    /**
     * Runs task on the event thread and returns its value. Checked exceptions are wrapped in
     * IllegalStateException, and runtime exceptions are rethrown unchanged. The calling thread
     * blocks until the window closes, so this must not be used from code that holds a lock the
     * event thread needs.
     */
    private static <T> T onEdt(final Callable<T> task) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // One-element holders: the Runnable can capture only final locals, so the result and any
        // exception are passed back through these lists.
        final List<T> result = new ArrayList<T>(1);
        final List<Exception> error = new ArrayList<Exception>(1);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        result.add(task.call());
                    } catch (Exception e) {
                        error.add(e);
                    }
                }
            });
        } catch (Exception e) {
            // Covers interruption of the waiting thread and any InvocationTargetException from
            // invokeAndWait itself.
            throw new IllegalStateException(e);
        }
        if (error.isEmpty() == false) {
            // The task's own exception is rethrown in the calling thread, so callers see the same
            // failure as on the event thread.
            throw error.get(0) instanceof RuntimeException ? (RuntimeException) error.get(0) : new IllegalStateException(error.get(0));
        }
        // A task that returns null still adds one element, so get(0) is always present when no
        // exception was recorded.
        return result.get(0);
    }

    // ---------------------------------------------------------------- komunikaty

    public void showErrorDialog(final String message) {
        onEdt(new Callable<Object>() {
            public Object call() {
                JOptionPane.showMessageDialog(globalParent, message, bundle.getString("Dialogs.error.title"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
        });
    }

    public void showErrorDialog(final String message, final Throwable t) {
        onEdt(new Callable<Object>() {
            public Object call() {
                FaultUtils.showFault(globalParent, message, t);
                return null;
            }
        });
    }

    public void showErrorDialog(Throwable t) {
        showErrorDialog(null, t);
    }

    public void showInformationDialog(final String message) {
        onEdt(new Callable<Object>() {
            public Object call() {
                JOptionPane.showMessageDialog(globalParent, message, bundle.getString("Dialogs.information.title"), JOptionPane.INFORMATION_MESSAGE);
                return null;
            }
        });
    }

    public void showOperationCanceledDialog() {
        showInformationDialog(bundle.getString("Dialogs.operationCanceled.message"));
    }

    // ---------------------------------------------------------------- nadpisywanie

    public Overridable.Action showOverrideFileDialog(File file, boolean forAll, boolean cancelable) {
        // Plain files, envelopes and timestamps offer only overwrite and skip, plus their "all"
        // forms and cancel when asked for.
        return showOverrideDialog("Dialogs.override.file.message", file, true, false, false, forAll, cancelable);
    }

    public Overridable.Action showOverrideEnvelopeDialog(File file, boolean forAll, boolean cancelable) {
        return showOverrideDialog("Dialogs.override.envelope.message", file, true, false, false, forAll, cancelable);
    }

    public Overridable.Action showOverrideTimeStampDialog(File file, boolean forAll, boolean cancelable) {
        return showOverrideDialog("Dialogs.override.timestamp.message", file, true, false, false, forAll, cancelable);
    }

    /** Pyta, co zrobic z istniejacym podpisem: nadpisac, dodac podpis rownolegly, kontrasygnowac, pominac. */
    public Overridable.Action showOverrideSignatureDialog(File file, boolean doOverride, boolean doAdd, boolean doCounterSign,
            boolean forAll, boolean cancelable) {
        return showOverrideDialog("Dialogs.override.signature.message", file, doOverride, doAdd, doCounterSign, forAll, cancelable);
    }

    /**
     * Builds two parallel lists in which index i holds both the button label and the action it
     * returns. Example: with doOverride, forAll and cancelable true and the others false, labels
     * are [override, overrideAll, skip, skipAll, cancel] and actions are [OVERRIDE_ONCE,
     * OVERRIDE_ALL, SKIP_ONCE, SKIP_ALL, CANCEL]; clicking the fourth button sets value 3, which
     * maps to SKIP_ALL.
     */
    private Overridable.Action showOverrideDialog(final String messageKey, final File file, boolean doOverride, boolean doAdd,
            boolean doCounterSign, boolean forAll, boolean cancelable) {
        final List<String> labels = new ArrayList<String>();
        final List<Overridable.Action> actions = new ArrayList<Overridable.Action>();
        if (doOverride) {
            add(labels, actions, "Dialogs.override.override", Overridable.Action.OVERRIDE_ONCE, Overridable.Action.OVERRIDE_ALL, forAll);
        }
        if (doAdd) {
            add(labels, actions, "Dialogs.override.add", Overridable.Action.ADD_TO_EXISTING_SIGNATURE_ONCE,
                    Overridable.Action.ADD_TO_EXISTING_SIGNATURE_ALL, forAll);
        }
        if (doCounterSign) {
            add(labels, actions, "Dialogs.override.counterSign", Overridable.Action.COUNTER_SIGNATURE_ONCE,
                    Overridable.Action.COUNTER_SIGNATURE_ALL, forAll);
        }
        // Skip is always offered, so the first row is never empty.
        add(labels, actions, "Dialogs.override.skip", Overridable.Action.SKIP_ONCE, Overridable.Action.SKIP_ALL, forAll);
        if (cancelable) {
            labels.add(bundle.getString("Dialogs.override.cancel"));
            actions.add(Overridable.Action.CANCEL);
        }
        int choice = onEdt(new Callable<Integer>() {
            public Integer call() {
                // przyciski "... wszystkie" w drugim wierszu, aby pytanie miescilo sie na ekranie
                final JOptionPane pane = new JOptionPane(MessageFormat.format(bundle.getString(messageKey), file.getPath()),
                        JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION);
                // Buttons are split into rows by whether the enum name ends in _ALL; CANCEL and
                // the single-file actions go in the first row.
                JPanel once = new JPanel();
                JPanel all = new JPanel();
                for (int i = 0; i < labels.size(); i++) {
                    final int index = i;
                    JButton button = new JButton(labels.get(i));
                    button.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Setting the pane's value closes the dialog created by createDialog
                            // and records which button was pressed.
                            pane.setValue(index);
                        }
                    });
                    (actions.get(i).name().endsWith("_ALL") ? all : once).add(button);
                }
                JPanel rows = new JPanel(new GridLayout(0, 1));
                rows.add(once);
                if (all.getComponentCount() > 0) {
                    rows.add(all);
                }
                // The only option is the panel of rows, which replaces the standard JOptionPane
                // buttons.
                pane.setOptions(new Object[] { rows });
                JDialog dialog = pane.createDialog(globalParent, bundle.getString("Dialogs.override.title"));
                // The first button of the first row, the earliest single-file action added,
                // becomes the Enter key default.
                dialog.getRootPane().setDefaultButton((JButton) once.getComponent(0));
                dialog.setVisible(true);
                dialog.dispose();
                // Closing the window without a button leaves a non-Integer value, giving -1 and
                // therefore CANCEL, even when cancelable was false.
                return pane.getValue() instanceof Integer ? (Integer) pane.getValue() : -1;
            }
        });
        if (choice < 0) {
            return Overridable.Action.CANCEL;
        }
        return actions.get(choice);
    }

    /**
     * The "all" label key is the single-file key with the suffix All, for example
     * Dialogs.override.skip and Dialogs.override.skipAll.
     */
    private static void add(List<String> labels, List<Overridable.Action> actions, String key, Overridable.Action once,
            Overridable.Action all, boolean forAll) {
        labels.add(bundle.getString(key));
        actions.add(once);
        if (forAll) {
            labels.add(bundle.getString(key + "All"));
            actions.add(all);
        }
    }

    // ---------------------------------------------------------------- wybor plikow

    private JFileChooser createChooser(String titleKey) {
        // With lastUsedDir null, the chooser opens in its default directory.
        JFileChooser chooser = new JFileChooser(lastUsedDir);
        if (titleKey != null) {
            chooser.setDialogTitle(bundle.getString(titleKey));
        }
        return chooser;
    }

    /**
     * Keeps a selected directory as it is, otherwise takes the file's parent; for example
     * /home/u/a.pdf stores /home/u. A bare name with no parent leaves lastUsedDir unchanged.
     */
    private void rememberDir(File selected) {
        if (selected != null) {
            File dir = selected.isDirectory() ? selected : selected.getParentFile();
            if (dir != null) {
                lastUsedDir = dir.getAbsolutePath();
            }
        }
    }

    /**
     * Returns null on cancel. The first filter is preselected, and the chooser's all-files entry
     * stays available. Only the directory of the first selected file is remembered.
     */
    private File[] showOpenFilesDialog(final String titleKey, final FileFilter... filters) {
        return onEdt(new Callable<File[]>() {
            public File[] call() {
                JFileChooser chooser = createChooser(titleKey);
                chooser.setMultiSelectionEnabled(true);
                for (FileFilter filter : filters) {
                    chooser.addChoosableFileFilter(filter);
                }
                if (filters.length > 0) {
                    chooser.setFileFilter(filters[0]);
                }
                if (chooser.showOpenDialog(globalParent) != JFileChooser.APPROVE_OPTION) {
                    return null;
                }
                File[] files = chooser.getSelectedFiles();
                if (files.length > 0) {
                    rememberDir(files[0]);
                }
                return files;
            }
        });
    }

    /**
     * startDir, when given, replaces lastUsedDir as the starting directory. acceptAll decides
     * whether the all-files entry is offered next to the given filters.
     */
    private File showOpenFileDialog(final String titleKey, final File startDir, final boolean acceptAll, final FileFilter... filters) {
        return onEdt(new Callable<File>() {
            public File call() {
                JFileChooser chooser = createChooser(titleKey);
                if (startDir != null) {
                    chooser.setCurrentDirectory(startDir);
                }
                chooser.setAcceptAllFileFilterUsed(acceptAll);
                for (FileFilter filter : filters) {
                    chooser.addChoosableFileFilter(filter);
                }
                if (filters.length > 0) {
                    chooser.setFileFilter(filters[0]);
                }
                if (chooser.showOpenDialog(globalParent) != JFileChooser.APPROVE_OPTION) {
                    return null;
                }
                rememberDir(chooser.getSelectedFile());
                return chooser.getSelectedFile();
            }
        });
    }

    /** Pliki do podpisania. */
    public File[] showSelectFilesDialog() {
        // Several selection methods share this title and pass no filter, so they differ only by
        // name.
        return showOpenFilesDialog("Dialogs.selectFiles.title");
    }

    public File[] showSelectSignFilesDialog() {
        return showOpenFilesDialog("Dialogs.selectSignFiles.title", new SignsFileFilter());
    }

    public File[] showSelectFilesToEncryptDialog() {
        return showOpenFilesDialog("Dialogs.selectFiles.title");
    }

    public File[] showSelectFilesToDecryptDialog() {
        return showOpenFilesDialog("Dialogs.selectEnvelopeFiles.title", new EnvelopeFileFilter());
    }

    public File[] showSelectFilesToTimestampDialog() {
        return showOpenFilesDialog("Dialogs.selectFiles.title");
    }

    public File showSelectFileDialog() {
        return showOpenFileDialog("Dialogs.selectFile.title", null, true);
    }

    public File showSelectCryptogramFileDialog() {
        return showOpenFileDialog("Dialogs.selectCryptogramFile.title", null, true,
                new ExtensionFileFilter(bundle.getString("Dialogs.cryptogramFiles.description"), EnvelopeUtils.getCryptogramFileExtenstions()));
    }

    /** Wybor dokumentu podpisanego podpisem zewnetrznym; okno otwiera sie w katalogu podpisu. */
    public File showSelectSignedFileDialog(FileToVerify fileToVerify) {
        // Opens next to the signature file; the second overload sets acceptAll to false, so only
        // the given filters are offered.
        return showOpenFileDialog("Dialogs.selectSignedFile.title", fileToVerify.getAbsoluteFile().getParentFile(), true);
    }

    public File showSelectSignedFileDialog(FileToVerify fileToVerify, FileFilter[] filters) {
        return showOpenFileDialog("Dialogs.selectSignedFile.title", fileToVerify.getAbsoluteFile().getParentFile(), false, filters);
    }

    /** Okno zapisu; zwraca wybrany plik albo null. */
    public File showSaveAsDialog(final String title, final String path, final FileFilter filter) {
        // A path with a parent directory opens there with that file selected. A bare name such as
        // out.xml is placed in the chooser's current directory. No overwrite question is asked
        // here.
        return onEdt(new Callable<File>() {
            public File call() {
                JFileChooser chooser = createChooser(null);
                if (title != null) {
                    chooser.setDialogTitle(title);
                }
                if (path != null) {
                    File proposed = new File(path);
                    if (proposed.getParentFile() != null) {
                        chooser.setCurrentDirectory(proposed.getParentFile());
                    }
                    chooser.setSelectedFile(proposed.getParentFile() != null ? proposed : new File(chooser.getCurrentDirectory(), path));
                }
                if (filter != null) {
                    chooser.setFileFilter(filter);
                }
                if (chooser.showSaveDialog(globalParent) != JFileChooser.APPROVE_OPTION) {
                    return null;
                }
                rememberDir(chooser.getSelectedFile());
                return chooser.getSelectedFile();
            }
        });
    }

    /**
     * Wybor katalogu.
     * @param directoryOnly sam katalog (np. w ustawieniach), bez dodatkowych opcji
     * @param searchSubdirectoriesOption czy pokazac opcje przeszukiwania podkatalogow
     * @param fileFilterOption czy pokazac wybor filtra plikow
     */
    public SelectDirectoryResult showSelectDirectoryDialog(boolean directoryOnly, boolean searchSubdirectoriesOption, boolean fileFilterOption) {
        // The first filter given is the default in the filter combo box, with accept-all as the
        // alternative.
        return showSelectDirectory(directoryOnly, searchSubdirectoriesOption, fileFilterOption,
                new AcceptAllExceptSignaturesFileFilter(), new AcceptAllFileFilter());
    }

    public SelectDirectoryResult showSelectDirectoryToVerifyDialog(boolean directoryOnly, boolean searchSubdirectoriesOption, boolean fileFilterOption) {
        return showSelectDirectory(directoryOnly, searchSubdirectoriesOption, fileFilterOption, new SignsFileFilter(), new AcceptAllFileFilter());
    }

    public SelectDirectoryResult showSelectDirectoryToEncryptDialog(boolean directoryOnly, boolean searchSubdirectoriesOption, boolean fileFilterOption) {
        return showSelectDirectory(directoryOnly, searchSubdirectoriesOption, fileFilterOption,
                new AcceptAllExceptCipherFileFilter(), new AcceptAllFileFilter());
    }

    public SelectDirectoryResult showSelectDirectoryToDecryptDialog(boolean directoryOnly, boolean searchSubdirectoriesOption, boolean fileFilterOption) {
        // Decryption offers only the envelope filter, so the combo box has a single entry.
        return showSelectDirectory(directoryOnly, searchSubdirectoriesOption, fileFilterOption, new EnvelopeFileFilter());
    }

    public SelectDirectoryResult showSelectDirectoryToTimestampDialog(boolean directoryOnly, boolean searchSubdirectoriesOption, boolean fileFilterOption) {
        return showSelectDirectory(directoryOnly, searchSubdirectoriesOption, fileFilterOption,
                new AcceptAllExceptTimestampFileFilter(), new AcceptAllFileFilter());
    }

    /**
     * The checkbox and combo box are always created but are shown only when directoryOnly is false
     * and their option is on. When hidden, their defaults still feed the result: the box is
     * checked and the first filter is selected. The subdirectory flag is true only if
     * searchSubdirectoriesOption is set and the box is selected.
     */
    private SelectDirectoryResult showSelectDirectory(final boolean directoryOnly, final boolean searchSubdirectoriesOption,
            final boolean fileFilterOption, final FileFilter... filters) {
        return onEdt(new Callable<SelectDirectoryResult>() {
            public SelectDirectoryResult call() {
                JFileChooser chooser = createChooser("Dialogs.selectDirectory.title");
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setAcceptAllFileFilterUsed(false);
                JCheckBox subdirectories = new JCheckBox(bundle.getString("Dialogs.searchSubdirectories.text"), true);
                javax.swing.JComboBox filterCombo = new javax.swing.JComboBox();
                for (FileFilter filter : filters) {
                    filterCombo.addItem(new FilterItem(filter));
                }
                if (directoryOnly == false && (searchSubdirectoriesOption || fileFilterOption)) {
                    JPanel accessory = new JPanel(new BorderLayout());
                    if (searchSubdirectoriesOption) {
                        accessory.add(subdirectories, BorderLayout.NORTH);
                    }
                    if (fileFilterOption) {
                        accessory.add(filterCombo, BorderLayout.SOUTH);
                    }
                    chooser.setAccessory(accessory);
                }
                if (chooser.showOpenDialog(globalParent) != JFileChooser.APPROVE_OPTION) {
                    return null;
                }
                File dir = chooser.getSelectedFile();
                rememberDir(dir);
                // The cast is valid because the combo box holds only FilterItem entries, and each
                // caller passes at least one filter.
                FileFilter filter = fileFilterOption ? ((FilterItem) filterCombo.getSelectedItem()).filter : null;
                return new SelectDirectoryResult(dir, searchSubdirectoriesOption && subdirectories.isSelected(), filter);
            }
        });
    }

    /**
     * Wraps a filter so the combo box shows its description through toString.
     */
    private static class FilterItem {
        final FileFilter filter;

        FilterItem(FileFilter filter) {
            this.filter = filter;
        }

        @Override
        public String toString() {
            return filter.getDescription();
        }
    }

    // ---------------------------------------------------------------- podglady

    private void decorate(Window window) {
        // Called after a window is built and before it is shown; setLocationRelativeTo centres the
        // window on globalParent.
        if (iconImage != null) {
            window.setIconImage(iconImage);
        }
        window.setLocationRelativeTo(globalParent);
    }

    /**
     * Built on the event thread through onEdt, like the messages and choosers.
     */
    public void showPreviewSignatureDialog(final InputStream signature) {
        onEdt(new Callable<Object>() {
            public Object call() {
                SignatureDialog dialog = new SignatureDialog(globalParent, signature);
                decorate(dialog);
                dialog.setVisible(true);
                return null;
            }
        });
    }

    /**
     * The stream opened here is closed as soon as the preview call returns, whether or not it
     * threw.
     */
    public void showPreviewSignatureDialog(String signaturePath) throws IOException {
        InputStream in = new FileInputStream(signaturePath);
        try {
            showPreviewSignatureDialog(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /** Samodzielne okno podpisu (zamkniecie konczy program). */
    public void showPreviewSignatureFrame(String signaturePath) {
        // Errors are logged and shown in an error dialog instead of being thrown. The frame is
        // built on the calling thread, without onEdt.
        try {
            InputStream in = new FileInputStream(signaturePath);
            try {
                SignatureFrame frame = new SignatureFrame(in);
                decorate(frame);
                frame.setVisible(true);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } catch (IOException | IllegalArgumentException ex) {
            log.error("Błąd podczas otwierania pliku podpisu", ex);
            showErrorDialog(ex);
        }
    }

    public void showPreviewTimestampDialog(File timestampFile) throws IOException {
        // Timestamp files are opened with the same viewer as signatures.
        showPreviewSignatureDialog(timestampFile.getPath());
    }

    public void showPreviewTimestampFrame(File timestampFile) {
        showPreviewSignatureFrame(timestampFile.getPath());
    }

    public void showPreviewCertificateDialog(X509Certificate certificate) throws CertificateException {
        // Unlike the message methods, this builds the dialog on the calling thread; a
        // CertificateException from the constructor reaches the caller.
        CertificateDialog dialog = new CertificateDialog(globalParent, certificate);
        decorate(dialog);
        dialog.setVisible(true);
    }

    public void showPreviewCertificateFrame(X509Certificate certificate) {
        // Any exception from building the frame is logged and reported in an error dialog instead
        // of being passed on.
        try {
            CertificateFrame frame = new CertificateFrame(certificate);
            decorate(frame);
            frame.setVisible(true);
        } catch (Exception ex) {
            log.error("Błąd podczas wyświetlania certyfikatu", ex);
            showErrorDialog(ex);
        }
    }

    public void showPreviewEnvelopeDialog(File envelopeFile) throws IOException, PKIException {
        // Exceptions from the dialog constructor are passed to the caller unchanged, unlike
        // showPreviewEnvelopeFrame, which reports them itself.
        EnvelopedDataDialog dialog = new EnvelopedDataDialog(globalParent, true, envelopeFile);
        decorate(dialog);
        dialog.setVisible(true);
    }

    public void showPreviewEnvelopeFrame(File envelopeFile) {
        try {
            EnvelopedDataFrame frame = new EnvelopedDataFrame(envelopeFile);
            decorate(frame);
            frame.setVisible(true);
        } catch (Exception ex) {
            log.error("Błąd podczas otwierania koperty", ex);
            showErrorDialog(ex);
        }
    }
}
