/*
 * Lets the user pick certificates from a dialog that wraps a MultiCertificateSelectionPanel. The
 * panel owns every setting (which tabs and checkbox are visible, the LDAP server list and the
 * purpose filters) and the resulting selection, while the dialog holds no state of its own. The
 * constructor registers the dialog on the panel's approve and cancel buttons, and actionPerformed
 * turns either click into a window-closing event. Callers configure the dialog and then call
 * setVisible(true), which blocks while the dialog is modal. Afterwards they read
 * getSelectedCertificates from the panel. Telling approve from cancel is left to the panel's
 * result.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;

import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel.LDAPConfiguration;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.util.SwingUtilities;

public class MultiCertificateSelectionDialog extends JDialog implements ActionListener {

	/** Creates new form MultiCertificateSelectionDialog */
	public MultiCertificateSelectionDialog(Frame parent, boolean modal) {
		super(parent, modal);
		// The panel only exists after initComponents, so the listeners can be registered only once
		// it has run.
		initComponents();
		lDAPCertificateSelectionPanel1.addApproveButtonActionListener(this);
		lDAPCertificateSelectionPanel1.addCancelButtonActionListener(this);
	}

	/**
	 * This and the following accessors forward straight to the panel, and their effect depends
	 * entirely on its implementation.
	 */
	public void setSystemCertificateTabVisible(boolean visible) {
		this.lDAPCertificateSelectionPanel1.setSystemCertificateTabVisible(visible);
	}
	
	public void setShowOnlyQualifiedCheckBoxVisible(boolean visible) {
		this.lDAPCertificateSelectionPanel1.setShowOnlyQualifiedCheckBoxVisible(visible);
	}
	
	public void setLDAPCertificateTabVisible(boolean visible) {
		this.lDAPCertificateSelectionPanel1.setLDAPCertificateTabVisible(visible);
	}

	public void setLDAPConfigurations(Collection<LDAPConfiguration> confs) {
		this.lDAPCertificateSelectionPanel1.setLDAPConfigurations(confs);
	}
	
	public void setFileCertificateTabVisible(boolean visible) {
		this.lDAPCertificateSelectionPanel1.setFileCertificateTabVisible(visible);
	}
	
	public void removeLDAPConfiguration(LDAPConfiguration conf) {
		this.lDAPCertificateSelectionPanel1.removeLDAPConfiguration(conf);
	}
	
	public boolean isSystemCertificateTabVisible() {
		return this.lDAPCertificateSelectionPanel1.isSystemCertificateTabVisible();
	}

	public boolean isShowOnlyQualifiedCheckBoxVisible() {
		return this.lDAPCertificateSelectionPanel1.isShowOnlyQualifiedCheckBoxVisible();
	}

	public boolean isLDAPCertificateTabVisible() {
		return this.lDAPCertificateSelectionPanel1.isLDAPCertificateTabVisible();
	}

	public boolean isFileCertificateTabVisible() {
		return this.lDAPCertificateSelectionPanel1.isFileCertificateTabVisible();
	}
	
	public void addLDAPConfiguration(LDAPConfiguration conf) {
		this.lDAPCertificateSelectionPanel1.addLDAPConfiguration(conf);
	}
	
	/**
	 * Returns whatever the panel reports; main checks the result for null before reading its size.
	 */
	public Collection<CertificateEntry> getSelectedCertificates() {
		return this.lDAPCertificateSelectionPanel1.getSelectedCertificates();
	}

	public void setFilterCertificatesBySignPurpose(boolean filterBySignPurpose) {
		this.lDAPCertificateSelectionPanel1.setFilterCertificatesBySignPurpose(filterBySignPurpose);
	}
	
	public boolean isFilterCertificatesBySignPurpose() {
		return this.lDAPCertificateSelectionPanel1.isFilterCertificatesBySignPurpose();
	}

	public void setFilterCertificatesByEncryptPurpose(boolean filterByEncryptPurpose) {
		this.lDAPCertificateSelectionPanel1.setFilterCertificatesByEncryptPurpose(filterByEncryptPurpose);
	}
	
	public boolean isFilterCertificatesByEncryptPurpose() {
		return this.lDAPCertificateSelectionPanel1.isFilterCertificatesByEncryptPurpose();
	}
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
					// Only one constructor exists, so null here means the dialog has no owner
					// frame.
					MultiCertificateSelectionDialog dialog = new MultiCertificateSelectionDialog(null, true);
					// Any closing event that reaches this listener disposes the dialog; the JVM exits after the result is reported.
					dialog.addWindowListener(new java.awt.event.WindowAdapter() {
						public void windowClosing(java.awt.event.WindowEvent e) {
							e.getWindow().dispose();
						}
					});
					// Each configuration takes a name, a host, port 389 (the standard LDAP port)
					// and a last string argument. Some entries pass null for the name or for that
					// last argument.
					dialog.addLDAPConfiguration(new LDAPConfiguration("Testowy A", "192.168.165.206", 389, "dc=directory,dc=example"));
					dialog.addLDAPConfiguration(new LDAPConfiguration("QA", "ldap.directory-a.example", 389, null));
					dialog.addLDAPConfiguration(new LDAPConfiguration("QB", "203.0.113.4", 389, "c=pl"));
					dialog.addLDAPConfiguration(new LDAPConfiguration("B", "203.0.113.16", 389, "c=pl"));
					dialog.addLDAPConfiguration(new LDAPConfiguration(null, "203.0.113.229", 389, null));
					dialog.addLDAPConfiguration(new LDAPConfiguration(null, "192.168.128.14", 389, "O=EXAMPLE"));
					dialog.setLocationRelativeTo(null);
					dialog.setShowOnlyQualifiedCheckBoxVisible(false);
					dialog.setFileCertificateTabVisible(true);
					// The dialog is modal, so the selection is read only after the user has closed
					// it.
					dialog.setVisible(true);
					if(null != dialog.getSelectedCertificates()){
						System.out.println("Wybrano: " + dialog.getSelectedCertificates().size());
					}
					else{
						System.out.println("Pusto...");
					}
					// Ends the launcher once the result has been printed. An exception thrown
					// earlier skips this call and only prints a stack trace.
					System.exit(0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		// Only buttons are handled, matched by component name, so the panel's buttons must carry
		// exactly these names. Other sources are ignored, and both recognised buttons close the
		// dialog the same way.
		if (e.getSource() instanceof JButton) {
			JButton btn = (JButton) e.getSource();
			if ("APPROVE_BUTTON".equals(btn.getName())) {
				SwingUtilities.fireWindowClosingEvent(this);
			} else if ("CANCEL_BUTTON".equals(btn.getName())) {
				SwingUtilities.fireWindowClosingEvent(this);
			}
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
      lDAPCertificateSelectionPanel1 = new pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel();

      // The closing event fired from actionPerformed disposes the dialog rather than hiding it.
      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages"); // NOI18N
      setTitle(bundle.getString("MultiCertificateSelectionDialog.title")); // NOI18N
      setName("Form"); // NOI18N

      lDAPCertificateSelectionPanel1.setName("lDAPCertificateSelectionPanel1"); // NOI18N
      // A JDialog's content pane uses BorderLayout by default, so CENTER lets the panel fill the
      // whole dialog.
      getContentPane().add(lDAPCertificateSelectionPanel1, java.awt.BorderLayout.CENTER);

      pack();
	}//GEN-END:initComponents



	// Variables declaration - do not modify//GEN-BEGIN:variables
    private pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel lDAPCertificateSelectionPanel1;
    // End of variables declaration//GEN-END:variables
}
