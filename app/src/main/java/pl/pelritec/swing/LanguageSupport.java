/*
 * Supplies Polish texts for the standard Swing option pane, file chooser and colour chooser. The
 * constructor writes them into the UIManager defaults when it is given a Polish locale. The static
 * table is the only state and no instance fields are kept, so constructing the object is its whole
 * effect. It has to run before the affected dialogs are built, because they read these keys when
 * they are created.
 */
package pl.pelritec.swing;

import java.util.Locale;

import javax.swing.UIManager;

/**
 * Teksty standardowych okien Swing (komunikaty, wybor plikow) w jezyku polskim, ktorego JDK nie
 * dostarcza. Dla innych jezykow zostaja teksty JDK.
 */
public class LanguageSupport {

    /**
     * Each row is a pair of UIManager key and Polish text. The constructor reads the key from
     * index 0 and the text from index 1.
     */
    private static final String[][] POLISH = {
        { "OptionPane.yesButtonText", "Tak" },
        { "OptionPane.noButtonText", "Nie" },
        { "OptionPane.okButtonText", "OK" },
        { "OptionPane.cancelButtonText", "Anuluj" },
        { "OptionPane.inputDialogTitle", "Dane" },
        { "OptionPane.messageDialogTitle", "Komunikat" },
        { "OptionPane.titleText", "Wybierz opcję" },
        { "FileChooser.openButtonText", "Otwórz" },
        { "FileChooser.openButtonToolTipText", "Otwórz wybrany plik" },
        { "FileChooser.saveButtonText", "Zapisz" },
        { "FileChooser.saveButtonToolTipText", "Zapisz wybrany plik" },
        { "FileChooser.cancelButtonText", "Anuluj" },
        { "FileChooser.cancelButtonToolTipText", "Zamknij okno wyboru pliku" },
        { "FileChooser.openDialogTitleText", "Otwórz" },
        { "FileChooser.saveDialogTitleText", "Zapisz" },
        { "FileChooser.lookInLabelText", "Szukaj w:" },
        { "FileChooser.saveInLabelText", "Zapisz w:" },
        { "FileChooser.fileNameLabelText", "Nazwa pliku:" },
        { "FileChooser.folderNameLabelText", "Nazwa katalogu:" },
        { "FileChooser.filesOfTypeLabelText", "Pliki typu:" },
        { "FileChooser.acceptAllFileFilterText", "Wszystkie pliki" },
        { "FileChooser.upFolderToolTipText", "W górę" },
        { "FileChooser.homeFolderToolTipText", "Katalog domowy" },
        { "FileChooser.newFolderToolTipText", "Utwórz nowy katalog" },
        { "FileChooser.listViewButtonToolTipText", "Lista" },
        { "FileChooser.detailsViewButtonToolTipText", "Szczegóły" },
        { "FileChooser.fileNameHeaderText", "Nazwa" },
        { "FileChooser.fileSizeHeaderText", "Rozmiar" },
        { "FileChooser.fileTypeHeaderText", "Typ" },
        { "FileChooser.fileDateHeaderText", "Zmodyfikowany" },
        { "FileChooser.directoryOpenButtonText", "Otwórz" },
        { "ColorChooser.okText", "OK" },
        { "ColorChooser.cancelText", "Anuluj" },
    };

    public LanguageSupport(Locale locale) {
        // Only the language part is compared, so pl and pl_PL both match. A null locale throws
        // NullPointerException here.
        if ("pl".equals(locale.getLanguage())) {
            for (String[] entry : POLISH) {
                // UIManager.put stores the value in the application-level defaults, which override
                // the look and feel's own values.
                UIManager.put(entry[0], entry[1]);
            }
        }
    }
}
