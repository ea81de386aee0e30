/*
 * Shows a modal or modeless Swing dialog that lets the user pick one certificate from a list, and
 * hands the choice back to the caller. A CertificateSelectionPanel does the listing, filtering and
 * selection, and nearly every public method just forwards to it. The certificates come either from
 * a store manager looked up by alias or from a collection the caller passes in. The dialog listens
 * to the panel's OK and Cancel buttons and hides itself, after which the caller reads the
 * selection through getCertificate or getCertificateEntry.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

public class CertificateSelectionDialog extends JDialog implements ActionListener {

	/**
	 * The panel that holds the certificate list and the filter options. It is created in
	 * initComponents, so it stays null until a constructor has called that method.
	 */
	private CertificateSelectionPanel csp;
	
	/**
	 * Loaded once, when the class is first initialised, and read only for the dialog title in
	 * initComponents.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	
	private final Logger log = LoggerFactory.getLogger(CertificateSelectionDialog.class);
	
	public CertificateSelectionDialog(Frame parent, boolean modal, String csmAlias) {
		this(parent, modal, csmAlias, null);
	}
	
	/**
	 * Loads the certificates through the shared store manager using csmAlias. If loading throws
	 * PKIException, the error is logged and the dialog is still built and shown, just with no
	 * certificates set on the panel.
	 */
	public CertificateSelectionDialog(Frame parent, boolean modal, String csmAlias, RefreshCertificatesListener rcl) {
		super(parent, modal);
		initComponents();
		try {
			UniCertificateStoreManager csm =UniCertificateStoreManagerFactory.getInstance();
			Collection<X509Certificate> certs = csm.getCertificates(csmAlias);
			// A null result from the store skips setCertificates, so the panel keeps whatever list
			// it started with.
			if (certs != null) csp.setCertificates(CertificateUtils.convert(certs));
		} catch (PKIException ex) {
			log.error("Błąd podczas wczytywania certyfikatów z magazynu windows: " + csmAlias, ex);
		}
		csp.addCancelButtonActionListener(this);
		csp.addOkButtonActionListener(this);
		csp.setRefreshableCertificateList(rcl);
		// Only the Frame-parented constructors install the Escape-key hide action; the
		// Dialog-parented ones below do not.
		SwingUtilities.installHideWindowOnEscapeKeyAction(rootPane, this);
		// This second pack runs after the certificates and the refresh listener are set, so the
		// size fits the filled panel and is not just the size from initComponents.
		pack();
		JFCUtils.centerOnScreen(this);
	}
	
	public CertificateSelectionDialog(Frame parent, boolean modal, Collection<CertificateEntry> certs) {
		this(parent, modal, certs, null);
	}
	
	/**
	 * The given entries go to the panel as they are, with no store lookup and no conversion.
	 */
	public CertificateSelectionDialog(Frame parent, boolean modal, 
					Collection<CertificateEntry> certs, RefreshCertificatesListener rcl) {
		super(parent, modal);
		initComponents();
		csp.setCertificates(certs);
		csp.addCancelButtonActionListener(this);
		csp.addOkButtonActionListener(this);
		csp.setRefreshableCertificateList(rcl);
		SwingUtilities.installHideWindowOnEscapeKeyAction(rootPane, this);
		pack();
		JFCUtils.centerOnScreen(this);
	}
	
	public CertificateSelectionDialog(Dialog parent, boolean modal, String csmAlias) {
		this(parent, modal, csmAlias, null);
	}
	
	/**
	 * Same store loading and error handling as the Frame variant, but the owner is a Dialog.
	 */
	public CertificateSelectionDialog(Dialog parent, boolean modal, String csmAlias, RefreshCertificatesListener rcl) {
		super(parent, modal);
		initComponents();
		try {
			UniCertificateStoreManager csm =UniCertificateStoreManagerFactory.getInstance();
			Collection<X509Certificate> certs = csm.getCertificates(csmAlias);
			if (certs != null) csp.setCertificates(CertificateUtils.convert(certs));
		} catch (PKIException ex) {
			log.error("Błąd podczas wczytywania certyfikatów z magazynu windows: " + csmAlias, ex);
		}
		csp.addCancelButtonActionListener(this);
		csp.addOkButtonActionListener(this);
		csp.setRefreshableCertificateList(rcl);
		pack();
		JFCUtils.centerOnScreen(this);
	}
	
	public CertificateSelectionDialog(Dialog parent, boolean modal, Collection<CertificateEntry> certs) {
		this(parent, modal, certs, null);
	}
	
	public CertificateSelectionDialog(Dialog parent, boolean modal, 
					Collection<CertificateEntry> certs, RefreshCertificatesListener rcl) {
		super(parent, modal);
		initComponents();
		csp.setCertificates(certs);
		csp.addCancelButtonActionListener(this);
		csp.addOkButtonActionListener(this);
		csp.setRefreshableCertificateList(rcl);
		pack();
		JFCUtils.centerOnScreen(this);
	}
	
	/**
	 * 
	 * @return zwraca aktualnie zaznaczony certyfikat na liście
	 */
	public X509Certificate getCertificate() {
		// Returns null when nothing is selected, so callers must check the result before using it.
		CertificateEntry entry = csp.getCertificateEntry();
		if (entry != null)
			return entry.getCertificate(); 
		return null;
	}
	
	/**
	 * 
	 * @return zwraca aktualnie zaznaczony wpis certyfikatu na liście
	 */
	public CertificateEntry getCertificateEntry() {
		return csp.getCertificateEntry();
	}
	
	/**
	 * Both buttons only hide the dialog, they do not dispose it, so the selection can still be
	 * read afterwards. For a modal dialog, setVisible(true) returns at this point. Any other
	 * action command is ignored. The match is on the exact strings "OK" and "CANCEL".
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("OK") || e.getActionCommand().equals("CANCEL"))
			setVisible(false);
	}
	
	/**
	 * Listeners added here are registered after the dialog's own hide listener, which every
	 * constructor adds.
	 */
	public void addOkButtonActionListener(ActionListener al) {
		csp.addOkButtonActionListener(al);
	}
	
	public void addCancelButtonActionListener(ActionListener al) {
		csp.addCancelButtonActionListener(al);
	}
	
	public void addRefreshButtonActionListener(ActionListener al) {
		csp.addRefreshButtonActionListener(al);
	}
	
	/**
	 * Must run before any other use of csp, which is why each constructor calls it right after
	 * super. The panel's minimum size is 500 by 150.
	 */
	private void initComponents() {
        csp = new CertificateSelectionPanel();

        // Closing the window frame disposes the dialog, unlike OK and Cancel, which only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("Wybierz certyfikat"));
        csp.setMinimumSize(new java.awt.Dimension(500, 150));
        getContentPane().add(csp, java.awt.BorderLayout.CENTER);

        pack();
	}

	public static void main(String[] args) {
		// Builds and shows the dialog on the Swing event thread, as Swing components require.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
					// Store alias "OTHER" is passed as is to the store manager.
					Collection<X509Certificate> certs = csm.getCertificates("OTHER");
					// The cast to Frame is needed because a bare null matches both the Frame and
					// the Dialog overloads, and the call would be ambiguous.
					CertificateSelectionDialog dialog = new CertificateSelectionDialog((Frame)null, true, CertificateUtils.convert(certs));
					dialog.setFindCertificatesPanelVisible(true);
					dialog.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							// Only closing the window ends the process. Pressing OK or Cancel
							// merely hides the dialog.
							System.exit(0);
						}
					});
					// Turns off the expired-certificate filter but lets the user switch it back
					// on.
					dialog.setFilterExpiredCertificatesSelected(false);
					dialog.setFilterExpiredCertificatesChangable(true);
					// Packed again because the find panel made visible above changes the preferred
					// size.
					dialog.pack();
					dialog.setVisible(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Ustawia odfiltrowanie certyfikatów niekwalifikowanych.
	 */
	public void setFilterQualifiedCertificatesSelected(boolean filterQualifiedSelected) {
		// Each filter setter and getter from here on only forwards its flag to the panel, which
		// does the actual filtering.
		csp.setFilterQualifiedCertificatesSelected(filterQualifiedSelected);
	}
	
	/**
	 * Odfiltrowuje dodatkowo certyfikaty wygasłe.
	 */
	public void setFilterExpiredCertificatesSelected(boolean selected) {
		csp.setFilterExpiredCertificatesSelected(selected);
	}
	
	/**
	 * Pozwala uzytkownikowi zmieniac opcje odfiltrowania certyfikatow wygaslych.
	 */
	public void setFilterExpiredCertificatesChangable(boolean allowChange) {
		csp.setFilterExpiredCertificatesChangable(allowChange);
	}
	
	/**
	 * @return true gdy włączone jest odfiltrowanie certyfikatów niekwalifikowanych.
	 */
	public boolean isFilterQualifiedCertificatesSelected() {
		return csp.isFilterQualifiedCertificatesSelected();
	}
	
	/**
	 * 
	 * Pozwala uzytkownikowi zmieniac opcje odfiltrowania certyfikatow nie kwalifikowanych.
	 */
	public void setFilterQualifiedCertificatesChangable(boolean allowChange) {
		csp.setFilterQualifiedCertificatesChangable(allowChange);
	}
	
	/**
	 * 
	 * @return true gdy pokazywanie opcji "Pokaż tylko certyfikaty kwalifikowane" jest
	 * włączone.
	 */
	public boolean isShowFilterQualifiedCertificatesCheckBox() {
		return csp.isShowFilterQualifiedCertificatesCheckBox();
	}

	/**
	 * Ustawia widoczność opcji "pokaż tylko certyfikaty kwalifikowane"
	 */
	public void setShowFilterQualifiedCertificatesButton(boolean showFilterQualifiedCertificatesCheckBox) {
		csp.setShowFilterQualifiedCertificatesButton(showFilterQualifiedCertificatesCheckBox);		
	}
	
	/**
	 * Ustawia widoczność panelu szukającego certyfikaty.
	 * @param visible true jesli panel ma sie wyswietlic.
	 */
	public void setFindCertificatesPanelVisible(boolean visible) {
		csp.setFindCertificatesPanelVisible(visible);
	}
	
	/**
	 * @return true jesli panel szukajacy certyfikaty jest widoczny.
	 */
	public boolean isFindCertificatesPanelVisible() {
		return csp.isFindCertificatesPanelVisible();
	}
	
	/**
	 * 
	 * @param filterBySignPurpose true jesli poprawnosc uzycia ma byc monitorowana.
	 */
	public void setFilterCertificatesBySignPurpose(boolean filterBySignPurpose) {
		// Selects the signing-purpose check. The choice between signing and encryption purpose is
		// stored in the panel.
		csp.setFilterCertificatesBySignPurpose(filterBySignPurpose);
	}
	
	/**
	 * 
	 * @return true jesli sprawdzane sa certyfikaty podpisu.
	 */
	public boolean isFilterCertificatesBySignPurpose() {
		return csp.isFilterCertificatesBySignPurpose();
	}
	
	/**
	 * 
	 * Zmienia sposób filtrowania na sprawdzanie certyfikaty szyfrujące.
	 */
	public void setFilterCertificatesByEncryptPurpose(boolean filterByEncryptPurpose) {
		// Selects the encryption-purpose check, which the panel keeps alongside the
		// signing-purpose flag.
		csp.setFilterCertificatesByEncryptPurpose(filterByEncryptPurpose);
	}
	
	/**
	 * 
	 * @return zwraca true jesli sprawdzane sa certyfikaty szyfrujace.
	 */
	public boolean isFilterCertificatesByEncryptPurpose() {
		return csp.isFilterCertificatesByEncryptPurpose();
	}
}
