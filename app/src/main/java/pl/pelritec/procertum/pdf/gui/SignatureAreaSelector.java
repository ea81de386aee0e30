/*
 * Shows a PDF one page at a time in a scroll pane through a UniPdfDecoder. The user can move
 * between pages and draw the rectangle where a signature goes, and that rectangle is turned into
 * PDF coordinates for iText. Most state changes go through firePropertyChange with a name
 * constant, and the single listener registered in initEvents dispatches on that name to a process
 * method. Setting a document decodes it, reads its page count and sets page 1, and that page event
 * refreshes the page field, the buttons and the signature symbol. The signature image and the
 * signer location, reason and common name are passed on to the decoder for drawing.
 */
package pl.pelritec.procertum.pdf.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jpedal.PdfDecoder;
import org.jpedal.objects.PdfPageData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pdf.event.SelectionEvent;
import pl.pelritec.procertum.pdf.event.SelectionListener;

@SuppressWarnings("serial")
public class SignatureAreaSelector extends JPanel {

	private static final long serialVersionUID = 1062826410028781650L;

	// logger
	private static final Logger log	= LoggerFactory.getLogger(SignatureAreaSelector.class);
	
	private final static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");

	/**
	 * These names serve two roles: the setters pass them to firePropertyChange, and the listener
	 * in initEvents matches them to pick a handler, so renaming one side alone breaks the
	 * dispatch.
	 */
	protected static final String SELECTED_DOCUMENT_PROPERTY = "selectedDocument";
	protected static final String SELECTED_AREA_PROPERTY = "selectedArea";
	protected static final String SELECTED_IMAGE_PROPERTY = "selectedImage";
	protected static final String SELECTED_BUFFERED_IMAGE_PROPERTY = "selectedBufferedImage";
	protected static final String PAGE_NO_CHANGED_EVENT = "page.number.changed.event";
	protected static final String SIGNER_LOCATION_ATTRIBUTE_CHANGED_EVENT = "signer.location.attribute.changed.event";
	protected static final String SIGNATURE_REASON_ATTRIBUTE_CHANGED_EVENT = "signature.reason.attribute.changed.event";
	protected static final String SIGNER_COMMON_NAME_ATTRIBUTE_CHANGED_EVENT = "signer.common.name.attribute.changed.event";
	protected static final String APPROVE_ACTION_COMMAND = "approve.action";

	/**
	 * Holds only the ActionListener entries added through addActionListeners; fireActionListener
	 * notifies them with a command string.
	 */
	private EventListenerList actionListeners = new EventListenerList();

	private UniPdfDecoder pdfDecoder;

	/**
	 * The file and the stream are exclusive sources: each setSelectedDocument overload nulls the
	 * other, and processSelectDocumentEvent tries the file first, then the stream.
	 */
	private File _selectedDocument;
	private InputStream _selectedDocumentStream;

	private BufferedImage _selectedImage;
	
	/**
	 * Source of ActionEvent ids; the post-increment gives the first event id 0, the next 1, and so
	 * on.
	 */
	private int _nextActionId;

	/**
	 * Wybrany obszar.
	 */
	private Rectangle _selectedArea;
	


	/**
	 * Bieżący numer strony dokumentu.
	 */
	private int currentPage;

	/**
	 * Numer wybranej strony dokumentu.
	 */
	private int selectedPageNo;

	/**
	 * Ilość stron dokumentu.
	 */
	private int pageCount;
	
	private String signerLocation;
	private String signatureReason;
	private String signerCommonName;
	
	/**
	 * Set false at the start of processSelectDocumentEvent and true only after
	 * decodeDocument(InputStream) has opened the document and decoded page 1, so a failed open
	 * skips setting up the page count and navigation.
	 */
	private boolean documentDecoded;
	

	private JButton btnFirstPage;
	private JButton btnLastPage;
	private JButton btnNextPage;
	private JButton btnPreviousPage;
	private JLabel jLabel1;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JScrollPane jScrollPane1;
	private JLabel labelPage;
	private JLabel lblLastPageNo;
	private JTextField textPageNo;
	private UniPdfDecoder uniPdfDecoder;

	public SignatureAreaSelector() {
		super();
		initComponents();
		initEvents();
	}


	private void initComponents() {
		this.jScrollPane1 = new JScrollPane();
		jScrollPane1.getVerticalScrollBar().setUnitIncrement(10);
		jScrollPane1.getHorizontalScrollBar().setUnitIncrement(10);
		
		// pdfDecoder and uniPdfDecoder refer to the same decoder; it gets the scroll pane and is
		// also set as that pane's viewport view below.
		this.pdfDecoder = this.uniPdfDecoder = new UniPdfDecoder(jScrollPane1);
		// Each rectangle drawn in the decoder goes to setSelectedArea, whose event then records
		// the page on screen as the selected page.
		pdfDecoder.addSelectionListener(new SelectionListener() {
			@Override
			public void arreaSelected(SelectionEvent e) {
				setSelectedArea(e.getSelectedArea());
			}
		});

		this.jPanel1 = new JPanel();
		this.jPanel2 = new JPanel();
		labelPage = new JLabel();
		textPageNo = new JTextField();
		jLabel1 = new JLabel();
		lblLastPageNo = new JLabel();
		jPanel3 = new JPanel();
		btnFirstPage = new JButton();
		btnPreviousPage = new JButton();
		btnNextPage = new JButton();
		btnLastPage = new JButton();

		setLayout(new BorderLayout());

		uniPdfDecoder.setBackground(new Color(86, 86, 86));
		jScrollPane1.setViewportView(uniPdfDecoder);

		add(jScrollPane1, BorderLayout.CENTER);

		jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

		jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

		labelPage.setLabelFor(textPageNo);
		
		// This local bundle shadows the static field and loads the same base name.
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");
		labelPage.setText(bundle.getString("SignatureAreaSelector.labelPage.text"));
		jPanel2.add(labelPage);

		textPageNo.setColumns(3);
		textPageNo.setHorizontalAlignment(JTextField.CENTER);
		textPageNo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onPageNumberEnter(evt);
			}
		});
		jPanel2.add(textPageNo);

		jLabel1.setText(" / ");
		jPanel2.add(jLabel1);

		// Placeholder text until processSelectDocumentEvent writes the decoded page count here.
		lblLastPageNo.setText("null");
		jPanel2.add(lblLastPageNo);

		jPanel1.add(jPanel2);

		btnFirstPage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/jpedal/examples/viewer/res/fback.gif"))); // NOI18N
		btnFirstPage.setToolTipText(bundle.getString("SignatureAreaSelector.action.firstPage"));
		btnFirstPage.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnFirstPageActionPerformed(evt);
			}
		});
		jPanel3.add(btnFirstPage);

		btnPreviousPage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/jpedal/examples/viewer/res/back.gif"))); // NOI18N
		btnPreviousPage.setToolTipText(bundle.getString("SignatureAreaSelector.action.previousPage"));
		btnPreviousPage.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnPreviousPageActionPerformed(evt);
			}
		});
		jPanel3.add(btnPreviousPage);

		btnNextPage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/jpedal/examples/viewer/res/forward.gif"))); // NOI18N
		btnNextPage.setToolTipText(bundle.getString("SignatureAreaSelector.action.nextPage"));
		btnNextPage.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnNextPageActionPerformed(evt);
			}
		});
		jPanel3.add(btnNextPage);

		btnLastPage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/jpedal/examples/viewer/res/fforward.gif"))); // NOI18N
		btnLastPage.setToolTipText(bundle.getString("SignatureAreaSelector.action.lastPage"));
		btnLastPage.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnLastPageActionPerformed(evt);
			}
		});
		jPanel3.add(btnLastPage);

		jPanel1.add(jPanel3);

		add(jPanel1, java.awt.BorderLayout.SOUTH);
	}


	private void btnFirstPageActionPerformed(java.awt.event.ActionEvent evt) {
		gotoFirstPage();
	}


	private void btnPreviousPageActionPerformed(java.awt.event.ActionEvent evt) {
		gotoPreviousPage();
	}


	private void btnNextPageActionPerformed(java.awt.event.ActionEvent evt) {
		gotoNextPage();
	}


	private void btnLastPageActionPerformed(java.awt.event.ActionEvent evt) {
		gotoLastPage();
	}


	private void onPageNumberEnter(java.awt.event.ActionEvent evt) {
		changedPageNoAction();
	}

	/**
	 * Rejestruje obsługę zmian właściwości komponentu.
	 */
	private void initEvents() {
		// This listener receives every property change of the panel, Swing's own included, and
		// validate runs after each one whether or not a name matched.
		addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(SELECTED_DOCUMENT_PROPERTY.equals(evt.getPropertyName())) {
					processSelectDocumentEvent();
				} else if(SELECTED_IMAGE_PROPERTY.equals(evt.getPropertyName())) {
					processSelectImageEvent();
				} else if(PAGE_NO_CHANGED_EVENT.equals(evt.getPropertyName())) {
					processPageNoChangedEvent(evt);
				} else if(SELECTED_AREA_PROPERTY.equals(evt.getPropertyName())) {
					processSelectedAreaEvent(evt);
				} else if(SIGNER_LOCATION_ATTRIBUTE_CHANGED_EVENT.equals(evt.getPropertyName())) {
					processSignerLocationChanged(evt);
				} else if(SIGNATURE_REASON_ATTRIBUTE_CHANGED_EVENT.equals(evt.getPropertyName())) {
					processSignatureReasonChanged(evt);
				} else if(SIGNER_COMMON_NAME_ATTRIBUTE_CHANGED_EVENT.equals(evt.getPropertyName())) {
					processSignerCommonNameChanged(evt);
				}
				
				validate();
			}
		});
	}

	/**
	 * @param evt
	 */
	protected void processSelectedAreaEvent(PropertyChangeEvent evt) {
		// The selection is tied to whichever page is shown when the rectangle is drawn;
		// calculateITextRectangle reads page geometry for this number.
		setSelectedPageNo(currentPage);
	}


	protected void changedPageNoAction(){
		// Handles Enter in the page field. Example with 5 pages: "3" moves to page 3 and rewrites
		// the field. "7" fails isPageNumberValid and "abc" throws NumberFormatException; both
		// leave pageChanged false, so the panel beeps, restores the current number and shows the
		// error with the typed text.
		String numberValue = textPageNo.getText();

		boolean pageChanged = false;

		try {
			int pageNo = Integer.parseInt(numberValue);

			if(isPageNumberValid(pageNo)) {
				gotoPage(pageNo);
				textPageNo.setText(Integer.toString(getCurrentPage()));
				pageChanged = true;
			}
		} catch(NumberFormatException ex) {

			log.debug("Niepoprawny numer strony: " +numberValue, ex);
		}

		if(!pageChanged) {
			Toolkit.getDefaultToolkit().beep();
			textPageNo.setText(Integer.toString(getCurrentPage()));
			JOptionPane.showMessageDialog(this,
					MessageFormat.format(bundle.getString("SignatureAreaSelector.errorChangingPage"), numberValue));
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}


	/**
	 * @param currentPage the currentPage to set
	 */
	protected void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;

		// The int overload fires only when old and new differ, and -1 is never a valid page, so
		// every call with a real page fires, even for the page already shown;
		// processPageNoChangedEvent then refreshes the field, the buttons and the symbol.
		firePropertyChange(PAGE_NO_CHANGED_EVENT, -1, currentPage);
	}


	/**
	 * Przejdź do pierwszej strony dokumentu.
	 */
	protected void gotoFirstPage() {
		gotoPage(1);
	}


	/**
	 * Przejdź do poprzedniej strony dokumentu.
	 */
	protected void gotoPreviousPage() {
		// On page 1 this asks for page 0, which gotoPage rejects, so nothing happens; gotoNextPage
		// on the last page behaves the same way.
		int page = getCurrentPage();
		page--;

		gotoPage(page);
	}


	/**
	 * Przejdź do następnej strony dokumentu.
	 */
	protected void gotoNextPage() {
		int page = getCurrentPage();
		page++;

		gotoPage(page);
	}


	/**
	 * Przejdź do ostatniej strony dokumentu.
	 */
	protected void gotoLastPage() {
		// Before any document is decoded pageCount is 0, so isPageNumberValid rejects this and
		// every other navigation call.
		gotoPage(pageCount);
	}


	/**
	 * @param pageNo
	 */
	protected void gotoPage(int pageNo) {
		// Numbers out of range are ignored silently here; only changedPageNoAction reports them to
		// the user.
		if(!isPageNumberValid(pageNo)) {
			return;
		}

		try {
			// The order matters: decode the page, set the decoder again as viewport view so the
			// pane picks up its size, then call setCurrentPage so listeners see a page that is
			// already decoded. If decoding throws, setCurrentPage is skipped and the old page
			// stays current, and the catch block writes that page back into the field.
			pdfDecoder.decodePage(pageNo);
			pdfDecoder.invalidate();
			jScrollPane1.setViewportView(getPdfDecoder());
			setCurrentPage(pageNo);

			repaint();

			// reset scrollbar position
			resetScrollBarPosition();

		} catch (Exception ex) {
			log.error("Nie można przejść do wybranej strony dokumentu PDF", ex);

			Toolkit.getDefaultToolkit().beep();
			textPageNo.setText(Integer.toString(getCurrentPage()));
			JOptionPane.showMessageDialog(this,
					MessageFormat.format(bundle.getString("SignatureAreaSelector.errorChangingPage"), pageNo));
		}
	}

	private void resetScrollBarPosition() {
		JScrollBar verticalScrollBar = jScrollPane1.getVerticalScrollBar();
		JScrollBar horizontalScrollBar = jScrollPane1.getHorizontalScrollBar();
		// Scrolls to the top-left so each new page starts at its beginning rather than at the
		// previous page's offset.
		verticalScrollBar.setValue(verticalScrollBar.getMinimum());
		horizontalScrollBar.setValue(horizontalScrollBar.getMinimum());
	}

	/**
	 * @param pageNo
	 * @return
	 */
	private boolean isPageNumberValid(int pageNo) {
		// Pages are 1-based and the range 1 to pageCount is inclusive.
		return (pageNo >= 1) && (pageNo <= pageCount);
	}


	/**
	 * @return the pdfDecoder
	 */
	public UniPdfDecoder getPdfDecoder() {
		return pdfDecoder;
	}


	/**
	 * @return Rectangle
	 */
	private Rectangle getSelectedAreaRectangle() {
		return _selectedArea;
	}

	/**
	 * @return _selectedPage
	 */
	public int getSelectedPageNo() {
		return selectedPageNo;
	}


	/**
	 * @param page the selectedPageNo to set
	 */
	protected void setSelectedPageNo(int page) {
		this.selectedPageNo = page;
	}

	/**
	 * @return rectangle or null
	 */
	public com.lowagie.text.Rectangle getSelectedArea() {
		// Converts the stored screen rectangle to PDF coordinates; returns null while nothing is
		// selected.
		return calculateITextRectangle(getSelectedAreaRectangle());
	}

	/**
	 * Ustawianie zaznaczonego obszaru
	 */
	protected void setSelectedArea(Rectangle selectedArea) {
		_selectedArea = selectedArea;

		firePropertyChange(SELECTED_AREA_PROPERTY, null, selectedArea);
	}
	
	/**
	 * @return selectedDocument
	 */
	public File getSelectedDocument() {
		return _selectedDocument;
	}

	/**
	 * @param selectedDocument the selectedDocument to set
	 */
	public void setSelectedDocument(File selectedDocument) {
		// The event fires with old value null, so it fires even when the same file is set again
		// and always triggers a new decode.
		_selectedDocumentStream = null;
		_selectedDocument = selectedDocument;

		firePropertyChange(SELECTED_DOCUMENT_PROPERTY, null, selectedDocument);
	}


	/**
	 * @param stream
	 */
	public void setSelectedDocument(InputStream stream) {
		_selectedDocument = null;
		_selectedDocumentStream = stream;

		firePropertyChange(SELECTED_DOCUMENT_PROPERTY, null, _selectedDocumentStream);
	}


	/**
	 * @return the selectedDocumentStream
	 */
	protected InputStream getSelectedDocumentStream() {
		return _selectedDocumentStream;
	}

	
	/**
	 * @param selectedImage
	 */
	public void setSelectedImageFile(File selectedImage) throws IOException {
		// A null path, or one that is not a regular file, clears the image instead of failing;
		// read errors from ImageIO propagate as IOException.
		if(selectedImage != null && selectedImage.isFile()) {
			BufferedImage image = ImageIO.read(selectedImage);
			setSelectedImage(image);
		} else {
			setSelectedImage(null);
		}
	}

	public void setSelectedImage(BufferedImage selectedImage) throws IllegalArgumentException {
		BufferedImage oldSelectedImage = this._selectedImage;

		this._selectedImage = selectedImage;

		// For equal non-null old and new images no event fires and the decoder is not updated.
		firePropertyChange(SELECTED_IMAGE_PROPERTY, oldSelectedImage, selectedImage);
	}
	
	public BufferedImage getSelectedImage() {
		return this._selectedImage;
	}

	
	/**
	 * @param document
	 */
	protected void decodeDocument(File document) {
		// Opens the file from getSelectedDocument() and returns at once when none is set. The
		// finally block closes the stream after decoding, and also after a read failure, despite
		// the return in the catch.
		File selectedDocument = getSelectedDocument();
		if(selectedDocument == null) return;

		InputStream in = null;
		try {
			in = FileUtils.openInputStream(selectedDocument);
			decodeDocument(in);
		} catch (IOException ex) {
			log.error("Nie można wczytać dokumentu PDF.", ex);

			JOptionPane.showMessageDialog(this,
					bundle.getString("SignatureAreaSelector.errorOpeningDocument") 
					+ "\n\n" + bundle.getString("SignatureAreaSelector.errorDescriptionLabel") + ex.getMessage());
			return;
		} finally {
			IOUtils.closeQuietly(in);
		}


	}


	protected void decodeDocument(InputStream stream) {
		if(stream == null) return;

		PdfDecoder pdfDecoder =	getPdfDecoder();

		try {
			// Opening, the encryption check and decoding page 1 share one try block. Any failure
			// among them, including the RuntimeException from decryptDocument, ends in the error
			// dialog and leaves documentDecoded false.
			pdfDecoder.openPdfFileFromInputStream(stream, true);
			
			decryptDocument();		

			pdfDecoder.decodePage(1);
			pdfDecoder.setPageParameters(1.0f, 1);
			documentDecoded = true;
		} catch (Exception ex) {
			log.error("Nie można otworzyć dokumentu PDF.", ex);

			JOptionPane.showMessageDialog(this,
					bundle.getString("SignatureAreaSelector.errorOpeningDocument") 
					+ "\n\n" + bundle.getString("SignatureAreaSelector.errorDescriptionLabel") + ex.getMessage());
			return;
		}
	}


	/**
	 * Dokumenty zaszyfrowane nie są obsługiwane.
	 */
	protected void decryptDocument() {
		PdfDecoder decoder = getPdfDecoder();
		
		if(decoder.isEncrypted()) {
			// Throwing lets decodeDocument(InputStream) handle an encrypted file like any other
			// failure to open.
			throw new RuntimeException("Dokumenty PDF z ustawionym hasłem nie są obsługiwane");
		}
	}
	
	
	/**
	 * @param selectedArea
	 * @return
	 */
	protected com.lowagie.text.Rectangle calculateITextRectangle(Rectangle selectedArea) {

		float x, y, width, height;

		if(selectedArea == null) return null;

		 x = (float) selectedArea.getX();
		 y = (float) selectedArea.getY();
		 width = (float) selectedArea.getWidth();
		 height = (float) selectedArea.getHeight();
		 
		PdfPageData pageData = pdfDecoder.getPdfPageData();
		// Rotation and media box come from the selected page, not from the page currently on
		// screen.
		int rotation = pageData.getRotation(getSelectedPageNo());
		
		// odwrócenie osi Y zależnie od obrotu strony
		if(rotation == 90) {
			// For rotations of 90 and 270 the media box width is the height the Y axis is flipped
			// against.
			y = pageData.getMediaBoxWidth(getSelectedPageNo()) - (y+height);
		} else if(rotation == 180) {
			y = pageData.getMediaBoxHeight(getSelectedPageNo()) - (y+height);
		} else if(rotation == 270) {
			y = pageData.getMediaBoxWidth(getSelectedPageNo()) - (y+height);
		} else {
			// Example with rotation 0, media box height 842, y 100 and height 50: y becomes 842 -
			// 150 = 692, and the result spans 692 to 742 measured from the bottom edge.
			y = pageData.getMediaBoxHeight(getSelectedPageNo()) - (y+height);
		}
		
		// The iText Rectangle takes lower-left and upper-right corners, hence x + width and y +
		// height.
		return new com.lowagie.text.Rectangle(x,
				y,
				x + width,
				y + height);	
	}


	/**
	 * @param l
	 */
	public void addActionListeners(ActionListener l) {
		this.actionListeners.add(ActionListener.class, l);
	}

	/**
	 * @param l
	 */
	public void removeActionListeners(ActionListener l) {
		this.actionListeners.remove(ActionListener.class, l);
	}

	protected void fireActionListener(String command) {
		ActionEvent e = new ActionEvent(this, getNextActionId(), command);
		e.setSource(this);

		// Every registered listener gets the same event object and the same id.
		for(ActionListener listener : actionListeners.getListeners(ActionListener.class)) {
			listener.actionPerformed(e);
		}
	}
	
	private int getNextActionId() {
		return _nextActionId ++;
	}

	/**
	 * @param evt
	 */
	protected void processPageNoChangedEvent(PropertyChangeEvent evt) {
		textPageNo.setText(Integer.toString(currentPage));

		refreshNavigationButtons();
		// The signature symbol is drawn only on the page where the area was selected. Selecting on
		// page 3 and moving to page 4 hides it, and returning to page 3 shows it again.
		pdfDecoder.setDrawSymbol(this.currentPage == this.selectedPageNo);
	}
	
	/**
	 * @param evt
	 */
	protected void processSignerLocationChanged(PropertyChangeEvent evt) {
		// A null new value is passed on as null rather than as the text "null".
		pdfDecoder.setSignerLocation(evt.getNewValue() != null ? evt.getNewValue().toString() : null);
	}

	/**
	 * @param evt
	 */
	protected void processSignatureReasonChanged(PropertyChangeEvent evt) {
		pdfDecoder.setSignatureReason(evt.getNewValue() != null ? evt.getNewValue().toString() : null);
	}

	/**
	 * @param evt
	 */
	protected void processSignerCommonNameChanged(PropertyChangeEvent evt) {
		pdfDecoder.setSignerCommonName(evt.getNewValue() != null ? evt.getNewValue().toString() : null);
	}

	protected void refreshNavigationButtons() {
		// With a one-page document, currentPage 1 equals pageCount, so all four buttons end up
		// disabled.
		if(currentPage > 1) {
			btnFirstPage.setEnabled(true);
			btnPreviousPage.setEnabled(true);
		} else {
			btnFirstPage.setEnabled(false);
			btnPreviousPage.setEnabled(false);
		}

		if(currentPage == pageCount) {
			btnNextPage.setEnabled(false);
			btnLastPage.setEnabled(false);
		} else {
			btnNextPage.setEnabled(true);
			btnLastPage.setEnabled(true);
		}
	}



	protected void processSelectImageEvent() {
		Image selectedImage = getSelectedImage();
		BufferedImage signatureImage = null;
		
		if(selectedImage != null) {
			// When no image is selected, null is passed to setImage.
			signatureImage = ImageUtil.convertToBufferedImage(selectedImage);
		}
		
		getPdfDecoder().setImage(signatureImage);
		
		validate();
		getPdfDecoder().repaint();
	}


	protected void processSelectDocumentEvent() {

		documentDecoded = false;

		if(getSelectedDocument() != null) {
			File selectedDocument = getSelectedDocument();
			
				// A missing file only shows a message; documentDecoded stays false and the page
				// count and label keep their old values.
				if(!selectedDocument.exists()) {
					JOptionPane.showMessageDialog(this,
							MessageFormat.format(bundle.getString("SignatureAreaSelector.documentDoesNotExists"), 
									selectedDocument));
					return;
				}
				
				decodeDocument(selectedDocument);
		
		} else {
			// With neither a file nor a stream set, nothing is decoded and the view stays as it
			// was.
			if(getSelectedDocumentStream() == null) return;
			decodeDocument(getSelectedDocumentStream());
		}
		
		if(!documentDecoded) return;
		
		
		UniPdfDecoder decoder = getPdfDecoder();
		pageCount = decoder.getPageCount();
		
		lblLastPageNo.setText(Integer.toString(pageCount));
		// decodeDocument has already decoded page 1, so only the page event is needed; it fills
		// the page field and sets the buttons for the new page count.
		setCurrentPage(1);
		
		getPdfDecoder().repaint();
	}

	/**
	 * @param signerLocation the signerLocation to set
	 */
	public void setSignerLocation(String signerLocation) {
		// The event fires before the field is updated, so during handling getSignerLocation still
		// returns the old value and handlers must take the new one from the event. Equal non-null
		// values fire nothing.
		firePropertyChange(SIGNER_LOCATION_ATTRIBUTE_CHANGED_EVENT, this.signerLocation, signerLocation);

		this.signerLocation = signerLocation;
	}


	/**
	 * @param signatureReason the signatureReason to set
	 */
	public void setSignatureReason(String signatureReason) {
		// As with the signer location, the handler reads the new reason from the event, because
		// the field changes only afterwards.
		firePropertyChange(SIGNATURE_REASON_ATTRIBUTE_CHANGED_EVENT, this.signatureReason, signatureReason);

		this.signatureReason = signatureReason;
	}


	/**
	 * @param signerCommonName the signerCommonName to set
	 */
	public void setSignerCommonName(String signerCommonName) {
		// As with the signer location, the handler reads the new name from the event, because the
		// field changes only afterwards.
		firePropertyChange(SIGNER_COMMON_NAME_ATTRIBUTE_CHANGED_EVENT, this.signerCommonName, signerCommonName);

		this.signerCommonName = signerCommonName;
	}


	/**
	 * @return the signerLocation
	 */
	public String getSignerLocation() {
		return signerLocation;
	}


	/**
	 * @return the signatureReason
	 */
	public String getSignatureReason() {
		return signatureReason;
	}


	/**
	 * @return the signerCommonName
	 */
	public String getSignerCommonName() {
		return signerCommonName;
	}
	
	/**
	 * Zwolnienie zasobów
	 */
	public void flush() {		
		// Closes the PDF file held by the shared decoder; after this, navigation needs a newly set
		// document.
		pdfDecoder.closePdfFile();		
	}

}
