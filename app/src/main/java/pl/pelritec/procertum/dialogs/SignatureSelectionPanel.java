/*
 * Swing panel that reads signed data from a file or an in-memory copy of a stream, lists the
 * signatures it finds in a SignatureTree and shows subject, serial number and signing time for a
 * single selected signature. Parsing is tried first with the XAdES factory and then, if that
 * yields nothing, with the ETSI factory, reopening the source for each attempt. The tree is built
 * with this panel as its selection callback, so selection changes arrive in handle, which updates
 * the fields and notifies registered SignatureSelectionListeners with a copy of the selection. The
 * constructors build the components before any loading, because loading hands its result to the
 * tree. The select-all checkbox can force multi-selection on in the tree and later restores the
 * setting remembered from setMultipleSelectionAllowed.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSException;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * Panel that owns the current signature source, the parsed signature list and the current
 * selection, and republishes selection changes to its own listeners.
 */
public class SignatureSelectionPanel extends JPanel implements SignatureTree.SignatureSelectionCallback {

    private final static Logger log = LoggerFactory.getLogger(SignatureSelectionPanel.class);

    /**
     * Formats the signing time with a numeric zone offset; it is used only inside handle.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"); // NOI18N

    /**
     * Insertion-ordered set, so listeners are notified in registration order and registering the
     * same listener twice has no extra effect.
     */
    private Set<SignatureSelectionListener> signatureSelectionListeners = new LinkedHashSet<SignatureSelectionListener>();

    /**
     * Non-null only when handle received exactly one signature and that signature had a
     * certificate; drives the enabled state of the view button.
     */
    private X509Certificate selectedCertificate;

    /**
     * Internal selection list, cleared and refilled in place by handle; callers only ever see
     * copies of it.
     */
    private List<SignatureInfo> selectedSignatures;

    /**
     * Result of the latest parse, reset to null before each load so a failed load never leaves the
     * previous result behind.
     */
    private List<SignatureInfo> sigInfos;
    /**
     * Signature source; when both this and signatureArray are set, the file is the one read.
     */
    private File signatureFile;
    /**
     * In-memory copy of a stream source, kept so the data can be read again for the second parsing
     * attempt.
     */
    private byte[] signatureArray;
    /**
     * Multi-selection preference chosen by the caller, remembered so that unticking select-all can
     * switch the tree back to it.
     */
    private boolean multipleSelectionAllowedByUser;

    /**
     * Builds the components without a source, so nothing is parsed and the tree gets no signatures
     * here.
     */
    public SignatureSelectionPanel() {

        if (log.isDebugEnabled()) {
            log.debug("Default constructor");
        }
        selectedSignatures = new ArrayList<SignatureInfo>();

        initComponents();

        // obsługa komponentów
        buttonViewCert.setEnabled(false);

        // The file-name row stays hidden until setSignatureFile is given a file.
        setSignatureFileNameVisible(false);

        // Read after initComponents because the value comes from the tree's current setting.
        multipleSelectionAllowedByUser = isMultipleSelectionAllowed();

    }

    /**
     * Validates the argument after the components exist; a null or directory argument gives
     * IllegalArgumentException, while a path that does not exist passes these checks and fails
     * while loading with FileNotFoundException.
     */
    public SignatureSelectionPanel(File signatureFile) throws PKIException, IOException {

        this();

        if (log.isDebugEnabled()) {
            log.debug("constructor SignatureSelectionPanel(File signatureFile)");
        }

        if (signatureFile == null) {
            throw new IllegalArgumentException("'signatureFile' mustn't be null");
        }
        if (signatureFile.isDirectory()) {
            throw new IllegalArgumentException("'signatureFile' must point to a file, not a directory");
        }

        setSignatureFile(signatureFile);
    }

    /**
     * Buffers the whole stream in memory and parses it; the stream is read to its end but not
     * closed here, and the file-name row stays hidden.
     */
    public SignatureSelectionPanel(InputStream sigStream) throws IOException, PKIException {
        this();

        if (log.isDebugEnabled()) {
            log.debug("constructor SignatureSelectionPanel(File signatureFile)");
        }

        // Buffering is needed because loading may read the data twice, once per parser, and an
        // InputStream can only be consumed once.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        IOUtils.copy(sigStream, bos);
        signatureArray = bos.toByteArray();
        loadSignatureInfos();
    }

    public X509Certificate getSelectedCertificate() {
        return selectedCertificate;
    }

    /**
     * Returns a copy, so callers cannot change the panel's selection through the returned list.
     */
    public List<SignatureInfo> getSelectedSignatures() {
        return new ArrayList<SignatureInfo>(selectedSignatures);
    }

    public File getSignatureFile() {
        return signatureFile;
    }

    /**
     * Parses the new file before signatureArray is cleared, so with a null file a panel built from
     * a stream reparses its buffered bytes once more and then drops them. If loading throws, the
     * new file is already stored but the file-name field has not been updated.
     */
    public void setSignatureFile(File signatureFile) throws IOException, PKIException {
        if (log.isDebugEnabled()) {
            log.debug("Changing signatureFile from '" + this.signatureFile + "' to '" + signatureFile + "'");
        }
        this.signatureFile = signatureFile;
        loadSignatureInfos();
        signatureArray = null;
        if (signatureFile != null) {
            // Path goes into both text and tooltip so a path wider than the field can still be
            // read on hover.
            textFieldSignatureFileName.setText(this.signatureFile.getAbsolutePath());
            textFieldSignatureFileName.setToolTipText(this.signatureFile.getAbsolutePath());
            setSignatureFileNameVisible(true);
        } else {
            textFieldSignatureFileName.setText("");
            textFieldSignatureFileName.setToolTipText("");
            setSignatureFileNameVisible(false);
        }
    }

    /**
     * Updates the tree and the remembered preference together so that select-all restores this
     * value.
     */
    public void setMultipleSelectionAllowed(boolean multipleSelectionAllowed) {
        signatureTree.setMultipleSelectionAllowed(multipleSelectionAllowed);
        this.multipleSelectionAllowedByUser = multipleSelectionAllowed;
    }

    /**
     * Reads the tree's live setting, which can differ from the remembered preference while
     * select-all has forced multi-selection on.
     */
    public boolean isMultipleSelectionAllowed() {
        return signatureTree.isMultipleSelectionAllowed();
    }

    /**
     * Selection callback from the tree; null is rejected with NullPointerException. With one
     * selected signature the subject, serial and time fields are filled from it; with zero or two
     * or more, for example two, the certificate is null, all three fields are blanked and the view
     * button is disabled, yet listeners are still notified with both signatures.
     */
    public void handle(List<SignatureInfo> selectedSignatures) {
        if (selectedSignatures == null) {
            throw new NullPointerException("Selectec signatures collecion must be not-null");
        }

        // The caller's list is copied, not kept, so later changes to it do not alter the panel's
        // selection.
        this.selectedSignatures.clear();
        this.selectedSignatures.addAll(selectedSignatures);

        // Only a single selection defines which certificate is shown.
        if (selectedSignatures.size() == 1) {
            selectedCertificate = selectedSignatures.get(0).getCertificate();
        } else {
            selectedCertificate = null;
        }

        // label name
        String subject = "";
        // Subject stays an empty string when there is no single certificate.
        if (null != selectedCertificate) {
            subject = CertificateInfoUtil.getSubjectFriendlyName(selectedCertificate);
        }
        textFieldName.setText(subject);
        textFieldName.setToolTipText(subject);

        // label serial
        String serial = "";
        if (null != selectedCertificate) {
            serial = CertificateInfoUtil.getSerialNumberString(selectedCertificate);
        }
        textFieldSerial.setText(serial);
        textFieldSerial.setToolTipText(serial);

        // The signing time is taken from the single selected signature even if its certificate is
        // null, and may itself be null, which blanks the field.
        Date sigTime = null;
        if (this.selectedSignatures.size() == 1) {
            sigTime = this.selectedSignatures.get(0).getSigningTime();
        }
        if (null == sigTime) {
            textFieldSignatureTime.setText("");
            textFieldSignatureTime.setToolTipText("");
        } else {
            String time = sdf.format(sigTime);
            textFieldSignatureTime.setText(time);
            textFieldSignatureTime.setToolTipText(time);
        }

        buttonViewCert.setEnabled(selectedCertificate != null);

        // Listeners get a fresh copy, so they cannot modify the internal list.
        fireSignatureSelectionEvent(this, getSelectedSignatures());
    }

    /**
     * Opens a new stream at the start of the data on each call, from the file if one is set and
     * otherwise from the buffered bytes; returns null when there is neither. The caller must close
     * it.
     */
    private InputStream getResetSignatureStream() throws FileNotFoundException {
        if (this.signatureFile != null) {
            if (log.isDebugEnabled()) {
                log.debug("getting ResetSignatureStream from file (" + this.signatureFile + ")");
            }
            return new FileInputStream(this.signatureFile);
        } else if (this.signatureArray != null) {
            if (log.isDebugEnabled()) {
                log.debug("getting ResetSignatureStream from stream");
            }
            return new ByteArrayInputStream(this.signatureArray);
        } else {
            return null;
        }
    }

    /**
     * Tries the XAdES parser first; an LSException or PKIException from it is logged and the ETSI
     * parser is tried on a fresh stream, but only if sigInfos is still null. A PKIException from
     * the second attempt is also only logged, whereas FileNotFoundException from opening the file
     * propagates. Whatever remains, possibly null, is handed to the tree.
     */
    private void loadSignatureInfos() throws FileNotFoundException, IOException, PKIException {

        InputStream is = null;
        sigInfos = null;

        try {
            is = getResetSignatureStream();
            sigInfos = UniXAdESFactory.getInstance().getSignatures(is);

            if (log.isDebugEnabled()) {
                log.debug("Odczytano podpis XAdES (" + sigInfos + ")");
            }

        } catch (LSException e) {
            log.warn("Błąd przy próbie odczytania podpisu jako XAdES", e);
        } catch (PKIException e) {
            log.warn("Błąd przy próbie odczytania podpisu jako XAdES", e);
        } finally {
            // closeQuietly accepts null, and the stream is closed here because the first parser
            // may have consumed part of it; the fallback opens its own.
            IOUtils.closeQuietly(is);
        }

        if (null == sigInfos) {
            try {
                is = getResetSignatureStream();
                sigInfos = UniETSIFactory.getInstance().getSignatures(is);

                if (log.isDebugEnabled()) {
                    log.debug("Odczytano podpis CAdES (" + sigInfos + ")");
                }
            } catch (PKIException e) {
                log.warn("Błąd przy próbie odczytania podpisu jako CAdES", e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        // The tree receives null when both parsing attempts failed.
        signatureTree.setSignatures(sigInfos);
    }

    /**
     * Builds the layout: row 0 holds the tree and takes all extra space, row 1 the view button and
     * select-all checkbox, row 2 the info panel with rows for file name, subject, serial and
     * signing time. The tree is built with this panel as its selection callback.
     */
    private void initComponents() {
        signatureTree = new SignatureTree(null, this);
        panelViewCert = new JPanel();
        buttonViewCert = new JButton();
        selectAllCheckBox = new JCheckBox();
        panelSigInfo = new JPanel();
        labelName = new JLabel();
        textFieldName = new JTextField();
        labelSerial = new JLabel();
        textFieldSerial = new JTextField();
        labelSignatureTime = new JLabel();
        textFieldSignatureTime = new JTextField();
        labelSignatureFileName = new JLabel();
        textFieldSignatureFileName = new JTextField();

        setLayout(new GridBagLayout());

        signatureTree.setBorder(BorderFactory.createEtchedBorder());
        // Same minimum and preferred size of 500 by 150 so the tree keeps its space when the
        // dialog is shrunk.
        signatureTree.setMinimumSize(new Dimension(500, 150));
        signatureTree.setPreferredSize(new Dimension(500, 150));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        add(signatureTree, gridBagConstraints);

        panelViewCert.setLayout(new GridBagLayout());

        // Every label, the button text and the border title come from this bundle, looked up by
        // key.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages"); // NOI18N
        buttonViewCert.setText(bundle.getString("Wyświetl certyfikat")); // NOI18N
        buttonViewCert.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonViewCertActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        panelViewCert.add(buttonViewCert, gridBagConstraints);

        selectAllCheckBox.setText(bundle.getString("SignatureSelectionPanel.selectAllCheckBox.text")); // NOI18N
        selectAllCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAllCheckBoxActionPerformed(evt);
            }
        });
        panelViewCert.add(selectAllCheckBox, new GridBagConstraints());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        add(panelViewCert, gridBagConstraints);

        panelSigInfo.setBorder(BorderFactory.createTitledBorder(bundle.getString("Informacje o podpisie i certyfikacie podpisującego:"))); // NOI18N
        panelSigInfo.setLayout(new GridBagLayout());

        labelName.setFont(labelName.getFont().deriveFont(labelName.getFont().getStyle() | Font.BOLD));
        labelName.setText(bundle.getString("Podmiot")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        panelSigInfo.add(labelName, gridBagConstraints);

        // Non-editable field with an empty border, so it looks like a label but its text can still
        // be selected and copied.
        textFieldName.setColumns(20);
        textFieldName.setEditable(false);
        textFieldName.setFont(textFieldName.getFont());
        textFieldName.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        panelSigInfo.add(textFieldName, gridBagConstraints);

        labelSerial.setFont(labelSerial.getFont().deriveFont(labelSerial.getFont().getStyle() | Font.BOLD));
        labelSerial.setText(bundle.getString("certPropSerial")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        panelSigInfo.add(labelSerial, gridBagConstraints);

        textFieldSerial.setColumns(20);
        textFieldSerial.setEditable(false);
        textFieldSerial.setFont(textFieldSerial.getFont());
        textFieldSerial.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        panelSigInfo.add(textFieldSerial, gridBagConstraints);

        labelSignatureTime.setFont(labelSignatureTime.getFont().deriveFont(labelSignatureTime.getFont().getStyle() | Font.BOLD));
        labelSignatureTime.setText(bundle.getString("Czas podpisu")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSigInfo.add(labelSignatureTime, gridBagConstraints);

        textFieldSignatureTime.setColumns(20);
        textFieldSignatureTime.setEditable(false);
        textFieldSignatureTime.setFont(textFieldSignatureTime.getFont());
        textFieldSignatureTime.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSigInfo.add(textFieldSignatureTime, gridBagConstraints);

        labelSignatureFileName.setFont(labelSignatureFileName.getFont().deriveFont(labelSignatureFileName.getFont().getStyle() | Font.BOLD));
        labelSignatureFileName.setText(bundle.getString("SignatureSelectionPanel.labelSignatureFileName.text")); // NOI18N
        // Placed at gridy 0, so the file-name row appears above the subject row although it is
        // added last.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        panelSigInfo.add(labelSignatureFileName, gridBagConstraints);

        textFieldSignatureFileName.setColumns(20);
        textFieldSignatureFileName.setEditable(false);
        textFieldSignatureFileName.setFont(textFieldSignatureFileName.getFont());
        textFieldSignatureFileName.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        panelSigInfo.add(textFieldSignatureFileName, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        add(panelSigInfo, gridBagConstraints);
    }

    /**
     * Opens a modal certificate dialog for the selected certificate, choosing the constructor by
     * whether the top-level ancestor is a JDialog, a JFrame or neither; a CertificateException is
     * logged and no dialog is shown.
     */
    private void buttonViewCertActionPerformed(ActionEvent evt) {
        Component parent = SwingUtilities.getRoot(this);
        CertificateDialog certDialog = null;
        try {
            if (parent instanceof JDialog) {
                certDialog = new pl.pelritec.procertum.dialogs.CertificateDialog((JDialog) parent, getSelectedCertificate());
            } else if (parent instanceof JFrame) {
                certDialog = new pl.pelritec.procertum.dialogs.CertificateDialog((JFrame) parent, getSelectedCertificate());
            } else {
                certDialog = new pl.pelritec.procertum.dialogs.CertificateDialog(getSelectedCertificate());
            }
            certDialog.setModal(true);
            certDialog.setVisible(true);
            JFCUtils.centerOnParent(parent, certDialog);
        } catch (CertificateException ex) {
            log.error("Nie można wyświetlić certyfikatu", ex);
        }
    }

    /**
     * Ticking forces multi-selection on when the caller had not allowed it, selects every
     * signature and disables the tree so the selection cannot be changed. Unticking re-enables the
     * tree and narrows the selection to the first signature before multi-selection is switched
     * back off, if the caller had not allowed it.
     */
    private void selectAllCheckBoxActionPerformed(ActionEvent evt) {
        if (selectAllCheckBox.isSelected()) {
            if (!multipleSelectionAllowedByUser) {
                this.signatureTree.setMultipleSelectionAllowed(true);
            }
            this.signatureTree.selectAllSignatures();
            this.signatureTree.setEnabled(false);
        } else {
            this.signatureTree.setEnabled(true);
            this.signatureTree.selectFirstSignature();
            if (!multipleSelectionAllowedByUser) {
                this.signatureTree.setMultipleSelectionAllowed(false);
            }
        }
    }

    /**
     * Components created in initComponents; they are null before it runs.
     */
    private JButton buttonViewCert;
    private JLabel labelName;
    private JLabel labelSerial;
    private JLabel labelSignatureFileName;
    private JLabel labelSignatureTime;
    private JPanel panelSigInfo;
    private JPanel panelViewCert;
    private JCheckBox selectAllCheckBox;
    private SignatureTree signatureTree;
    private JTextField textFieldName;
    private JTextField textFieldSerial;
    private JTextField textFieldSignatureFileName;
    private JTextField textFieldSignatureTime;

    /**
     * Visibility of the file-name row is read from the text field alone.
     */
    public boolean isSignatureFileNameVisible() {
        return textFieldSignatureFileName.isVisible();
    }

    /**
     * Label and field are toggled together so the row never shows half-hidden.
     */
    public void setSignatureFileNameVisible(boolean visible) {
        textFieldSignatureFileName.setVisible(visible);
        labelSignatureFileName.setVisible(visible);
    }

    /**
     * Adding a listener that is already registered has no effect.
     */
    public void addSignatureSelectionListener(SignatureSelectionListener signatureSelectionListener) {
        this.signatureSelectionListeners.add(signatureSelectionListener);
    }

    public void removeSignatureSelectionListener(SignatureSelectionListener signatureSelectionListener) {
        this.signatureSelectionListeners.remove(signatureSelectionListener);
    }

    /**
     * Listeners are called synchronously on the calling thread in registration order, each with
     * the same event whose source is this panel; an exception from one listener stops the rest
     * from being notified.
     */
    protected void fireSignatureSelectionEvent(Object source, List<SignatureInfo> newSignaturesInfo) {
        SignatureSelectionEvent event = new SignatureSelectionEvent(this, newSignaturesInfo);
        log.debug("Odpalono zdarzenie SignatureSelectionEvent; newSignatureInfo: " + newSignaturesInfo);
        for (SignatureSelectionListener listener : signatureSelectionListeners) {
            listener.signatureSelectionActionPerformed(event);
        }
    }

}
