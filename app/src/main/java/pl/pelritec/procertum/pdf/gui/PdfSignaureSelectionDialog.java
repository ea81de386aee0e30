/*
 * Shows a dialog where the user marks the signature area on a PDF page through the embedded
 * SignatureAreaSelector and may attach a gif, png or jpg image to it. The caller sets the
 * document, and optionally an image, then calls setVisible(true); for a modal dialog that call
 * blocks until one of the approve, cancel or window-close paths disposes the dialog. Each of those
 * paths except the initComponents close handler records an APPROVE or CANCEL result, readable
 * through getAction(), and first notifies registered ActionListeners with an event whose command
 * is the enum name. setVisible(true) clears the previous result, so one instance can be shown
 * again.
 */
package pl.pelritec.procertum.pdf.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

import org.jpedal.examples.viewer.utils.FileFilterer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.swing.SystemFileView;

/**
 * Dialog do wyboru obszaru wizualizacji podpisu na stronie dokumentu PDF.
 *
 */

public class PdfSignaureSelectionDialog
		extends	JDialog
        {
	private static final long serialVersionUID = 4438667248779647099L;

	private static final Logger log = LoggerFactory.getLogger(PdfSignaureSelectionDialog.class);
	
	/**
	 * Outcome of a showing; fireAction sends name() as the event command, so listeners compare
	 * against the strings "APPROVE" and "CANCEL".
	 */
	public static enum SignaureSelectionAction
	{
	    APPROVE,
	    CANCEL;
	};

	/**
	 * Shared by every instance and used for the file chooser's filter description; initComponents
	 * looks the same bundle up again into a local variable for the form texts.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");
	
	/** 
	 * Obsługa Action Listeners
	 */
	private final EventListenerList	actionListeners = new EventListenerList();
	
	/**
	 * When the window is closed, both this listener and the one added in initComponents run, so a
	 * close flushes the PDF, hides and disposes the dialog, and also reports CANCEL through
	 * cancelAction.
	 */
	public PdfSignaureSelectionDialog(Frame parent, boolean modal)
	{
		super(parent, modal);
 		initComponents();
 		
 		this.addWindowListener(new WindowAdapter() 
 		{
			@Override
			public void windowClosing(WindowEvent e) 
			{
				cancelAction();
			}
		});
	}

	private File selectedImageFile;
	
	public File getSelectedImageFile()
	{
		return selectedImageFile;
	}
	
	public void setSelectedImageFile(File selectedImageFile)
		throws IOException
	{
		// Validation runs before any state changes, so a file that is not an image throws and
		// leaves the panel, the field and the text box as they were; null skips validation and
		// clears all three.
		validateIsProperGraphicFile(selectedImageFile);
		getSignatureAreaSelectorPanel().setSelectedImageFile(selectedImageFile);
		this.selectedImageFile = selectedImageFile;
				
		// The text box shows only the file name; the full path stays in selectedImageFile.
		if (this.selectedImageFile == null)
			imagePathTextField.setText(null);
		else
			imagePathTextField.setText(selectedImageFile.getName());
	}
	
	/**
	 * Delegates to the selector; the returned document is whatever the selector holds, not a copy
	 * kept here.
	 */
	public void setSelectedDocument(File selectedDocument)
	{
		signatureAreaSelector.setSelectedDocument(selectedDocument);
	}
	
	public File getSelectedDocument()
	{
		return signatureAreaSelector.getSelectedDocument();
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	//GEN-BEGIN:initComponents
	private void initComponents() {

		selectorPanel = new JPanel();
		signatureAreaSelector = new SignatureAreaSelector();
		imagePanel = new JPanel();
		iimagePathLabel = new JLabel();
		imagePathTextField = new JTextField();
		selectImageButton = new JButton();
		clearImageButton = new JButton();
		informationPanel = new JPanel();
		informationIconLabel = new JLabel();
		informationMesssageTextArea = new JTextArea();
		emptyPanel = new JPanel();
		buttonsPanel = new JPanel();
		approveButton = new JButton();
		cancelButton = new JButton();

		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");
		setTitle(bundle.getString("PdfSignaureSelectionDialog.title"));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		// Content pane grid: the selector sits at cell (0,0) and takes all extra width and height,
		// the image panel sits next to it at its preferred width, and the button row spans both
		// columns underneath.
		getContentPane().setLayout(new GridBagLayout());

		// 650x450 is only the preferred size; with weight 1.0 in both directions the selector
		// grows with the window.
		selectorPanel.setPreferredSize(new Dimension(650, 450));

		selectorPanel.setLayout(new BorderLayout());

		selectorPanel.add(signatureAreaSelector, BorderLayout.CENTER);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 5, 5);
		getContentPane().add(selectorPanel, gridBagConstraints);

		imagePanel.setLayout(new GridBagLayout());

		iimagePathLabel.setLabelFor(imagePathTextField);
		iimagePathLabel.setText(bundle.getString("PdfSignaureSelectionDialog.iimagePathLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		imagePanel.add(iimagePathLabel, gridBagConstraints);

		// Read-only so that the file can only change through the choose and clear buttons, which
		// go through validation.
		imagePathTextField.setEditable(false);
		imagePathTextField.setColumns(16);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		imagePanel.add(imagePathTextField, gridBagConstraints);

		selectImageButton.setText(bundle.getString("PdfSignaureSelectionDialog.selectImageButton.text"));
		selectImageButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.selectImageButton.toolTipText"));
		selectImageButton.setMaximumSize(new Dimension(100, 23));
		selectImageButton.setMinimumSize(new Dimension(90, 23));
		selectImageButton.setPreferredSize(new Dimension(90, 23));
		selectImageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				selectImageButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 5);
		imagePanel.add(selectImageButton, gridBagConstraints);

		clearImageButton.setText(bundle.getString("PdfSignaureSelectionDialog.clearImageButton.text"));
		clearImageButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.clearImageButton.toolTipText"));
		clearImageButton.setMaximumSize(new Dimension(100, 23));
		clearImageButton.setMinimumSize(new Dimension(90, 23));
		clearImageButton.setPreferredSize(new Dimension(90, 23));
		clearImageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				clearImageButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		imagePanel.add(clearImageButton, gridBagConstraints);

		// The titled panel holds the standard information icon beside a wrapped, non-focusable
		// read-only text area, so it reads as a hint rather than an input field.
		informationPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("PdfSignaureSelectionDialog.informationPanel.border.title")));
		informationPanel.setLayout(new GridBagLayout());

		informationIconLabel.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 0);
		informationPanel.add(informationIconLabel, gridBagConstraints);

		informationMesssageTextArea.setEditable(false);
		informationMesssageTextArea.setColumns(20);
		informationMesssageTextArea.setFont(informationMesssageTextArea.getFont());
		informationMesssageTextArea.setLineWrap(true);
		informationMesssageTextArea.setRows(5);
		informationMesssageTextArea.setText(bundle.getString("PdfSignaureSelectionDialog.informationMesssageTextArea.text"));
		informationMesssageTextArea.setWrapStyleWord(true);
		informationMesssageTextArea.setFocusable(false);
		informationMesssageTextArea.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 5);
		informationPanel.add(informationMesssageTextArea, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		imagePanel.add(informationPanel, gridBagConstraints);

		// Empty filler with vertical weight 1.0 takes the remaining height, keeping the label,
		// field, buttons and hint at the top of the image column.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		imagePanel.add(emptyPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 5, 5, 10);
		getContentPane().add(imagePanel, gridBagConstraints);

		buttonsPanel.setLayout(new GridBagLayout());

		approveButton.setText(bundle.getString("PdfSignaureSelectionDialog.action.approve"));
		approveButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.approveButton.toolTipText"));
		approveButton.setMaximumSize(new Dimension(100, 23));
		approveButton.setMinimumSize(new Dimension(75, 23));
		approveButton.setPreferredSize(new Dimension(75, 23));
		approveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				approveButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		buttonsPanel.add(approveButton, gridBagConstraints);

		cancelButton.setText(bundle.getString("PdfSignaureSelectionDialog.action.cancel"));
		cancelButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.cancelButton.toolTipText"));
		cancelButton.setMaximumSize(new Dimension(100, 23));
		cancelButton.setMinimumSize(new Dimension(75, 23));
		cancelButton.setPreferredSize(new Dimension(75, 23));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 5, 0, 0);
		buttonsPanel.add(cancelButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		getContentPane().add(buttonsPanel, gridBagConstraints);

		// pack sizes the dialog from the preferred sizes above, so the 650x450 selector largely
		// sets the initial window size.
		pack();
	}//GEN-END:initComponents

	/**
	 * Hides and disposes without setting invokedAction; the result on a window close comes from
	 * the constructor's listener calling cancelAction.
	 */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
		closePDF();
		setVisible(false);
		dispose();
	}//GEN-LAST:event_closeDialog

	/**
	 * A failing flush is logged and swallowed so that approving, cancelling or closing still
	 * completes.
	 */
	private void closePDF()
	{
		try
		{
			signatureAreaSelector.flush();
		}
		catch (Exception e)
		{
			log.error("Błąd podczas zamykania pliku PDF", e);
		}
	}
	
	/**
	 * The PDF is flushed before listeners hear APPROVE, so they see the selector after its flush.
	 */
	private void approveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_approveButtonActionPerformed
		closePDF();
		approveAction();
	}//GEN-LAST:event_approveButtonActionPerformed

	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		closePDF();
		cancelAction();
	}//GEN-LAST:event_cancelButtonActionPerformed

	/**
	 * Obiekt dialu do wyboru graficznego pliku wizualizacji podpisu.
	 */
	private JFileChooser   chooser;

	/**
	 * The chooser is built on first use and then reused, so later openings keep the last visited
	 * directory and the same filter setup.
	 */
	private void selectImageButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_selectImageButtonActionPerformed
		if (chooser == null)
		{
			chooser = new JFileChooser();

			// ustawienie wygladu zgodnego z O.S. przy podswietlaniu plikow
			chooser.setFileView(new SystemFileView(chooser));

			// metoda wyboru pojedynczego pliku
			chooser.setMultiSelectionEnabled(false);
			// Only single regular files may be chosen, and with the accept-all filter off the
			// gif/png/jpg filter is the only one offered.
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	        chooser.setAcceptAllFileFilterUsed(false);

	        // dodanie filtra rozszerzeń plików
			chooser.addChoosableFileFilter(
				new FileFilterer (new String[] {"gif", "png", "jpg"}, bundle.getString("PdfSignaureSelectionDialog.selectImage.fileType.graphics"))
	        );
		}

		// Preselects the current image, so reopening starts where that file is.
		chooser.setSelectedFile(selectedImageFile);
		int ans = chooser.showOpenDialog(this);

		// Anything other than approval, such as cancel or an error, leaves the current image
		// unchanged.
		if ( ans == JFileChooser.APPROVE_OPTION )
        {
			File selectedFile = chooser.getSelectedFile();

			// A file that passes the filter by extension but is not a readable image makes
			// setSelectedImageFile throw; the error is logged and signalled by a beep, with no
			// message shown to the user.
			try	{
				setSelectedImageFile(selectedFile);
			} catch (Throwable ex) {
				log.error("Błąd podczas wczytywania wybranej grafiki wizualizacji", ex);
				Toolkit.getDefaultToolkit().beep();
			}
	    }
	}//GEN-LAST:event_selectImageButtonActionPerformed

	/**
	 * Null is accepted as a request to clear the image. ImageIO.read returns null when no
	 * registered reader recognises the content and throws IOException when reading fails, so both
	 * cases end in an IOException here.
	 */
	private void validateIsProperGraphicFile(File file)
		throws IOException
	{
		if (file == null)
			return;
		
		BufferedImage image = ImageIO.read(file);

		if (image == null)
			throw new IOException("Wskazany plik nie jest plikiem graficznym: "+file.getAbsolutePath());
	}
	/**
	 * Clearing passes null, which skips validation; the catch logs and beeps if the selector panel
	 * rejects the null.
	 */
	private void clearImageButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_clearImageButtonActionPerformed
		try	{
			setSelectedImageFile(null);
		} catch (Throwable ex) {
			log.error("Błąd podczas usuwania wybranej grafiki wizualizacji", ex);
			Toolkit.getDefaultToolkit().beep();
		}
		
	}//GEN-LAST:event_clearImageButtonActionPerformed

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Sample run on the event thread: it opens a PDF from a path relative to the working
		// directory, sets the reason and signer name to the same sample text, shows the dialog
		// modally and, after it closes, prints the chosen page and area before exiting.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				PdfSignaureSelectionDialog dialog = new PdfSignaureSelectionDialog(new Frame(), true);
				SignatureAreaSelector selector = dialog.getSignatureAreaSelectorPanel();
				selector.setSelectedDocument(new File("src/test/java/pl/pelritec/iaik/data/IAIKPatches/fixIAIKReferenceImplTest/akt.pdf"));
				selector.setSignatureReason("ęóąśłżźćńĘÓŁŻŹĆŃ");
				selector.setSignerCommonName("ęóąśłżźćńĘÓŁŻŹĆŃ");
				// Because the dialog is modal, this call returns only after the dialog is
				// disposed, so the printed values are those current when it closed.
				dialog.setVisible(true);
				System.out.println("Selected page: "+dialog.getSignatureAreaSelectorPanel().getSelectedPageNo());
				System.out.println("Selected area: "+dialog.getSignatureAreaSelectorPanel().getSelectedArea());
				System.exit(0);
			}
		});
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton approveButton;
	private JPanel buttonsPanel;
	private JButton cancelButton;
	private JButton clearImageButton;
	private JPanel emptyPanel;
	private JLabel iimagePathLabel;
	private JPanel imagePanel;
	private JTextField imagePathTextField;
	private JLabel informationIconLabel;
	private JTextArea informationMesssageTextArea;
	private JPanel informationPanel;
	private JButton selectImageButton;
	private JPanel selectorPanel;
	private SignatureAreaSelector signatureAreaSelector;
	// End of variables declaration//GEN-END:variables
	
	private SignaureSelectionAction	invokedAction;

	/**
	 * Wykonanie akcji przerwania wyboru obszaru podpisu.
	 */
	protected void cancelAction()
	{
		// Listeners are notified before invokedAction is set, so a listener calling getAction()
		// during notification still sees the earlier value, null for a fresh showing.
		fireAction(SignaureSelectionAction.CANCEL);
		invokedAction = SignaureSelectionAction.CANCEL;
		// dispose ends the modal loop, so the setVisible(true) call in the caller returns and
		// getAction() then yields CANCEL.
		dispose();
	}

	/**
	 * Wykonanie akcji zatwierdzenia wyboru obszaru podpisu.
	 */
	protected void approveAction()
	{
		fireAction(SignaureSelectionAction.APPROVE);
		invokedAction = SignaureSelectionAction.APPROVE;
		dispose();
	}

	/**
	 * Returns null while the dialog is showing, or if it was hidden some other way than the
	 * approve, cancel or window-close paths.
	 */
	public SignaureSelectionAction getAction()
	{
		return invokedAction;
	}
	
	public SignatureAreaSelector getSignatureAreaSelectorPanel()
	{
		return signatureAreaSelector;
	}
	// ===== OBSLUGA ACTION LISTENERS =====

	/**
	 * Dodanie odbiorcy intencji.
	 * @param l
	 */
	public void addActionListeners(ActionListener l)
	{
		// EventListenerList keeps every added listener, so adding the same one twice makes it
		// receive each event twice.
		actionListeners.add(ActionListener.class, l);
	}

	/**
	 * Usuniecie odbiorcy intencji.
	 * @param l
	 */
	public void removeActionListeners(ActionListener l)
	{
		actionListeners.remove(ActionListener.class, l);
	}

	/**
	 * Metoda wywoluje odpowiednia akcje we wszystkich obserwatorach.
	 * Wywolania przekazane rowniez wtedy, gdy zadnego obserwatora.
	 *
	 * @param action akcja do wywolania
	 */
	protected void fireAction(SignaureSelectionAction action)
	{
		// tworzenie event'u dla komponentow nasluchujacych
		ActionEvent e = new ActionEvent(this, getNextActionId(),
				action.name());

		// wywolywanie listenerow nalezacych KONKRETNIE do tego komponentu
		ActionListener[] listeners = actionListeners.getListeners(ActionListener.class);
		// Listeners run one after another on the calling thread; an exception from one stops later
		// listeners and also skips setting invokedAction and dispose in the calling action method.
		for (ActionListener listener : listeners)
		{
			listener.actionPerformed(e);
		}
	}

	/**
	 * Counter for event ids, starting at 0 and incremented once per fired event, APPROVE or CANCEL
	 * alike; an int increment wraps to negative after Integer.MAX_VALUE.
	 */
	private int _nextActionId;

	private int getNextActionId()
	{
		// Post-increment returns the current value: the first event gets id 0, the second gets 1.
		return _nextActionId++;
	}

	/**
	 * Czyści invoked action przy wywoływaniu setVisible(true)
	 */
	@Override
	public void setVisible(boolean b)
	{
		// The reset has to come before super.setVisible, because for a modal dialog that call
		// blocks until closing, and resetting afterwards would erase the result just recorded.
		if (b == true) {
			invokedAction = null;
		}
		super.setVisible(b);
	}

}
