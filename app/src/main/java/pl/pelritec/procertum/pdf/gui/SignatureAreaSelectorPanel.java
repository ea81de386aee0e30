/*
 * A Swing panel where the user opens a PDF, moves between its pages, drags a rectangle on the
 * rendered page and picks a picture file; the result is collected into signing properties. The
 * setters store a value and fire a property change. One listener, added in initEvents, sends
 * document and image changes on to the processing methods, which decode the file or load the
 * picture and refresh the fields. All page moves go through gotoPage, which checks the number
 * against the viewer's page count. getSignProperties turns the selected area from top-down
 * component coordinates into bottom-up PDF coordinates.
 */
package pl.pelritec.procertum.pdf.gui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.jpedal.PdfDecoder;
import org.jpedal.examples.simpleviewer.utils.FileFilterer;
import org.jpedal.exception.PdfException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pdf.PDFSignProperties;
import pl.pelritec.procertum.pdf.event.SelectionEvent;
import pl.pelritec.procertum.pdf.event.SelectionListener;

/**
 * Holds the state of one signing session: the chosen document and image files, the decoded
 * picture, the current page and the dragged area. Each change is published as a bound property of
 * this component.
 */
public class SignatureAreaSelectorPanel extends JPanel {

    private static final long serialVersionUID = -3624882408526268371L;

    /**
     * Logs decode, password and image-load failures, which are otherwise only shown in dialogs or
     * dropped.
     */
    private Logger logger = LoggerFactory.getLogger(SignatureAreaSelectorPanel.class);

    /**
     * Names of the properties fired by the setters below. Only the document and image names
     * trigger work inside this class; the area, buffered image and page names are there for
     * outside listeners.
     */
    protected static final String SELECTED_DOCUMENT_PROPERTY = "selectedDocument";
    protected static final String SELECTED_AREA_PROPERTY = "selectedArea";
    protected static final String SELECTED_IMAGE_PROPERTY = "selectedImage";
    protected static final String SELECTED_BUFFERED_IMAGE_PROPERTY = "selectedBufferedImage";
    protected static final String CURRENT_PAGE_PROPERTY ="currentPage";

    protected static final String APPROVE_ACTION_COMMAND = "approve.action";

    /**
     * Listeners called by fireActionListener, in the order they were added. A Vector is used, so
     * add and remove are synchronized.
     */
    private Vector<ActionListener> actionListeners = new Vector<ActionListener>();

    private JScrollPane scrollPane;
    private JTextField imagePathField;
    private JTextField pageNumberField;
    private JTextField documentPathField;
    private JLabel imagePreviewLabel;
    private JLabel pageCountLabel;

    private JFileChooser fileChooser;

    /**
     * The page renderer shown in the scroll pane. It is created lazily by getPdfDecoder, and every
     * page-count lookup and page decode goes through it.
     */
    private PdfSelectionViewer pageViewer;

    private File selectedDocumentFile;
    private File selectedImageFile;
    /**
     * Source of the ids given to fired ActionEvents. The first event gets id 0.
     */
    private int actionCounter;
    private Rectangle selectedArea;
    /**
     * One-based number of the shown page. It stays 0 until a document is loaded.
     */
    private int currentPage;
    private BufferedImage selectedBufferedImage;

    private com.lowagie.text.Rectangle signatureRectangle;
    private JPanel selectDocumentPanel;
    private JPanel imagePanel;
    private JPanel previewPanel;

    /**
     * initComponents must run first: it builds the fields and the viewer that the property
     * listener from initEvents later updates.
     */
    public SignatureAreaSelectorPanel() {
        initComponents();
        initEvents();
    }

    /**
     * Registers one listener on this panel's own property changes. The setters always pass null as
     * the old value, so Swing fires the event even when the same file is chosen again, and the
     * document is decoded again.
     */
    protected void initEvents() {
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (SELECTED_DOCUMENT_PROPERTY.equals(event.getPropertyName())) {
                    processSelectDocumentEvent();
                } else if (SELECTED_IMAGE_PROPERTY.equals(event.getPropertyName())) {
                    processSelectImageEvent();
                }

                // Lays out the panel again so that changed field texts, the page count and the
                // preview icon take effect.
                validate();
            }
        });
    }


    /**
     * Builds the layout. The PDF viewer sits in a scroll pane in the centre and page navigation
     * along the bottom. On the right, in order, are the document chooser, the image chooser and a
     * fixed-size image preview.
     */
    protected void initComponents() {
        setLayout(new BorderLayout(0, 0));
        scrollPane = new JScrollPane();
        add(scrollPane);

        JPanel bottomPanel = new JPanel();
        add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        JPanel navigationPanel = new JPanel();
        bottomPanel.add(navigationPanel);
        navigationPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        JLabel pageLabel = new JLabel("Strona");
        navigationPanel.add(pageLabel);

        pageNumberField = new JTextField();
        // Both losing focus and pressing Enter commit the typed page number, so leaving the field
        // with Tab also moves to that page.
        pageNumberField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                changedPageNoAction(e);
            }
        });
        pageNumberField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changedPageNoAction(e);
            }
        });
        pageNumberField.setHorizontalAlignment(SwingConstants.CENTER);
        navigationPanel.add(pageNumberField);
        pageNumberField.setColumns(3);

        JLabel separatorLabel = new JLabel(" z ");
        navigationPanel.add(separatorLabel);

        pageCountLabel = new JLabel("");
        // Fixed width, so the navigation row does not shift when the count goes from one digit to
        // two.
        pageCountLabel.setPreferredSize(new Dimension(24, 14));
        navigationPanel.add(pageCountLabel);

        JButton btnstart = new JButton("");
        btnstart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                gotoFirstPage();
            }
        });
        // The navigation icons are loaded from the classpath resources of the jpedal library.
        btnstart.setIcon(new ImageIcon(
                SignatureAreaSelectorPanel.class.getResource(
                        "/org/jpedal/examples/simpleviewer/res/start.gif")));
        bottomPanel.add(btnstart);

        JButton btnBack = new JButton("");
        btnBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                gotoPreviousPage();
            }
        });
        btnBack.setIcon(new ImageIcon(
                SignatureAreaSelectorPanel.class.getResource(
                        "/org/jpedal/examples/simpleviewer/res/back.gif")));
        bottomPanel.add(btnBack);

        JButton btnForwardButton = new JButton("");
        btnForwardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                gotoNextPage();
            }
        });
        btnForwardButton.setIcon(new ImageIcon(
                SignatureAreaSelectorPanel.class.getResource(
                        "/org/jpedal/examples/simpleviewer/res/forward.gif")));
        bottomPanel.add(btnForwardButton);

        JButton btnEnd = new JButton("");
        btnEnd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                gotoLastPage();
            }
        });
        btnEnd.setIcon(new ImageIcon(
                SignatureAreaSelectorPanel.class.getResource(
                        "/org/jpedal/examples/simpleviewer/res/end.gif")));
        bottomPanel.add(btnEnd);

        JPanel rightSidePanel = new JPanel();
        rightSidePanel.setPreferredSize(new Dimension(180, 10));
        add(rightSidePanel, BorderLayout.EAST);
        rightSidePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        selectDocumentPanel = new JPanel();
        rightSidePanel.add(selectDocumentPanel);
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[] { 135, 0 };
        gbl_panel.rowHeights = new int[] { 21, 21, 26, 0 };
        gbl_panel.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
        gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
        selectDocumentPanel.setLayout(gbl_panel);

        JLabel label = new JLabel("Ścieżka do dokumentu:");
        label.setPreferredSize(new Dimension(180, 16));
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.fill = GridBagConstraints.BOTH;
        gbc_label.insets = new Insets(0, 0, 5, 0);
        gbc_label.gridx = 0;
        gbc_label.gridy = 0;
        selectDocumentPanel.add(label, gbc_label);

        documentPathField = new JTextField();
        GridBagConstraints gbc_textField_1 = new GridBagConstraints();
        gbc_textField_1.fill = GridBagConstraints.BOTH;
        gbc_textField_1.insets = new Insets(0, 0, 5, 0);
        gbc_textField_1.gridx = 0;
        gbc_textField_1.gridy = 1;
        selectDocumentPanel.add(documentPathField, gbc_textField_1);
        documentPathField.setColumns(10);

        JButton btnOpenDocument = new JButton("Otwórz dokument");
        GridBagConstraints gbc_btnOpenDocument = new GridBagConstraints();
        gbc_btnOpenDocument.fill = GridBagConstraints.BOTH;
        gbc_btnOpenDocument.gridx = 0;
        gbc_btnOpenDocument.gridy = 2;
        selectDocumentPanel.add(btnOpenDocument, gbc_btnOpenDocument);
        btnOpenDocument.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectDocumentAction();
            }
        });

        imagePanel = new JPanel();
        rightSidePanel.add(imagePanel);
        GridBagLayout gbl_panel_1 = new GridBagLayout();
        gbl_panel_1.columnWidths = new int[] { 180, 0 };
        gbl_panel_1.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
        gbl_panel_1.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
        imagePanel.setLayout(gbl_panel_1);

        JLabel label_1 = new JLabel("Scieżka do obrazka:");
        GridBagConstraints gbc_label_1 = new GridBagConstraints();
        gbc_label_1.fill = GridBagConstraints.BOTH;
        gbc_label_1.insets = new Insets(0, 0, 5, 0);
        gbc_label_1.gridx = 0;
        gbc_label_1.gridy = 0;
        imagePanel.add(label_1, gbc_label_1);

        imagePathField = new JTextField();
        GridBagConstraints gbc_textField = new GridBagConstraints();
        gbc_textField.fill = GridBagConstraints.BOTH;
        gbc_textField.insets = new Insets(0, 0, 5, 0);
        gbc_textField.gridx = 0;
        gbc_textField.gridy = 1;
        imagePanel.add(imagePathField, gbc_textField);
        imagePathField.setColumns(10);

        JButton selectImageButton = new JButton("Wybierz obrazek");
        GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
        gbc_btnNewButton.fill = GridBagConstraints.BOTH;
        gbc_btnNewButton.insets = new Insets(0, 0, 5, 0);
        gbc_btnNewButton.gridx = 0;
        gbc_btnNewButton.gridy = 2;
        imagePanel.add(selectImageButton, gbc_btnNewButton);
        selectImageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectImageAction();
            }
        });

        JLabel label_2 = new JLabel("Podgląd obrazka:");
        GridBagConstraints gbc_label_2 = new GridBagConstraints();
        gbc_label_2.fill = GridBagConstraints.BOTH;
        gbc_label_2.insets = new Insets(0, 0, 5, 0);
        gbc_label_2.gridx = 0;
        gbc_label_2.gridy = 3;
        imagePanel.add(label_2, gbc_label_2);

        previewPanel = new JPanel();
        rightSidePanel.add(previewPanel);

        imagePreviewLabel = new JLabel("");
        previewPanel.add(imagePreviewLabel);
        imagePreviewLabel.setBorder(new LineBorder(new Color(0, 0, 0)));
        // The preview label is held at 180 by 120. processSelectImageEvent scales the picture to
        // this label's current size.
        imagePreviewLabel.setMinimumSize(new Dimension(180, 120));
        imagePreviewLabel.setMaximumSize(new Dimension(180, 120));
        imagePreviewLabel.setPreferredSize(new Dimension(180, 120));
        // Must stay after the scroll pane is created, because getPdfDecoder builds the viewer
        // around scrollPane and only does so on its first call.
        scrollPane.setViewportView(getPdfDecoder());
    }

    /**
     * Parses the field and moves to that page. Text that is not a number beeps and puts back the
     * current page number. A number that parses but is out of range is ignored and the typed text
     * stays: with 5 pages, typing 9 leaves "9" shown while page stays unchanged.
     */
    protected void changedPageNoAction(AWTEvent event) {
        String pageNumberText = pageNumberField.getText();
        try {
            int pageNumber = Integer.parseInt(pageNumberText);
            if (isValidPage(pageNumber)) {
                gotoPage(pageNumber);
                pageNumberField.setText(Integer.toString(getCurrentPage()));
            }

        } catch (NumberFormatException e) {
            logger.debug("Invalid page number: " + pageNumberText, e);
            Toolkit.getDefaultToolkit().beep();
            pageNumberField.setText(Integer.toString(getCurrentPage()));
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Fires CURRENT_PAGE_PROPERTY with a null old value, so listeners are told even when the
     * number does not change.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        firePropertyChange(CURRENT_PAGE_PROPERTY, null, currentPage);
    }

    protected void gotoFirstPage() {
        gotoPage(1);
    }

    /**
     * On page 1 this asks for page 0. gotoPage rejects it, so nothing happens. gotoNextPage on the
     * last page works the same way.
     */
    protected void gotoPreviousPage() {
        int currentPage = getCurrentPage();
        currentPage--;
        gotoPage(currentPage);
    }

    protected void gotoNextPage() {
        int currentPage = getCurrentPage();
        currentPage++;
        gotoPage(currentPage);
    }

    /**
     * Uses the viewer's page count as the target, so this does nothing while that count is below
     * 1.
     */
    protected void gotoLastPage() {
        gotoPage(pageViewer.getPageCount());
    }

    /**
     * Approving the dialog calls setSelectedDocument. Its property event then decodes the file
     * through processSelectDocumentEvent. Cancelling leaves the current document.
     */
    protected void selectDocumentAction() {
        JFileChooser fileChooser = getPdfFileChooser();
        int chooserDialogVal = fileChooser.showOpenDialog(this);
        if (chooserDialogVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            setSelectedDocument(file);
        }
    }

    protected void selectImageAction() {
        JFileChooser fileChooser = getImageFileChooser();
        int chooserDialogVal = fileChooser.showOpenDialog(this);
        if (chooserDialogVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            setSelectedImage(file);
        }
    }

    /**
     * The PDF and image choosers share one JFileChooser, so the last visited folder is kept
     * between them. The filters are reset on each call, so only the filter for the current purpose
     * is offered.
     */
    protected JFileChooser getPdfFileChooser() {
        JFileChooser fileChooser = getFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.resetChoosableFileFilters();
        fileChooser.addChoosableFileFilter(new FileFilterer(
            new String[] { "pdf"}, "PDF (*.pdf)"));
        return fileChooser;
    }

    protected JFileChooser getImageFileChooser() {
        JFileChooser fileChooser = getFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.resetChoosableFileFilters();
        fileChooser.addChoosableFileFilter(new FileFilterer(
            new String[] { "png", "gif", "jpg", "jpeg", "bmp"}, "Obrazki (*.png, *.gif, *.jpg, *.jpeg, *.bmp)"));
        return fileChooser;
    }

    /**
     * Creates the shared chooser on first use.
     */
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
        return fileChooser;
    }

    /**
     * Decodes the page first and only then updates currentPage and the field. If decoding throws,
     * the error is shown in a dialog and the panel still points at the previous page.
     */
    protected void gotoPage(int pageNumber) {
        if (!isValidPage(pageNumber)) {
            return;
        }

        try
        {
            pageViewer.decodePage(pageNumber);
            setCurrentPage(pageNumber);
            pageNumberField.setText(Integer.toString(pageNumber));
            pageViewer.invalidate();
            repaint();

        } catch (Exception e)	{
            logger.error("Nie można wczytać dokumentu PDF", e);
            JOptionPane.showMessageDialog(this, "Nie można otworzyć dokumentu." +
                "\n\n" + e.getMessage());
        }
    }

    /**
     * Accepts 1 up to the viewer's page count, inclusive. When the count is 0, no number passes.
     */
    private boolean isValidPage(int pageNumberParameter) {
        return pageNumberParameter >= 1 && pageNumberParameter <=
            pageViewer.getPageCount();
    }

    /**
     * Builds the viewer on first call and connects its selection callback to setSelectedArea, so
     * each dragged rectangle is stored and fired as SELECTED_AREA_PROPERTY. Calling this before
     * scrollPane exists would build the viewer with a null scroll pane.
     */
    public PdfSelectionViewer getPdfDecoder() {
        if (pageViewer == null) {
            pageViewer = new PdfSelectionViewer(scrollPane);
            pageViewer.addSelectionListener(new SelectionListener() {
                public void arreaSelected(SelectionEvent event) {
                    setSelectedArea(event.getSelectedArea());
                }
            });
        }
        return pageViewer;
    }

    public Rectangle getSelectedArea() {
        return selectedArea;
    }

    /**
     * The rectangle is in the viewer's coordinates, with the origin at the top left.
     * calculateITextRectangle converts it to page coordinates.
     */
    public void setSelectedArea(Rectangle selectedArea) {
        this.selectedArea = selectedArea;
        firePropertyChange(SELECTED_AREA_PROPERTY, null, selectedArea);
    }

    public File getSelectedDocument() {
        return selectedDocumentFile;
    }

    public void setSelectedDocument(File selectedDocument) {
        this.selectedDocumentFile = selectedDocument;
        firePropertyChange(SELECTED_DOCUMENT_PROPERTY, null, selectedDocument);
    }

    public File getSelectedImageFile() {
        return selectedImageFile;
    }

    public void setSelectedImage(File selectedImage) {
        this.selectedImageFile = selectedImage;
        firePropertyChange(SELECTED_IMAGE_PROPERTY, null, selectedImage);
    }

    public BufferedImage getSelectedBufferedImage() {
        return selectedBufferedImage;
    }

    /**
     * Fires with a null old value, so listeners are told even when the same picture is loaded
     * again.
     */
    public void setSelectedBufferedImage(BufferedImage bufferedImage) {
        this.selectedBufferedImage = bufferedImage;
        firePropertyChange(SELECTED_BUFFERED_IMAGE_PROPERTY, null, this.selectedBufferedImage);
    }

    /**
     * Closes any open file before opening the new one, so choosing another document replaces the
     * old one. Decryption must come before the first decodePage. The page is then set to scale
     * 1.0, and calculateITextRectangle applies no scale factor, so the two depend on each other.
     * Any failure is shown in a dialog and not rethrown, so the caller goes on updating the
     * fields.
     */
    protected void decodeDocument() {
        final PdfDecoder decoder = getPdfDecoder();
        try {
            decoder.closePdfFile();
            PdfDecoder.setFontReplacements(decoder);
            decoder.openPdfFile(getSelectedDocument().getPath());
            decryptDocument();
            decoder.decodePage(1);
            decoder.setPageParameters(1.0F, 1);
        } catch (Exception e) {
            logger.error("", e);
            JOptionPane.showMessageDialog(this, "Dokument nie może zosta" +
                    "ć otworzony." + "\n\nKomunikat błedu: " + e.getMessage());
        }
    }

    /**
     * Asks for a password only when the file is encrypted. If the user cancels, this returns with
     * the file still not viewable, and decodeDocument goes on to decodePage(1) anyway.
     */
    protected void decryptDocument() {
        PdfDecoder decoder = getPdfDecoder();
        if (decoder.isEncrypted()) {
            // The loop ends when the file becomes viewable. Cancelling the dialog returns
            // null, which stops prompting. A rejected password is logged and the prompt repeats.
            while (!decoder.isFileViewable()) {
                String userInput = JOptionPane.showInputDialog(
                        SignatureAreaSelectorPanel.this,
                        "Proszę podać hasło do dokumentu.");
                if (userInput == null) {
                    return;
                }
                if(userInput != null) {
                    try {
                        pageViewer.setEncryptionPassword(userInput);
                    } catch (PdfException e) {
                        logger.error("", e);
                    }
                }
            }
        }
    }

    /**
     * Builds the properties handed to the signer. The visible flag, rectangle and page number are
     * added together, and only when an area has been dragged. The image path is added on its own
     * whenever a picture was chosen. With neither, the properties stay empty, which describes an
     * invisible signature.
     */
    public PDFSignProperties getSignProperties() {
        PDFSignProperties pdfSignProperties = new PDFSignProperties();
        Rectangle selectedArea = getSelectedArea();
        if (selectedArea != null) {
            pdfSignProperties.put(
                "pdf.signature.visible", true);

            // The rectangle is computed against the media box of the current page, so it is only
            // correct while the page on which the area was dragged is still shown.
            com.lowagie.text.Rectangle iTextRectangle = calculateITextRectangle(selectedArea);
            pdfSignProperties.put("pdf.signature.rectangle", iTextRectangle);
            pdfSignProperties.put("pdf.signature.page.no", getCurrentPage());
        }
        File imgFile = getSelectedImageFile();
        System.out.println("imgFile: "+imgFile);
        if (imgFile != null) {
            pdfSignProperties.put("pdf.signature.image", imgFile.getPath());
        }

        return pdfSignProperties;
    }

    /**
     * Flips the vertical axis: the selection's y is measured down from the top edge, while PDF y
     * is measured up from the bottom of the media box. Example: media box height 842, selection
     * x=100, y=50, width 200, height 80; the lower y is 842-(50+80)=712, giving corners (100,712)
     * and (300,792). Width and height are kept; only y changes.
     */
    protected com.lowagie.text.Rectangle calculateITextRectangle(Rectangle selectionArea) {
        float llx = (float)selectionArea.getX();
        float y = (float)selectionArea.getY();
        float width = (float)selectionArea.getWidth();
        float height = (float)selectionArea.getHeight();
        // PDF page coordinates grow upwards from the bottom of the media box
        y = pageViewer.getPdfPageData().getMediaBoxHeight(getCurrentPage())-(y+height);
        return new com.lowagie.text.Rectangle(llx, y, llx+width, y+height);
    }

    /**
     * Adds a listener to the list that fireActionListener calls. The same listener added twice is
     * called twice.
     */
    public void addActionListeners(ActionListener actionListener) {
        actionListeners.add(actionListener);
    }

    public void removeActionListeners(ActionListener actionListener) {
        actionListeners.remove(actionListener);
    }

    /**
     * Sends one event, with a new id, to each registered listener in turn on the calling thread.
     */
    protected void fireActionListener(String actionCommand) {
        ActionEvent event = new ActionEvent(this, nextActionId(), actionCommand);
        event.setSource(this);
        for (ActionListener listener : actionListeners) {
            listener.actionPerformed(event);
        }
    }

    /**
     * Post-increment, so the id returned is the value before the step. Past Integer.MAX_VALUE the
     * counter wraps to negative ids.
     */
    private int nextActionId() {
        return actionCounter++;
    }

    /**
     * Reads the chosen file and stores the picture. The picture is then scaled to the preview
     * label, the path field is filled and the picture is handed to the viewer. If reading fails
     * with an IOException, the error is only logged: the previous picture, preview and path stay,
     * while selectedImageFile already holds the new file.
     */
    protected void processSelectImageEvent() {
        File selectedImage = getSelectedImageFile();
        try {
            BufferedImage bufferedImage = ImageIO.read(selectedImage);
            setSelectedBufferedImage(bufferedImage);
            Dimension imagePreviewSize = imagePreviewLabel.getSize();
            // The true argument is passed through to ImageUtil.scaleImage together with the
            // label's current size.
            ImageIcon topImageIcon = new ImageIcon(ImageUtil.
                    scaleImage(bufferedImage, imagePreviewSize, true));
            imagePreviewLabel.setIcon(topImageIcon);
            imagePathField.setText(selectedImage.getPath());
            // Gives the viewer the full-size picture, not the scaled preview.
            getPdfDecoder().setPageImage(bufferedImage);
            validate();
        } catch (IOException e) {
            logger.error("Nie można załadować obrazka", e);
        }
    }

    /**
     * Runs after the document property changes. It decodes the file, then shows its path and page
     * count, and resets the page to 1. setCurrentPage is used instead of gotoPage because
     * decodeDocument has already decoded page 1. These steps run even when decoding failed, so the
     * fields then show whatever the viewer reports.
     */
    protected void processSelectDocumentEvent() {
        decodeDocument();
        documentPathField.setText(getSelectedDocument().getPath());
        PdfSelectionViewer pdfDecoder = getPdfDecoder();
        pageCountLabel.setText(Integer.toString(pdfDecoder.getPageCount()));
        pageNumberField.setText(Integer.toString(1));
        setCurrentPage(1);
    }

    /**
     * Hides only the document path field and open button. A document can still be set through
     * setSelectedDocument.
     */
    public void setSelectDocumentVisible(boolean visible) {
        selectDocumentPanel.setVisible(visible);
    }
}
