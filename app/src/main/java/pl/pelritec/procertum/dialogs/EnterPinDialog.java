package pl.pelritec.procertum.dialogs;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

/**
 * <p>Dialog umożliwiający wprowadzenie PIN do kart kryptograficznych oraz wyświetlający
 * dane certyfikatu z tym tokenem związanego. Dialog ten może być wykorzystany
 * do wprowadzenia takich PIN-ów jak: PIN operatora, PIN podpisu, wprowadzanie PIN-u do
 * tokena kryptograficznego, ...</p>
 */
public class EnterPinDialog extends JDialog
{
	private static final long serialVersionUID = 8637768211769956227L;
	
	private static final Logger log = LoggerFactory.getLogger(EnterPinDialog.class);
	
	/**
	 * Must be set before initComponents, which reads it into enterPinPanel.
	 */
	private EnterPinPanel createdEnterPinPanel = null;
	
	private JPanel enterPinPanel;
	
	/**
	 * Tworzy "dialog" umożliwiający wprowadzenie PIN-u do tokena i wyświetlający dane
	 * certyfikatu związanego z tym tokenem.
	 *
	 * @param aDialog okno nadrzędne względem "dialogu", może to być:
	 *            java.awt.Dialog, javax.swing.JDialog
	 * @param cert certyfikat z którym związana jest operacja wymagająca wpisania
	 *            przez użytkownika PIN-u
	 * @param tokenInfo informacja o tokenie, z którym związany jest certyfikat.
	 *
	 * @throws java.security.cert.CertificateException gdy nie można uzyskać informacji z certyfikatu <code>cert</code>.
	 * @throws PKIException
	 */
	public EnterPinDialog(Dialog aDialog, X509Certificate cert,
			TokenInfo tokenInfo) throws CertificateException, PKIException
	{
		// Delegates with time 0.
		this(aDialog, cert, tokenInfo, 0);
	}
	
	/**
	 * Tworzy "dialog" umożliwiający wprowadzenie PIN-u do tokena i wyświetlający dane
	 * certyfikatu związanego z tym tokenem
	 *
	 * @param aDialog okno nadrzędne względem "dialogu", może to być:
	 *            java.awt.Dialog, javax.swing.JDialog
	 * @param cert certyfikat z którym związana jest operacja wymagająca wpisania
	 *            przez użytkownika PIN-u
	 * @param tokenInfo informacja o tokenie, z którym związany jest certyfikat.
	 * @param time wartość przekazywana do panelu wprowadzania PIN-u
	 *
	 * @throws java.security.cert.CertificateException gdy nie można uzyskać informacji z certyfikatu <code>cert</code>.
	 * @throws PKIException
	 */
	public EnterPinDialog(Dialog aDialog, X509Certificate cert,
			TokenInfo tokenInfo, int time) throws CertificateException, PKIException
	{
		// The dialog is modal, so setVisible(true) blocks the caller until the dialog is disposed.
		super(aDialog, true);
		
		// Built before initComponents. If this constructor throws, the dialog never gets any
		// content.
		createdEnterPinPanel = new EnterPinPanel(cert, tokenInfo, time);
		initComponents();
		
		// ustawienie domyślnego przycisku (po wciśnięciu [ENTER])
		getRootPane().setDefaultButton(
				((EnterPinPanel) enterPinPanel).getDefaultButton());
		// dodanie słuchaczy na przycisku
		((EnterPinPanel) enterPinPanel)
				.addApproveActionListener(approveCancelActionListener);
		((EnterPinPanel) enterPinPanel)
				.addCancelActionListener(approveCancelActionListener);
		
		// obsługa klawisza [ESC] = zamknięcie okna
		SwingUtilities.installHideWindowOnEscapeKeyAction(
				rootPane, this);
		
		// Packed again after the default button and listeners are set up; centering needs the
		// final size.
		pack();
		JFCUtils.centerOnScreen(this);
	}
	
	/**
	 * Tworzy "dialog" umożliwiający wprowadzenie PIN-u do tokena i wyświetlający dane
	 * certyfikatu związanego z tym tokenem.
	 *
	 * @param frameToUse okno nadrzędne względem "dialogu", może to być:
	 *            java.awt.Frame, javax.swing.JFrame
	 * @param cert certyfikat z którym związana jest operacja wymagająca wpisania
	 *            przez użytkownika PIN-u
	 * @param tokenInfo informacja o tokenie, z którym związany jest certyfikat.
	 *
	 * @throws java.security.cert.CertificateException gdy nie można uzyskać informacji z certyfikatu <code>cert</code>.
	 * @throws PKIException
	 */
	public EnterPinDialog(Frame frameToUse, X509Certificate cert,
			TokenInfo tokenInfo) throws CertificateException, PKIException
	{
		this(frameToUse, cert, tokenInfo, 0);
	}
	
	/**
	 * Tworzy "dialog" umożliwiający wprowadzenie PIN-u do tokena i wyświetlający dane
	 * certyfikatu związanego z tym tokenem
	 *
	 * @param frameToUse okno nadrzędne względem "dialogu", może to być:
	 *            java.awt.Frame, javax.swing.JFrame
	 * @param cert certyfikat z którym związana jest operacja wymagająca wpisania
	 *            przez użytkownika PIN-u
	 * @param tokenInfo informacja o tokenie, z którym związany jest certyfikat.
	 * @param time wartość przekazywana do panelu wprowadzania PIN-u
	 *
	 * @throws java.security.cert.CertificateException gdy nie można uzyskać informacji z certyfikatu <code>cert</code>.
	 * @throws PKIException
	 */
	public EnterPinDialog(Frame frameToUse, X509Certificate cert,
			TokenInfo tokenInfo, int time) throws CertificateException,
			PKIException
	{
		super(frameToUse, true);
		
		createdEnterPinPanel = new EnterPinPanel(cert, tokenInfo, time);
		initComponents();
		
		// ustawienie domyślnego przycisku (po wciśnięciu [ENTER])
		getRootPane().setDefaultButton(
				((EnterPinPanel) enterPinPanel).getDefaultButton());
		// dodanie słuchaczy na przycisku
		((EnterPinPanel) enterPinPanel)
				.addApproveActionListener(approveCancelActionListener);
		((EnterPinPanel) enterPinPanel)
				.addCancelActionListener(approveCancelActionListener);
		
		// obsługa klawisza [ESC] = zamknięcie okna
		SwingUtilities.installHideWindowOnEscapeKeyAction(
				rootPane, this);
		
		pack();
		JFCUtils.centerOnScreen(this);
	}
	
	private void initComponents()
	{
		// The field is typed JPanel, but this is its only assignment, so the casts to
		// EnterPinPanel elsewhere always hold.
		enterPinPanel = createdEnterPinPanel;
		
		// Closing the window disposes it the same way the buttons do.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		ResourceBundle bundle = ResourceBundle.getBundle(
				"pl/pelritec/procertum/dialogs/Messages");
		
		// The bundle key is the title text itself; a missing key throws MissingResourceException.
		setTitle(bundle.getString("Wprowadzanie kodu PIN"));
		setResizable(false);
		
		getContentPane().add(enterPinPanel, BorderLayout.CENTER);
		
		pack();
	}
	
	/**
	 * A manual launcher with a certificate from test resources and a null TokenInfo.
	 */
	public static void main(String[] args)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				X509Certificate cert = CertificateUtils.openCertificate(
						"src/test/resources/certs/testuser_kwalifikowany_wazny.cer");
				
				EnterPinDialog dlg = null;
				try
				{
					dlg = new EnterPinDialog((Frame) null, cert, null);
					dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dlg.setVisible(true);
				}
				catch(CertificateException e)
				{
					log.error("", e);
				}
				catch(PKIException e)
				{
					log.error("", e);
				}
				
				// Reached only after the dialog closes, because the modal setVisible blocks until
				// then, or right after a construction error.
				System.exit(0);
			}
		});
	}
	
	/**
	 * @return wprowadzony PIN
	 */
	public char[] getPin()
	{
		// Reads from the panel, which the dialog still holds after dispose, so the PIN can be read
		// once the modal call returns.
		char[] pin = ((EnterPinPanel) enterPinPanel).getPIN();
		return pin;
	}
	
	/**
	 * Słuchacz przycisków
	 */
	private ActionListener approveCancelActionListener = new ActionListener()
	{
		// Approve and cancel share this listener; both only dispose. Callers tell them apart
		// through their own listeners.
		public void actionPerformed(ActionEvent e)
		{
			log.debug("approveCancelActionListener: " + e);
			dispose();
		}
	};
	
	/**
	 * Dodaje słuchacza akcji do przełącznika APROVE
	 */
	public void addApproveActionListener(ActionListener al)
	{
		((EnterPinPanel) enterPinPanel).addApproveActionListener(al);
	}
	
	/**
	 * Dodaje słuchacza akcji do przełącznika CANCEL
	 */
	public void addCancelActionListener(ActionListener al)
	{
		((EnterPinPanel) enterPinPanel).addCancelActionListener(al);
	}
}
