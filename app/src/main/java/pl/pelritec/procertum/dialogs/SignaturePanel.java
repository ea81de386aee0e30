/*
 * Shows the contents of one electronic signature object in a Swing panel and lets the user save
 * the signed content or check its integrity. The constructor buffers the whole input and tries the
 * XAdES, ASiC, timestamp-token and CMS checks in that order; the first match sets sigType and
 * loads the list of SignatureInfo objects. With at least one signature it counts
 * counter-signatures, builds the widgets and then wires them in init; otherwise only a no-data
 * label is shown. Picking a signature in the tree stores the parsed XML signature or CMS
 * SignerInfo in fields that the three table models then read. Nearly every later step branches on
 * sigType, and every re-read of the buffered input first rewinds it.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.CodingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.utils.ASN1InputStream;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.XAdESSignature;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.asic.UniASiC;
import pl.pelritec.procertum.asic.UniASiCFactory;
import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.etsi.UniETSIUtils;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESUtils;

public class SignaturePanel extends JPanel
{
    /**
     * Input format found by the constructor. UNKNOWN remains when no check matches. XADES and ASIC
     * select the XML path everywhere in the panel, and ETSI and TIMESTAMP select the CMS path.
     */
    private enum ObjectType
    {
        UNKNOWN,
        ETSI,
        XADES,
        ASIC,
        TIMESTAMP
    }

    // Init
    private ObjectType sigType = ObjectType.UNKNOWN;
    /**
     * Signatures found by the loader for the detected format. It stays null when nothing matched
     * or loading threw, and the panel then shows only the no-data label.
     */
    private List<SignatureInfo> signatures;

    /**
     * Tree built in init from signatures. Its selection callback is what updates the selected
     * fields and rebuilds the table models.
     */
    private SignatureTree sigTree = null;
    /**
     * Localized texts for labels, dialogs and property names, taken from the dialogs Messages
     * bundle.
     */
    private final ResourceBundle bundle = ResourceBundle
            .getBundle("pl/pelritec/procertum/dialogs/Messages");  // NOI18N

    // Client
    private X509Certificate selectedCert;
    /**
     * Signature shown in the attribute tables at the moment. The tree callback compares against
     * it, so selecting the same signature again rebuilds nothing.
     */
    private SignatureInfo selectedSignature = null;

    /**
     * Flat list of counter-signatures at every depth, filled by buildCounterSignatures. Only its
     * size is displayed, in the counter-signature count label.
     */
    private final List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();

    //XAdES
    private final UniXAdES uniXAdES = UniXAdESFactory.getInstance();
    /**
     * Used here only to validate ASiC containers. loadUniASiC takes its own instance from the
     * factory for parsing.
     */
    private final UniASiC uniASiC = UniASiCFactory.getInstance();

    //ETSI
    private final UniETSI uniETSI = UniETSIFactory.getInstance();
    /**
     * The whole input held in memory. Every reader calls reset first, which returns a
     * ByteArrayInputStream to position 0 because no mark is ever set.
     */
    private ByteArrayInputStream signatureStream;
    /**
     * CMS signer of the signature picked in the tree, or a counter-signature rewrapped as a
     * SignerInfo. The CMS branches of the table models and the timestamp viewer read it.
     */
    private SignerInfo selectedSignerInfo = null;
    
    /**
     * Parsed token, set only when the input was detected as a timestamp. It fills the timestamp
     * tab and is encoded again for verification.
     */
    private TimeStampToken timeStampToken = null;
    
    // XAdES format
    private Document document;

    /**
     * Row last picked in any of the three signature attribute tables. Both Show buttons act on it.
     */
    private Property selectedProperty;

    /**
     * CMS structure parsed by loadUniETSI. The tree callback searches it by signature id when a
     * CMS signature is picked.
     */
    private SignedDataStream signedData = null;
    /**
     * XML signature picked in the tree, unmarshalled from the DOM document. The XML branches of
     * the table models and getSignatureValue read it.
     */
    private XAdESSignature selectedXadesSignature;

    private static final Logger log =
            LoggerFactory.getLogger(SignaturePanel.class);

    /**
     * Directory the save chooser opens in. It starts empty and is replaced after each save or
     * verify file choice.
     */
    private String lastUsedDir = "";
    /**
     * CMS signature type read in init. It decides whether the content can be saved and whether
     * verification needs external data.
     */
    private SignatureType uniSigType = null;
    /**
     * Initial visibility of the verification result area and its label. initComponents applies it,
     * and the public setter changes it later.
     */
    private boolean signAndCertInfoTextAreaVisible = Boolean.FALSE;

    /**
     * The stream may be null; nothing is then detected and only the no-data label is added.
     * IOException comes from reading the whole stream into memory.
     */
    public SignaturePanel(final InputStream sigStream) throws IOException, PKIException
    {

        if (sigStream != null)
        {

            // The bytes are copied into memory so that each format check and loader can read the
            // same input again after a reset.
            signatureStream = new ByteArrayInputStream(IOUtils.toByteArray(sigStream));

            // The first matching check wins, since each later check runs only while sigType is
            // still UNKNOWN. sigType is set before loading, so an input that is recognized but
            // cannot be parsed keeps its type with signatures still null.
            if (SignatureUtils.isXAdESSignature(signatureStream))
            {
                // The boolean returned by the loader is not checked. Whether loading worked shows
                // only in signatures being non-null.
                sigType = ObjectType.XADES;

                this.loadUniXAdES();
            }

            // The check and the loader may both have read the stream, so it is rewound before the
            // next check.
            signatureStream.reset();

            if (sigType.equals(ObjectType.UNKNOWN)
                    && SignatureUtils.isASiCSignature(signatureStream))
            {
                sigType = ObjectType.ASIC;

                this.loadUniASiC();
            }

            signatureStream.reset();

            // The timestamp check comes before the CMS check because an RFC 3161 timestamp token
            // is itself CMS SignedData and would otherwise be treated as ETSI.
            if (sigType.equals(ObjectType.UNKNOWN)
                    && SignatureUtils.isTimeStampToken(signatureStream))
            {
                sigType = ObjectType.TIMESTAMP;

                this.loadTimestamp();
            }

            signatureStream.reset();

            if (sigType.equals(ObjectType.UNKNOWN)
                    && SignatureUtils.isETSISignature(signatureStream))
            {
                //ETSI standard
                sigType = ObjectType.ETSI;

                this.loadUniETSI();
            }
        }

        // Counter-signatures must be counted before initComponents, which writes both counts into
        // labels. The widgets must exist before init attaches the tree, the table models and the
        // listeners.
        if (signatures != null && signatures.size() > 0)
        {
            buildCounterSignatures();

            initComponents();

            init();
        }
        else
        {
            // No widgets are built on this path, so all component fields stay null. Later public
            // calls that touch them must allow for that.
            final JLabel errMessageLabel = new JLabel(bundle.getString("noDataToShow"));
            this.add(errMessageLabel, BorderLayout.CENTER);
        }

        // initComponents always adds the timestamp tab, and it is removed here for every other
        // format. mainTabbedPane is null when the no-data path was taken.
        if (!sigType.equals(ObjectType.TIMESTAMP) && mainTabbedPane != null)
        {
            mainTabbedPane.remove(tstTab);
        }
    }

    /**
     * Parses the token twice. First loadUniETSI reads it as CMS, filling signatures and signedData
     * for the tree and tables. Then the same bytes are read again into a TimeStampToken. Any
     * failure is only logged at debug level and leaves the fields not yet reached null.
     */
    private void loadTimestamp()
    {
        try
        {
            this.loadUniETSI();

            signatureStream.reset();

            // The reset above is needed because loadUniETSI leaves the stream consumed.
            timeStampToken = new TimeStampToken(IOUtils.toByteArray(signatureStream));
        } catch (Exception ex)
        {
            log.debug("Błąd podczas parsowania znacznika czasu", ex);
        }
    }

    /**
     * Parses the buffered bytes into the DOM document, which is kept for later lookup of Signature
     * elements, and extracts the signatures from it. On any exception it logs at debug level and
     * returns false.
     */
    private boolean loadUniXAdES()
    {
        try
        {
            signatureStream.reset();

            document = DOMUtils.parse(signatureStream);
            // signatures is assigned only after parsing succeeds, so a malformed document leaves
            // it null.
            signatures = UniXAdESUtils.getSignatures(document);

            return true;
        } catch (Exception e)
        {
            log.debug("Błąd podczas parsowania podpisu XAdES", e);

            return false;
        }

    }

    /**
     * Pulls the XAdES signature bytes out of the ASiC container and then handles them like a plain
     * XAdES file. document comes from those bytes, while signatureStream still holds the container
     * for later validation.
     */
    private boolean loadUniASiC()
    {
        try
        {
            signatureStream.reset();

            final UniASiC asic = UniASiCFactory.getInstance();
            final byte[] xadesSignature = asic.getXAdESSignature(signatureStream);

            // The parsed document holds only the extracted signature, not the container. Element
            // lookups in init and getSignatureValue therefore search that signature.
            document = DOMUtils.parse(new ByteArrayInputStream(xadesSignature));
            signatures = UniXAdESUtils.getSignatures(document);

            return true;
        } catch (Exception e)
        {
            log.debug("Błąd podczas parsowania podpisu ASiC", e);

            return false;
        }
    }

    /**
     * Fills signatures from the CMS bytes, then parses the same bytes a second time into
     * signedData, which init uses to find a SignerInfo by id. On any exception it logs at debug
     * level and returns false.
     */
    private boolean loadUniETSI()
    {
        try
        {

            // Rewinds first because an earlier format check may have read the stream.
            signatureStream.reset();

            signatures = uniETSI.getSignatures(signatureStream);

            signatureStream.reset();

            // Rewound again because getSignatures read the stream.
            signedData = new SignedDataStream(new ASN1InputStream(signatureStream));

            // detached signature carries no content, so an empty stream is supplied
            if (SignedDataStream.EXPLICIT == signedData.getMode())
            {
                signedData.setInputStream(new ByteArrayInputStream(new byte[] {}));
            }

            // Reads the content to its end. In CMS SignedData the signer infos follow the content,
            // so a streaming parser reaches them only after the content has been consumed.
            IOUtils.copy(signedData.getInputStream(), new NullOutputStream());

            return true;

        } catch (Exception e)
        {
            log.debug("Błąd podczas parsowania podpisu ETSI", e);

            return false;
        }
    }

    /**
     * Must run after initComponents. It builds the signature tree with a selection callback and
     * sets the initial button states. It then decides whether saving is allowed and fills the
     * timestamp table. Finally it selects the first signature and registers the attribute-table
     * listeners.
     */
    private void init()
    {
        if (signatures != null)
        {
            // The anonymous callback below holds all logic that ties a tree selection to the
            // selected fields and the three tables.
            sigTree = new SignatureTree(signatures,

                    new SignatureTree.SignatureSelectionCallback()
                    {
                        // Acts only when exactly one signature is selected and it differs from the
                        // current one. It parses that signature into selectedXadesSignature or
                        // selectedSignerInfo, then rebuilds all three table models from it.
                        @Override
                        public void handle(List<SignatureInfo> selectedSignatures)
                        {
                            SignatureInfo signatureInfo = null;
                            // With zero or several signatures selected, signatureInfo stays null
                            // and the tables keep showing the previous signature.
                            if (selectedSignatures.size() == 1)
                            {
                                signatureInfo = selectedSignatures.get(0);
                            }

                            if (signatureInfo != null
                                    && (selectedSignature == null || !selectedSignature.equals(signatureInfo)))
                            {
                                selectedSignature = signatureInfo;
                                // The certificate carried by SignatureInfo feeds the issuer and
                                // serial rows of the main table.
                                selectedCert = signatureInfo.getCertificate();

                                // For XML formats the id names the Signature element. For CMS
                                // formats it is parsed as an integer further down.
                                final String signatureId = selectedSignature.getId();

                                if (sigType.equals(ObjectType.XADES) || sigType.equals(ObjectType.ASIC))
                                {
                                    if (document != null)
                                    {
                                        Element element = null;

                                        if (signatureId != null)
                                        {
                                            // Searches from the document root for elements whose
                                            // Id equals the signature id and takes the first one.
                                            final List<Element> elements = DOMUtil.getElement(document.getDocumentElement(), null, null, signatureId);
                                            element = elements.get(0);
                                        }
                                        else if (selectedSignatures.size() == 1)
                                        {
                                            // Without an Id, the Signature element in the XML-DSig
                                            // namespace is looked up as a child of the root
                                            // element.
                                            element = DOMUtil.getChildElement(document.getDocumentElement(), XMLSignature.XMLNS, "Signature");
                                        }
                                        else
                                        {
                                            log.warn("Elementy Signature bez atrybutu Id nie są obsługiwane w przypadku plików z kilkoma podpisami równoważnymi");
                                        }

                                        if (element != null)
                                        {
                                            // The validate context needs a key selector and the
                                            // start node. Only unmarshalling is done here; nothing
                                            // is validated.
                                            DOMValidateContext validateContext = new DOMValidateContext(new KeySelectorImpl(),
                                                    element);

                                            try
                                            {
                                                // The factory comes from XSecProvider because the
                                                // cast below needs that provider's XAdESSignature
                                                // implementation.
                                                XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory
                                                        .getInstance("DOM",
                                                                new XSecProvider());

                                                selectedXadesSignature = (XAdESSignature) xmlSignatureFactory
                                                        .unmarshalXMLSignature(
                                                                validateContext);
                                            } catch (MarshalException e)
                                            {
                                                log.error("Błąd parsowania podpisu XAdES", e);
                                            } // end of try-catch
                                        } // end if
                                    }

                                }
                                else if (sigType.equals(ObjectType.ETSI) || sigType.equals(ObjectType.TIMESTAMP))
                                {
                                    // --------------------------------------
                                    // Searching for signer info by the
                                    // signature id
                                    // --------------------------------------

                                    final Object o = UniETSIUtils.searchForSignById(signedData,
                                            Integer.parseInt(signatureId));

                                    // searchForSignById gives either a top-level SignerInfo or a
                                    // CounterSignature. Any other result leaves selectedSignerInfo
                                    // unchanged.
                                    if (o instanceof SignerInfo)
                                    {
                                        selectedSignerInfo = (SignerInfo) o;
                                    } else if (o instanceof CounterSignature)
                                    {
                                        final CounterSignature cs = (CounterSignature) o;

                                        try
                                        {
                                            // The counter-signature is encoded again and read back
                                            // as a SignerInfo. The table models and the timestamp
                                            // viewer can then treat it like any other signer.
                                            selectedSignerInfo = new SignerInfo(
                                                    cs.toASN1Object());
                                        } catch (CodingException e)
                                        {
                                            log.error(
                                                    "Błąd metody toASN1Object dla wybranej kontrasygnaty",
                                                    e);
                                        } // end of try-catch
                                    } // end of else if
                                } // end of else

                                // Models are built only now because their constructors read the
                                // selected fields assigned above.
                                signatureTableMain
                                        .setModel(new SignatureModelMain(selectedSignature,
                                                selectedCert));

                                signedAttributesTable.setModel(new SignatureModelSigned(
                                        selectedSignature));

                                signatureTableUnsigned.setModel(new SignatureModelUnsigned(
                                        selectedSignature, selectedCert));

                                // The renderer registered for Object.class applies to every column
                                // here, since the placeholder and property models are read through
                                // the Object default.
                                signatureTableMain
                                        .setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
                                signatureTableMain.setSelectionMode(
                                        javax.swing.ListSelectionModel.SINGLE_SELECTION);
                                signedAttributesTable
                                        .setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
                                signedAttributesTable.setSelectionMode(
                                        javax.swing.ListSelectionModel.SINGLE_SELECTION);
                                signatureTableUnsigned
                                        .setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
                                signatureTableUnsigned.setSelectionMode(
                                        javax.swing.ListSelectionModel.SINGLE_SELECTION);

                                // The value areas are cleared because they still show a row from
                                // the previous signature's tables.
                                valMain.setText("");
                                signedAttributeValueTextArea.setText("");
                                valUnsigned.setText("");

                                // Certificate viewing becomes possible once a signature is chosen.
                                // The unsigned Show button stays off until a timestamp or
                                // certificate-values row is picked.
                                sigsShowCert.setEnabled(true);
                                showUnsignedButton.setEnabled(false);
                            } // end of if ( selectedSignature == null ||
                            // !selectedSignature.equals(signature))
                        } // end of method handle
                    }
            );
            // end of new SignatureSelectionCallback()

            signsTree.add(sigTree, BorderLayout.CENTER);
            // Start state before any selection: nothing can be shown or saved yet.
            sigsShowCert.setEnabled(false);
            showSignedButton.setEnabled(false);
            showUnsignedButton.setEnabled(false);
            saveButton.setEnabled(false);

            if (sigType.equals(ObjectType.XADES) || sigType.equals(ObjectType.ASIC))
            {
                try
                {
                    // Saving the embedded content is offered only when UniXAdESUtils reports
                    // enveloping signatures with a single reference. If the check throws, the
                    // button stays disabled.
                    final boolean allowSave = UniXAdESUtils
                            .isEnvelopingWithSingleReference(signatures);

                    if (allowSave)
                    {
                        saveButton.setEnabled(true);
                    } // end of if (allowSave)
                } catch (Exception e)
                {
                    log.error("Błąd podczas sprawdzania typu podpisu", e);
                } // end of try-catch
            } else if (sigType.equals(ObjectType.ETSI) || sigType.equals(ObjectType.TIMESTAMP))
            {
                // Rewinds before getSignatureType reads the stream again.
                signatureStream.reset();

                try
                {
                    uniSigType = uniETSI.getSignatureType(signatureStream);

                    // Only an implicit CMS signature carries the content inside it, so only then
                    // is there something to save. For explicit (detached) signatures, and when the
                    // type cannot be read, the button stays disabled.
                    if (uniSigType.equals(SignatureType.IMPLICIT))
                    {
                        saveButton.setEnabled(true);
                    } // end of if (sigType.equals(SignatureType.IMPLICIT))
                } catch (Exception e)
                {
                    log.error("Błąd pobrania typu podpisu", e);
                } // emd of try-catch
                
                // A timestamp input also enters the CMS branch above, so it gets the same save
                // rule plus its own table.
                if(sigType.equals(ObjectType.TIMESTAMP)) 
                {
                    // The timestamp table depends only on the token, so it is filled once here
                    // rather than on each tree selection.
                    timestampPropertiesTable.setModel(new TSTAttributesTableModel(timeStampToken));
                    timestampPropertiesTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
                    timestampPropertiesTable.setSelectionMode(
                        javax.swing.ListSelectionModel.SINGLE_SELECTION);
                }
            } // end of else if

            // Runs after the buttons are disabled and the timestamp table filled. Anything the
            // selection callback enables for the first signature is therefore not reset
            // afterwards.
            sigTree.selectFirstSignature();
        } // end of if

        // Shared by the three signature attribute tables. It shows the picked row's value in the
        // paired text area and records the row as selectedProperty. For timestamp tokens and
        // certificate values it also enables the paired Show button. Registering it on both the
        // row and the column selection models makes a click on another cell of the same row
        // refresh the value too.
        class AttributeSelectionListener implements ListSelectionListener
        {

            private final JTable jtable;
            private final JTextArea attrValue;
            private final JButton button;

            AttributeSelectionListener(JTable attrTable, JTextArea attrValue, JButton button)
            {
                this.jtable = attrTable;
                this.attrValue = attrValue;
                this.button = button;
            }

            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                final int selectedRow = jtable.getSelectedRow();
                // The selected row is -1 when the selection was cleared, for example when the tree
                // callback installs a new model.
                if (selectedRow == -1)
                {
                    return;
                }

                // The cast holds because the placeholder DefaultTableModel from initComponents has
                // no rows. A selection can exist only after a PropertyTableModel has been
                // installed.
                final PropertyTableModel model = (PropertyTableModel) jtable
                        .getModel();
                final Property prop = model.getPropertyAt(selectedRow);

                // Shared with showUnsignedHandler, which reads this field when a Show button is
                // pressed.
                selectedProperty = prop;

                // Only these two OIDs lead to a viewer in the Show handler: a token opens as a
                // nested signature view, and certificate values open as a certificate list.
                if (ObjectID.timeStampToken.equals(prop.getOid()) || ObjectID.id_aa_ets_certValues.equals(prop.getOid()))
                {
                    if (button != null)
                    {
                        button.setEnabled(true);
                    }
                    if (ObjectID.timeStampToken.equals(prop.getOid()))
                    {
                        // Tokens show their short value passed through StringUtils.addSpaces.
                        // Certificate values and all other rows show their extended value.
                        attrValue.setText(StringUtils
                                .addSpaces(prop.getPropValue(), 2));
                    }
                    else /* ObjectID.id_aa_ets_certValues.equals(prop.getOid()) */
                    {
                        attrValue.setText(prop.getExtendedPropValue());
                    }
                    
                } // end of if (ObjectID.timeStampToken.equals(prop.getOid()))
                else
                {
                    // The main-table listener is built without a button, hence the null checks.
                    if (button != null)
                    {
                        button.setEnabled(false);
                    }

                    attrValue.setText(prop.getExtendedPropValue());
                } // end of if (ObjectID.timeStampToken.equals(prop.getOid())) -
                // else

                attrValue.setCaretPosition(0);
            } // end of method valueChanged
        } // end of class AttributeSelectionListener

        // Main
        AttributeSelectionListener listenerMain = new AttributeSelectionListener(signatureTableMain,
                valMain,
                null);

        // Main table: it shows values only and has no Show button.
        signatureTableMain.getSelectionModel().addListSelectionListener(listenerMain);
        signatureTableMain.getColumnModel().getSelectionModel().addListSelectionListener(listenerMain);

        // Signed
        AttributeSelectionListener listenerSigned = new AttributeSelectionListener(signedAttributesTable,
                signedAttributeValueTextArea,
                showSignedButton);

        // Signed attributes pair with showSignedButton, which ends up in the same handler as the
        // unsigned one.
        signedAttributesTable.getSelectionModel().addListSelectionListener(listenerSigned);
        signedAttributesTable.getColumnModel().getSelectionModel().addListSelectionListener(listenerSigned);

        // Unsigned
        AttributeSelectionListener listenerUnsigned = new AttributeSelectionListener(signatureTableUnsigned,
                valUnsigned,
                showUnsignedButton);

        signatureTableUnsigned.getSelectionModel().addListSelectionListener(listenerUnsigned);
        signatureTableUnsigned.getColumnModel().getSelectionModel().addListSelectionListener(listenerUnsigned);
        
        // Timestamp
        
        class TimeStampAttributesSelectionListener implements ListSelectionListener
        {

            private final JTable jtable;
            private final JTextArea attrValue;

            TimeStampAttributesSelectionListener(JTable attrTable, JTextArea attrValue)
            {
                this.jtable = attrTable;
                this.attrValue = attrValue;
            }

            /**
             * Timestamp-tab version of the listener above. It only copies the row's extended value
             * into the text area and touches neither a button nor selectedProperty.
             */
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                final int selectedRow = jtable.getSelectedRow();
                if (selectedRow == -1)
                {
                    return;
                }

                final PropertyTableModel model = (PropertyTableModel) jtable
                        .getModel();
                final Property prop = model.getPropertyAt(selectedRow);

                attrValue.setText(prop.getExtendedPropValue().toString());

                attrValue.setCaretPosition(0);
            } // end of method valueChanged
        } // end of class TimeStampAttributesSelectionListener
        
        // Registered for every format. When the timestamp tab is removed, its table keeps the
        // empty placeholder model and has no rows to select.
        TimeStampAttributesSelectionListener listenerTimestamp = new TimeStampAttributesSelectionListener(timestampPropertiesTable,
                timestampPropertyValueTextArea);

        timestampPropertiesTable.getSelectionModel().addListSelectionListener(listenerTimestamp);
        timestampPropertiesTable.getColumnModel().getSelectionModel().addListSelectionListener(listenerTimestamp);

    } // end of method init

    /**
     * Returned boxed so initComponents can call toString on it. signatures is non-null whenever
     * initComponents runs.
     */
    private Integer getSignaturesCount()
    {
        return signatures.size();
    }

    /**
     * Depth-first walk that adds each level's direct counter-signatures before descending into
     * them. Example: A countersigned by B and D, with B countersigned by C, yields the list [B, D,
     * C] and a count of 3.
     */
    private void loadCounterSignatures(SignatureInfo signatureInfo)
    {
        final List<SignatureInfo> cs = signatureInfo.getCounterSignatures();
        counterSignatures.addAll(cs);

        for (SignatureInfo sigInfo : cs)
        {
            loadCounterSignatures(sigInfo);
        }
    }

    /**
     * Counts counter-signatures at every depth, not only those directly on top-level signatures.
     */
    private Integer getCounterSignaturesCount()
    {
        return counterSignatures.size();
    }

    /**
     * Called once from the constructor. The list is never cleared, so a second call would count
     * every counter-signature twice.
     */
    private void buildCounterSignatures()
    {
        for (SignatureInfo sigInfo : signatures)
        {
            this.loadCounterSignatures(sigInfo);
        }
    }

    /**
     * Text for the format label. It returns null only for UNKNOWN, which cannot reach here:
     * signatures is loaded only after sigType has been set, and this runs only with signatures
     * present.
     */
    private String getSigTypeString()
    {
        if (sigType.equals(ObjectType.ETSI))
        {
            return bundle.getString("sigEtsi");
        }

        if (sigType.equals(ObjectType.XADES))
        {
            return bundle.getString("sigXades");
        }

        if (sigType.equals(ObjectType.ASIC))
        {
            // ASiC uses a fixed label instead of a bundle key.
            return "ASiC";
        }
        
        if (sigType.equals(ObjectType.TIMESTAMP))
        {
            return bundle.getString("timestamp");
        }

        return null;
    }

    /**
     * Metoda umożliwiająca ustawienie formatu podpisu jako PAdES.
     */
    public void setSigTypePades()
    {
        // Replaces the label that initComponents set from getSigTypeString. sigTypeVal exists only
        // when the panel was built with at least one signature.
        sigTypeVal.setText(bundle.getString("sigPades"));
    }

    /**
     * Rows of the main attribute table. It starts with the issuer and serial number of the signer
     * certificate, then adds format rows, and ends with the signature algorithm and value. ETSI
     * adds version and digest algorithm from selectedSignerInfo, XML formats add one row listing
     * the data references, and TIMESTAMP gets neither, only the shared rows.
     */
    class SignatureModelMain extends PropertyTableModel
    {

        public SignatureModelMain(SignatureInfo sig, X509Certificate cert)
        {
            Property prop = null;
            //--------------------------
            // Certificate
            //--------------------------
            prop = CertificateInfoHelpers.getIssuerProperty(cert);
            // A null from a helper drops that row instead of adding an empty one.
            if (prop != null)
            {
                properties.add(prop);
            }

            prop = CertificateInfoHelpers.getSerialNumberProperty(cert);
            if (prop != null)
            {
                properties.add(prop);
            }

            if (sigType.equals(ObjectType.ETSI))
            {
                // The version is shown with a V prefix; SignerInfo version 1 appears as V1.
                properties.add(new Property(bundle.getString("certPropVer"),
                        ("V"
                                + selectedSignerInfo.getVersion()), Property.PropVersion1));

                // Stays empty when the digest algorithm name cannot be resolved, so the row is
                // still added.
                String dalg = "";
                try
                {
                    dalg = selectedSignerInfo.getDigestAlgorithm()
                            .getImplementationName();
                } catch (NoSuchAlgorithmException e)
                {
                    log.error("Błąd pobierania nazwy algorytmu skrótu",
                            e);
                } // end of try-catch

                properties.add(new Property(bundle.getString("sigAlg"),
                        dalg, Property.PropVersion1));
            } // end of if (sigType.equals(ObjectType.ETSI))
            else if (sigType.equals(ObjectType.XADES) || sigType.equals(ObjectType.ASIC))
            {
                // Informacje o referencjach do podpisanych danych
                List<Reference> references = selectedXadesSignature.getSignedInfo().getReferences();
                StringBuilder sb = new StringBuilder();

                // References are listed in SignedInfo order, each block ending with a blank line.
                for (int i = 0; i < references.size(); i++)
                {
                    Reference sdr = references.get(i);

                    // The reference to the XAdES SignedProperties is skipped, so only references
                    // to signed data are listed. Numbering uses the position in the full list. For
                    // [data, SignedProperties, data] the entries read [1] and [3].
                    if (!"http://uri.etsi.org/01903#SignedProperties".equals(sdr.getType()))
                    {
                        sb.append(bundle.getString("Referencja") + "[" + (i + 1) + "]:" + SystemUtils.LINE_SEPARATOR);

                        // The ID line is added only for references with a non-blank Id.
                        if (org.apache.commons.lang.StringUtils.isNotBlank(sdr.getId()))
                        {
                            sb.append("ID: " + sdr.getId() + SystemUtils.LINE_SEPARATOR);
                        }

                        sb.append("URI: " + sdr.getURI() + SystemUtils.LINE_SEPARATOR);
                        // The digest value is shown as hex.
                        sb.append(bundle.getString("Skrót") + ": " + HexUtil.bytesToHex(sdr.getDigestValue()) + SystemUtils.LINE_SEPARATOR);
                        sb.append(SystemUtils.LINE_SEPARATOR);
                    }
                }

                // The short value is empty; the whole listing is the extended value, shown in the
                // text area when the row is picked.
                properties.add(new Property(bundle.getString("sigPropRef"),
                        "", sb.toString()));
            }

            addSignatureAlg();
        } // end of constructor

        /**
         * Adds the last row: the algorithm and the signature value as hex passed through
         * addSpaces. CMS formats, TIMESTAMP included, read selectedSignerInfo. XML formats read
         * selectedXadesSignature and report the SignatureMethod algorithm URI instead of a name.
         */
        private void addSignatureAlg()
        {
            //--------------------------
            // Signature algorithm
            //--------------------------
            if (sigType.equals(ObjectType.ETSI) || sigType.equals(ObjectType.TIMESTAMP))
            {
                try
                {
                    String alg = "";
                    // getSignatureAlgorithm can throw NoSuchAlgorithmException when the name
                    // cannot be resolved, which leads to the fallback row below.
                    alg = selectedSignerInfo.getSignatureAlgorithm()
                            .getImplementationName();
                    final byte[] signatureValueBytes = selectedSignerInfo
                            .getSignatureValue();
                    final String signatureValueString = StringUtils.addSpaces(
                            HexUtil.bytesToHex(signatureValueBytes),
                            2);

                    properties.add(new Property(bundle.getString("sigPropHash"),
                            alg, signatureValueString));
                } catch (NoSuchAlgorithmException e)
                {
                    log.error("Błąd pobierania nazwy algorytmu podpisu",
                            e);

                    // Fallback row with an error text in place of the value, so the table still
                    // ends with this row.
                    properties.add(new Property(bundle.getString("sigPropHash"),
                            bundle.getString("Błąd podczas odczytu atrybutu")));
                } // end of try-catch

            } // end of if (sigType.equals(ObjectType.ETSI))
            else if (sigType.equals(ObjectType.XADES) || sigType.equals(ObjectType.ASIC))
            {
                final String signatureAlg = selectedXadesSignature
                        .getSignedInfo().getSignatureMethod()
                        .getAlgorithm();
                // Raw bytes of the XML SignatureValue, hex-encoded the same way as the CMS value
                // above.
                final byte[] signatureValueBytes = selectedXadesSignature
                        .getSignatureValue().getValue();
                final String signatureValueString = StringUtils.addSpaces(
                        HexUtil.bytesToHex(signatureValueBytes),
                        2);

                properties.add(new Property(bundle.getString("sigPropHash"),
                        signatureAlg, signatureValueString));
            } // end of else if (sigType.equals(ObjectType.XADES))
        } // end of private void addSignatureAlg()
    } // end of class SignatureModelMain

    /**
     * Signed-attribute rows come from SignaturePropertiesParser. It reads the XML signature or the
     * CMS SignerInfo picked in the tree, depending on the format, and UNKNOWN yields an empty
     * table.
     */
    class SignatureModelSigned extends PropertyTableModel
    {
        public SignatureModelSigned(SignatureInfo sig)
        {
            final SignaturePropertiesParser spp = new SignaturePropertiesParser();

            // selectedXadesSignature must already be set by the tree callback, which builds this
            // model right after assigning it.
            if (sigType.equals(ObjectType.XADES) || sigType.equals(ObjectType.ASIC))
            {
                final List<Property> signedProperties = spp
                        .parseXAdESSignedProperties(selectedXadesSignature);
                properties.addAll(signedProperties);
            } else if (sigType.equals(ObjectType.ETSI) || sigType.equals(ObjectType.TIMESTAMP))
            {
                final List<Property> signedProperties = spp
                        .parseCAdESSignedProperties(selectedSignerInfo);
                properties.addAll(signedProperties);
            } // end of if (sigType.equals(ObjectType.XADES)) - else if
            // (sigType.equals(ObjectType.ETSI))
        } // end of constructor
    } // end of class SignatureModelSigned

    /**
     * Unsigned-property rows from the same parser. This table's listener pairs them with
     * showUnsignedButton.
     */
    class SignatureModelUnsigned extends PropertyTableModel
    {
        public SignatureModelUnsigned(SignatureInfo sig, X509Certificate cert)
        {
            final SignaturePropertiesParser spp = new SignaturePropertiesParser();

            // For CMS, selectedSignerInfo is the signer found by id, or a counter-signature
            // rewrapped as a SignerInfo.
            if (sigType.equals(ObjectType.XADES) || sigType.equals(ObjectType.ASIC))
            {
                final List<Property> unsignedProperties = spp
                        .parseXAdESUnsignedProperties(selectedXadesSignature);
                properties.addAll(unsignedProperties);
            } else if (sigType.equals(ObjectType.ETSI) || sigType.equals(ObjectType.TIMESTAMP))
            {
                final List<Property> signedProperties = spp
                        .parseCAdESUnsignedProperties(selectedSignerInfo);
                properties.addAll(signedProperties);
            } // end of if (sigType.equals(ObjectType.XADES)) - else if
            // (sigType.equals(ObjectType.ETSI))
        } // end of constructor
    } // end of class SignatureModelUnsigned

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {//GEN-BEGIN:initComponents
        // Builds the whole widget tree. It creates a main tab with the summary and the save
        // button, and a signatures tab with the tree holder, two buttons and three attribute
        // sub-tabs. A timestamp tab comes last. Only placeholders are created here; data arrives
        // through init and the tree callback.
        mainTabbedPane = new javax.swing.JTabbedPane();
        mainTab = new javax.swing.JPanel();
        saveButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        sigInfoLabel = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        sigTypeLabel = new javax.swing.JLabel();
        sigCountLabel = new javax.swing.JLabel();
        sigCountersLabel = new javax.swing.JLabel();
        sigTypeVal = new javax.swing.JLabel();
        countVal = new javax.swing.JLabel();
        counterVal = new javax.swing.JLabel();
        jSeparator2 = new javax.swing.JSeparator();
        signsTab = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        sigsShowCert = new javax.swing.JButton();
        verifyIntegrityButton = new javax.swing.JButton();
        signsTree = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        signAndCertInfoTextArea = new javax.swing.JTextArea();
        signatureAttributesTabbedPane = new javax.swing.JTabbedPane();
        jPanel5 = new javax.swing.JPanel();
        jScrollPane4 = new javax.swing.JScrollPane();
        // Each table overrides prepareRenderer to set the cell's full text as its tooltip, so
        // values cut off by the column width can still be read. Renderer components are reused
        // across cells, so null cells must clear a tooltip left over from another cell.
        signatureTableMain = new JTable()
        {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
            {
                final Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);

                if (c instanceof JComponent)
                {
                    JComponent jc = (JComponent) c;
                    Object value = this.getValueAt(rowIndex, vColIndex);

                    if (value != null)
                    {
                        jc.setToolTipText(value.toString());
                    }
                    else
                    {
                        jc.setToolTipText(null);
                    }
                }

                return c;
            }
        };
        signatureTableMain.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane5 = new javax.swing.JScrollPane();
        valMain = new javax.swing.JTextArea();
        jLabel2 = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        jScrollPane6 = new javax.swing.JScrollPane();
        // Same tooltip override as signatureTableMain.
        signedAttributesTable = new JTable()
        {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
            {
                final Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);

                if (c instanceof JComponent)
                {
                    JComponent jc = (JComponent) c;
                    Object value = this.getValueAt(rowIndex, vColIndex);

                    if (value != null)
                    {
                        jc.setToolTipText(value.toString());
                    }
                    else
                    {
                        jc.setToolTipText(null);
                    }
                }

                return c;
            }
        };
        signedAttributesTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane7 = new javax.swing.JScrollPane();
        signedAttributeValueTextArea = new javax.swing.JTextArea();
        jLabel3 = new javax.swing.JLabel();
        showSignedButton = new javax.swing.JButton();
        jPanel7 = new javax.swing.JPanel();
        jScrollPane8 = new javax.swing.JScrollPane();
        // Same tooltip override as signatureTableMain.
        signatureTableUnsigned = new JTable()
        {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
            {
                final Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);

                if (c instanceof JComponent)
                {
                    JComponent jc = (JComponent) c;
                    Object value = this.getValueAt(rowIndex, vColIndex);

                    if (value != null)
                    {
                        jc.setToolTipText(value.toString());
                    }
                    else
                    {
                        jc.setToolTipText(null);
                    }
                }

                return c;
            }
        };
        signatureTableUnsigned.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane9 = new javax.swing.JScrollPane();
        valUnsigned = new javax.swing.JTextArea();
        jLabel4 = new javax.swing.JLabel();
        showUnsignedButton = new javax.swing.JButton();
        tstTab = new javax.swing.JPanel();
        jScrollPane10 = new javax.swing.JScrollPane();
        // Same tooltip override as signatureTableMain.
        timestampPropertiesTable = new JTable()
        {
            
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
            {
                final Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);

                if (c instanceof JComponent)
                {
                    JComponent jc = (JComponent) c;
                    Object value = this.getValueAt(rowIndex, vColIndex);

                    if (value != null)
                    {
                        jc.setToolTipText(value.toString());
                    }
                    else
                    {
                        jc.setToolTipText(null);
                    }
                }

                return c;
            }
        };
        timestampPropertiesTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jLabel5 = new javax.swing.JLabel();
        jScrollPane11 = new javax.swing.JScrollPane();        
        timestampPropertyValueTextArea = new javax.swing.JTextArea();

        // BorderLayout lets the tabbed pane added at the end fill the whole panel.
        setName("Form"); // NOI18N
        setLayout(new java.awt.BorderLayout());

        mainTabbedPane.setName("mainTabbedPane"); // NOI18N

        mainTab.setName("mainTab"); // NOI18N
        mainTab.setLayout(new java.awt.GridBagLayout());

        saveButton.setText(bundle.getString("Zapisz zawartość...")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N
        saveButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                sigSaveContentHandler(evt);
            }
        }
        );
        // A new GridBagConstraints is built before each add. This one places the save button in
        // row 1, right-aligned below the summary panel in row 0.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        mainTab.add(saveButton, gridBagConstraints);

        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setLayout(new java.awt.GridBagLayout());

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("Informacje o danych podpisanych"))); // NOI18N
        jPanel4.setName("jPanel4"); // NOI18N
        jPanel4.setLayout(new java.awt.GridBagLayout());

        // White inner panel with an etched border that frames the summary rows.
        jPanel3.setBackground(new java.awt.Color(255, 255, 255));
        jPanel3.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel3.setName("jPanel3"); // NOI18N
        jPanel3.setLayout(new java.awt.GridBagLayout());

        sigInfoLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        sigInfoLabel.setIcon(JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/sig.gif")); // NOI18N
        sigInfoLabel.setText(bundle.getString("Informacje o danych podpisanych")); // NOI18N
        sigInfoLabel.setName("sigInfoLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        jPanel3.add(sigInfoLabel, gridBagConstraints);

        jSeparator1.setName("jSeparator1"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
        jPanel3.add(jSeparator1, gridBagConstraints);

        sigTypeLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        sigTypeLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        // Links the label to its value for accessibility and mnemonic focus.
        sigTypeLabel.setLabelFor(sigTypeVal);
        sigTypeLabel.setText(bundle.getString("Format podpisu:")); // NOI18N
        sigTypeLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        sigTypeLabel.setName("sigTypeLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 5);
        jPanel3.add(sigTypeLabel, gridBagConstraints);

        sigCountLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        sigCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        sigCountLabel.setText(bundle.getString("Liczba podpisów:")); // NOI18N
        sigCountLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        sigCountLabel.setName("sigCountLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 5);
        jPanel3.add(sigCountLabel, gridBagConstraints);

        sigCountersLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        sigCountersLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        sigCountersLabel.setText(bundle.getString("Liczba kontrasygnat:")); // NOI18N
        sigCountersLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        sigCountersLabel.setName("sigCountersLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 5);
        jPanel3.add(sigCountersLabel, gridBagConstraints);

        // These three labels read sigType, signatures and counterSignatures. That is why the
        // constructor fills those fields before calling this method.
        sigTypeVal.setText(getSigTypeString());
        sigTypeVal.setName("sigTypeVal"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 20);
        jPanel3.add(sigTypeVal, gridBagConstraints);

        countVal.setText(getSignaturesCount().toString());
        countVal.setName("countVal"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 20);
        jPanel3.add(countVal, gridBagConstraints);

        counterVal.setText(getCounterSignaturesCount().toString());
        counterVal.setName("counterVal"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 20);
        jPanel3.add(counterVal, gridBagConstraints);

        jSeparator2.setName("jSeparator2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        // weighty 1.0 on the last separator takes up spare height, keeping the summary rows at the
        // top.
        jPanel3.add(jSeparator2, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        jPanel4.add(jPanel3, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        jPanel1.add(jPanel4, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        mainTab.add(jPanel1, gridBagConstraints);

        // The tabs are added as main, signatures, timestamp. The constructor removes the timestamp
        // tab by reference, so its position does not matter.
        mainTabbedPane.addTab(bundle.getString("sigMain"), mainTab); // NOI18N

        signsTab.setName("signsTab"); // NOI18N
        signsTab.setLayout(new java.awt.GridBagLayout());

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("sigSigns"))); // NOI18N
        jPanel2.setName("jPanel2"); // NOI18N
        jPanel2.setLayout(new java.awt.GridBagLayout());

        sigsShowCert.setText(bundle.getString("Wyświetl certyfikat")); // NOI18N
        sigsShowCert.setName("sigsShowCert"); // NOI18N
        sigsShowCert.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                showCertHandler(evt);
            }
        }
        );
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
        jPanel2.add(sigsShowCert, gridBagConstraints);

        verifyIntegrityButton.setText(bundle.getString("Weryfikuj integralność")); // NOI18N
        verifyIntegrityButton.setName("verifyIntegrityButton"); // NOI18N
        verifyIntegrityButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                verifyIntegrityButtonHandler(evt);
            }
        }
        );
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        jPanel2.add(verifyIntegrityButton, gridBagConstraints);

        // Empty holder with BorderLayout. init adds the SignatureTree at CENTER, and
        // showCertHandler reads it back as the first child.
        signsTree.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        signsTree.setName("signsTree"); // NOI18N
        signsTree.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 30;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 2.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 10, 10);
        jPanel2.add(signsTree, gridBagConstraints);

        jLabel1.setText(bundle.getString("Informacje o podpisie i certyfikacie podpisującego:")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        // The result area and its label start hidden, because the visibility field is still false
        // when the constructor gets here. The public setter can show them later.
        jLabel1.setVisible( signAndCertInfoTextAreaVisible );
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);

        jPanel2.add(jLabel1, gridBagConstraints);

        jScrollPane3.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane3.setName("jScrollPane3"); // NOI18N
        jScrollPane3.setVisible( signAndCertInfoTextAreaVisible );

        // Read-only area that receives the integrity-check result text.
        signAndCertInfoTextArea.setEditable(false);
        signAndCertInfoTextArea.setColumns(20);
        signAndCertInfoTextArea.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        signAndCertInfoTextArea.setLineWrap(true);
        signAndCertInfoTextArea.setRows(2);
        signAndCertInfoTextArea.setWrapStyleWord(true);
        signAndCertInfoTextArea.setName("signAndCertInfoTextArea"); // NOI18N
        jScrollPane3.setViewportView(signAndCertInfoTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 15;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        jPanel2.add(jScrollPane3, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        signsTab.add(jPanel2, gridBagConstraints);

        signatureAttributesTabbedPane.setName("signatureAttributesTabbedPane"); // NOI18N

        jPanel5.setName("jPanel5"); // NOI18N
        jPanel5.setLayout(new java.awt.GridBagLayout());

        jScrollPane4.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane4.setName("jScrollPane4"); // NOI18N

        // Placeholder with two read-only columns and no rows. It is replaced by a
        // PropertyTableModel on the first tree selection.
        signatureTableMain.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]
        {},
                new String[]
        {
            "Pole", "Wartość"
        }
    )
    {
        // One flag per column; both are false, so no cell can be edited.
        boolean[] canEdit = new boolean[]
        {
            false, false
        };

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return canEdit[columnIndex];
        }
    });
        signatureTableMain.setIntercellSpacing(new java.awt.Dimension(0, 1));
        signatureTableMain.setName("signatureTableMain"); // NOI18N
        signatureTableMain.setShowHorizontalLines(false);
        signatureTableMain.setShowVerticalLines(false);
        jScrollPane4.setViewportView(signatureTableMain);

        // Colors the scroll pane's viewport like the table, so the area below the last row shows
        // no different background.
        signatureTableMain.getParent().setBackground(UIManager.getDefaults().getColor("Table.background") );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // weighty 0.6 here and 0.4 on the value area split any extra height 60 to 40 between table
        // and text.
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        jPanel5.add(jScrollPane4, gridBagConstraints);

        jScrollPane5.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane5.setName("jScrollPane5"); // NOI18N


        // Read-only value area; long values wrap at word boundaries.
        valMain.setEditable(false);
        valMain.setBackground(java.awt.Color.white);
        valMain.setColumns(20);
        valMain.setFont(new java.awt.Font("Lucida Console", 0, 12)); // NOI18N
        valMain.setLineWrap(true);
        valMain.setWrapStyleWord(true);
        valMain.setName("valMain"); // NOI18N
        jScrollPane5.setViewportView(valMain);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        jPanel5.add(jScrollPane5, gridBagConstraints);

        jLabel2.setText(bundle.getString("Wartość:")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
        jPanel5.add(jLabel2, gridBagConstraints);

        signatureAttributesTabbedPane.addTab(bundle.getString("sigMain"), jPanel5);

        jPanel6.setName("jPanel6"); // NOI18N
        jPanel6.setLayout(new java.awt.GridBagLayout());

        jScrollPane6.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane6.setName("jScrollPane6"); // NOI18N


        // Same read-only placeholder as signatureTableMain.
        signedAttributesTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]
        {},
                new String[]
        {
            "Pole", "Wartość"
        }
    )
    {
        boolean[] canEdit = new boolean[]
        {
            false, false
        };

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return canEdit[columnIndex];
        }
    });
        signedAttributesTable.setIntercellSpacing(new java.awt.Dimension(0, 1));
        signedAttributesTable.setName("signedAttributesTable"); // NOI18N
        signedAttributesTable.setShowHorizontalLines(false);
        signedAttributesTable.setShowVerticalLines(false);
        jScrollPane6.setViewportView(signedAttributesTable);

        signedAttributesTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background") );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        jPanel6.add(jScrollPane6, gridBagConstraints);

        jScrollPane7.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane7.setName("jScrollPane7"); // NOI18N

        signedAttributeValueTextArea.setEditable(false);
        signedAttributeValueTextArea.setBackground(java.awt.Color.white);
        signedAttributeValueTextArea.setColumns(20);
        signedAttributeValueTextArea.setFont(new java.awt.Font("Lucida Console", 0, 12)); // NOI18N
        signedAttributeValueTextArea.setLineWrap(true);
        signedAttributeValueTextArea.setWrapStyleWord(true);
        signedAttributeValueTextArea.setName("signedAttributeValueTextArea"); // NOI18N
        jScrollPane7.setViewportView(signedAttributeValueTextArea);
        signedAttributeValueTextArea.getAccessibleContext().setAccessibleName("");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        jPanel6.add(jScrollPane7, gridBagConstraints);

        jLabel3.setText(bundle.getString("Wartość:")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
        jPanel6.add(jLabel3, gridBagConstraints);

        // Both Show buttons share this caption and end up in showUnsignedHandler.
        showSignedButton.setText(bundle.getString("Pokaż")); // NOI18N
        showSignedButton.setName("showSignedButton"); // NOI18N
        showSignedButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                showSignedHandler(evt);
            }
        }
        );
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        jPanel6.add(showSignedButton, gridBagConstraints);

        signatureAttributesTabbedPane.addTab(bundle.getString("sigSignedAttr"), jPanel6);

        jPanel7.setName("jPanel7"); // NOI18N
        jPanel7.setLayout(new java.awt.GridBagLayout());

        jScrollPane8.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane8.setName("jScrollPane8"); // NOI18N


        // Same read-only placeholder as signatureTableMain.
        signatureTableUnsigned.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]
        {},
                new String[]
        {
            "Pole", "Wartość"
        }
    )
    {
        boolean[] canEdit = new boolean[]
        {
            false, false
        };

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return canEdit[columnIndex];
        }
    });
        signatureTableUnsigned.setIntercellSpacing(new java.awt.Dimension(0, 1));
        signatureTableUnsigned.setName("signatureTableUnsigned"); // NOI18N
        signatureTableUnsigned.setShowHorizontalLines(false);
        signatureTableUnsigned.setShowVerticalLines(false);
        jScrollPane8.setViewportView(signatureTableUnsigned);

        signatureTableUnsigned.getParent().setBackground(UIManager.getDefaults().getColor("Table.background") );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        jPanel7.add(jScrollPane8, gridBagConstraints);

        jScrollPane9.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane9.setName("jScrollPane9"); // NOI18N

        valUnsigned.setBackground(java.awt.Color.white);
        valUnsigned.setColumns(20);
        valUnsigned.setEditable(false);
        valUnsigned.setFont(new java.awt.Font("Lucida Console", 0, 12)); // NOI18N
        valUnsigned.setLineWrap(true);
        valUnsigned.setWrapStyleWord(true);
        valUnsigned.setName("valUnsigned"); // NOI18N
        jScrollPane9.setViewportView(valUnsigned);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        jPanel7.add(jScrollPane9, gridBagConstraints);

        jLabel4.setText(bundle.getString("Wartość:")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
        jPanel7.add(jLabel4, gridBagConstraints);

        showUnsignedButton.setText(bundle.getString("Pokaż")); // NOI18N
        showUnsignedButton.setName("showUnsignedButton"); // NOI18N
        showUnsignedButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                showUnsignedHandler(evt);
            }
        }
        );
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        jPanel7.add(showUnsignedButton, gridBagConstraints);

        signatureAttributesTabbedPane.addTab(bundle.getString("sigUnsignedAttr"), jPanel7);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 2.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        signsTab.add(signatureAttributesTabbedPane, gridBagConstraints);

        mainTabbedPane.addTab(bundle.getString("sigSigns"), signsTab); // NOI18N

        tstTab.setName("tstTab"); // NOI18N
        tstTab.setLayout(new java.awt.GridBagLayout());

        jScrollPane10.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane10.setName("jScrollPane10"); // NOI18N


        // Same read-only placeholder as signatureTableMain.
        timestampPropertiesTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]
        {},
                new String[]
        {
            "Pole", "Wartość"
        }
    )
    {
        boolean[] canEdit = new boolean[]
        {
            false, false
        };

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return canEdit[columnIndex];
        }
    });
        timestampPropertiesTable.setIntercellSpacing(new java.awt.Dimension(0, 1));
        timestampPropertiesTable.setName("timestampPropertiesTable"); // NOI18N
        timestampPropertiesTable.setShowHorizontalLines(false);
        timestampPropertiesTable.setShowVerticalLines(false);
        jScrollPane10.setViewportView(timestampPropertiesTable);

        timestampPropertiesTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background") );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        tstTab.add(jScrollPane10, gridBagConstraints);

        jLabel5.setText(bundle.getString("Wartość:")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
        tstTab.add(jLabel5, gridBagConstraints);

        jScrollPane11.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jScrollPane11.setName("jScrollPane11"); // NOI18N

        timestampPropertyValueTextArea.setBackground(java.awt.Color.white);
        timestampPropertyValueTextArea.setColumns(20);
        timestampPropertyValueTextArea.setEditable(false);
        timestampPropertyValueTextArea.setFont(new java.awt.Font("Lucida Console", 0, 12)); // NOI18N
        timestampPropertyValueTextArea.setLineWrap(true);
        timestampPropertyValueTextArea.setRows(5);
        timestampPropertyValueTextArea.setWrapStyleWord(true);
        timestampPropertyValueTextArea.setName("timestampPropertyValueTextArea"); // NOI18N
        jScrollPane11.setViewportView(timestampPropertyValueTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);

        tstTab.add(jScrollPane11, gridBagConstraints);

        mainTabbedPane.addTab(bundle.getString("Znacznik czasu"), tstTab);

        // The tabbed pane fills the panel; the no-data label is never added alongside it.
        add(mainTabbedPane, java.awt.BorderLayout.CENTER);
    }//GEN-END:initComponents

    /**
     * Both Show buttons act on selectedProperty, so the signed-attribute button reuses the
     * unsigned handler.
     */
    private void showSignedHandler(java.awt.event.ActionEvent evt)//GEN-FIRST:event_showSignedHandler
    {//GEN-HEADEREND:event_showSignedHandler
        showUnsignedHandler(evt);
    }//GEN-LAST:event_showSignedHandler

    private void showUnsignedHandler(java.awt.event.ActionEvent evt)//GEN-FIRST:event_showUnsignedHandler
    {//GEN-HEADEREND:event_showUnsignedHandler
        // selectedProperty is the row last picked in any attribute table. The buttons are enabled
        // only for these two OIDs, and any other OID does nothing here.
        final iaik.asn1.ObjectID oid = selectedProperty.getOid();
        if (ObjectID.timeStampToken.equals(oid))
        {
            showTimestampToken(selectedProperty);
        }
        else if(ObjectID.id_aa_ets_certValues.equals(oid))
        {
            showCertificateValues(selectedProperty);
        }

    }  // end of method UnsignedHandler

    /**
     * Opens a modal certificate list for a certificate-values property. The property value must be
     * a List of X509Certificate. The expiry and qualified filters are turned off so that every
     * certificate in it is listed. Any exception is only logged.
     */
    private void showCertificateValues(Property property)
    {
        try
        {
            final Component parent = javax.swing.SwingUtilities.getRoot(this);

            @SuppressWarnings("unchecked")
            final List<X509Certificate> certificates = (List<X509Certificate>) property.getValue();
            final Collection<CertificateEntry> certificateEntries = CertificateUtils.convert(certificates);

            final CertificateSelectionDialog csd;

            // The dialog's owner is the window holding this panel, whether a dialog or a frame, or
            // no owner at all.
            if (parent instanceof JDialog)
            {
                csd = new CertificateSelectionDialog((JDialog) parent, true, certificateEntries);
            }
            else if (parent instanceof JFrame)
            {
                csd = new CertificateSelectionDialog((JFrame) parent, true, certificateEntries);
            }
            else
            {
                csd = new CertificateSelectionDialog((JFrame) null, true, certificateEntries);
            }

            csd.setFilterExpiredCertificatesSelected(false);
            csd.setFilterQualifiedCertificatesSelected(false);

            csd.setTitle(bundle.getString("certificateValues"));
            csd.setModal(true);
            csd.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
            csd.setVisible(true);
        }
        catch (Exception e)
        {
            log.error("Błąd podczas wizualizacji listy certyfikatów", e);
        }
    } // end of method showCertificateValues

    /**
     * Opens the token bytes in a nested modal SignatureDialog. As its signed document the dialog
     * gets the current signature's value: the raw SignerInfo signature bytes for CMS formats, or
     * the canonical SignatureValue element for XML formats. Any exception is only logged.
     */
    private void showTimestampToken(Property property)
    {
        try
        {
            // The byte value of the picked property holds the encoded token.
            byte[] byteValue = property.getByteValue();
            SignatureDialog sigDial = null;

            final Component parent = javax.swing.SwingUtilities.getRoot(this);

            if (parent instanceof JDialog)
            {
                sigDial = new SignatureDialog((JDialog) parent,
                        new ByteArrayInputStream(byteValue));
            } else if (parent instanceof JFrame)
            {
                sigDial = new SignatureDialog((JFrame) parent,
                        new ByteArrayInputStream(byteValue));
            } else
            {
                sigDial = new SignatureDialog(new ByteArrayInputStream(byteValue));
            } // end of if (parent instanceof JDialog) - else if

            byte[] signatureValue = null;

            if (isCMSSignature(sigType))
            {
                // For CMS the signature value is taken straight from the selected signer.
                signatureValue = selectedSignerInfo.getSignatureValue();
            } // end of if (isCMSSignature(sigType))
            else
            {
                // For XML the whole SignatureValue element is used after canonicalization, not
                // only its decoded bytes.
                signatureValue = getSignatureValue(selectedXadesSignature);
            } // end of if (isCMSSignature(sigType)) - else

            sigDial.setSignedDocument(signatureValue);
            sigDial.setTitle(bundle.getString("Znacznik czasu"));
            sigDial.setModal(true);
            sigDial.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
            sigDial.setVisible(true);

        } catch (Exception e)
        {
            log.error("Błąd podczas wizualizacji znacznika czasu", e);
        } // end of try-catch
    } // end of method showTimestampToken

    /**
     * Finds the SignatureValue element of the given XML signature in document and returns its
     * inclusive canonical form. It looks the element up by its own Id, or else through the
     * enclosing Signature's Id. With neither Id present it throws.
     */
    private byte[] getSignatureValue(XAdESSignature signature) throws IOException
    {
        final String signatureValueId = signature.getSignatureValue().getId();
        Element element = null;

        if (org.apache.commons.lang.StringUtils.isBlank(signatureValueId))
        {
            final String signatureId = signature.getId();
            if (org.apache.commons.lang.StringUtils.isBlank(signatureId))
            {
                throw new RuntimeException(
                        "One of Signature or SignatureValue elements must have Id attribute");
            }

            // The Signature element is found by its Id, and SignatureValue is then taken as its
            // child in the XML-DSig namespace.
            final Element signatureElement = DOMUtil.getElementById(document,
                    signatureId);

            element = DOMUtil.getChildElement(signatureElement, XMLSignature.XMLNS, "SignatureValue");
            // Both branches run distributeNSDeclarations on the element before it is canonicalized
            // on its own.
            DOMUtils.distributeNSDeclarations(element);
        }
        else   // signatureValueId is not blank
        {
            // wymagany atrybut Id !!!
            element = DOMUtil.getElementById(document,
                    signatureValueId);
            DOMUtils.distributeNSDeclarations(element);
        }

        // Inclusive canonicalization, so the namespaces in scope of the element become part of the
        // bytes returned.
        final byte[] signatureValue = DOMUtil
                .canonizeNode(element,
                        CanonicalizationMethod.INCLUSIVE);

        return signatureValue;
    } // end of method getSignatureValue

    /**
     * Check signature type - CMS signature or XMLDSig signature
     *
     * @param sigType
     * @return
     */
    private boolean isCMSSignature(ObjectType sigType)
    {
        // True for both CMS-based formats; XADES, ASIC and UNKNOWN give false.
        if (sigType.equals(ObjectType.ETSI) || sigType.equals(ObjectType.TIMESTAMP))
        {
            return true;
        } // end of if - else

        return false;
    } // end of method isCMSSignature

    /**
     * Writes the signed content to a file the user chooses. If the user cancels, the chooser
     * returns null and nothing is written. CMS content is read from a fresh SignedDataStream over
     * the rewound input, and XML content comes from UniXAdESUtils.getContent on the parsed
     * document. Any Throwable is logged and shown, and finally closes the file and restores the
     * cursor.
     */
    private void sigSaveContentHandler(java.awt.event.ActionEvent evt)//GEN-FIRST:event_sigSaveContentHandler
    {//GEN-HEADEREND:event_sigSaveContentHandler

        FileOutputStream out = null;
        String signedDocumentFileName = null;

        // A blank default name becomes an empty string, so the chooser starts without a
        // preselected name.
        if (org.apache.commons.lang.StringUtils.isBlank(defaultSignedDocumentFileName))
        {
            signedDocumentFileName = "";
        } else
        {
            signedDocumentFileName = defaultSignedDocumentFileName;
        } // end of if (StringUtils.isBlank(defaultSignedDocumentFileName))
        // else

        try
        {
            setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

            out = showSaveAsDialog(null, signedDocumentFileName, true);

            if (out != null)
            {
                if (sigType.equals(ObjectType.ETSI) || sigType.equals(ObjectType.TIMESTAMP))
                {
                    // Earlier reads left the input at its end, so it must be rewound before it is
                    // parsed again.
                    signatureStream.reset(); // must reset the stream

                    final SignedDataStream sds = new SignedDataStream(signatureStream);
                    IOUtils.copy(sds.getInputStream(), out);
                } // end of if
                else if (sigType.equals(ObjectType.XADES) || sigType.equals(ObjectType.ASIC))
                {
                    // For ASiC the document is the extracted XAdES signature, so the content is
                    // read from it, not from the container.
                    UniXAdESUtils.getContent(this.document, out);

                } // end of if - else if

                log.info("Dane zostały zapisane");

                // Shown only after the copy finished without throwing.
                showConfirmSuccess();
            }
        } catch (Throwable e)
        {
            log.error("Błąd zapisu pliku", e);

            FaultUtils.showFault(this, bundle.getString("Błąd zapisu pliku"), e);

        } finally
        {
            // closeQuietly accepts null, which covers the cancelled-chooser case.
            IOUtils.closeQuietly(out);
            setCursor(null);
        } // end of try-catch-finally

    }//GEN-LAST:event_sigSaveContentHandler

    /**
     * Asks for a target file and opens it for writing, or returns null when the user cancels. If
     * the user declines to overwrite an existing file, or the file cannot be opened, the chooser
     * reopens with the same name, recursively, until a file is opened or the user cancels.
     * Example: the user picks an existing report.pdf and answers no; the chooser comes back with
     * report.pdf preselected.
     */
    public FileOutputStream showSaveAsDialog(String title, String fileName,
            boolean showAll)
    {

        int action = 0;
        File signFile = null;
        JFileChooser fc = null;

        // Starts in the directory remembered from the previous save or verify choice.
        fc = new JFileChooser(this.getLastUsedDir());
        FileOutputStream out = null;
        boolean isWriteable = true;

        if (title == null)
        {
            fc.setDialogTitle(bundle.getString("saveIn"));
        } else
        {
            fc.setDialogTitle(title);
        }

        // A null name leaves the chooser without a preselected file; an empty string is still
        // passed on as a File.
        if (fileName != null)
        {
            fc.setSelectedFile(new File(fileName));
        }

        // showAll decides whether the accept-all filter is offered; no other filter is added here.
        fc.setAcceptAllFileFilterUsed(showAll);
        action = fc.showSaveDialog(this);

        // Cancel, closing and chooser errors all return null, ending every level of the recursion.
        if (action != JFileChooser.APPROVE_OPTION)
        {
            //Anulowanie wyboru pliku
            return null;
        }

        signFile = fc.getSelectedFile();
        if (signFile != null)
        {
            // The parent directory is remembered for the next chooser.
            this.setLastUsedDir(signFile.getParent());
        }

        log.debug("Plik zostanie zapisany w: " + signFile);

        if (this.showConfirmOverrideDialog(signFile.getPath()))
        {
            try
            {
                // FileOutputStream reports a path that cannot be created or opened with
                // FileNotFoundException, which is treated as missing write permission.
                out = new FileOutputStream(signFile);
            } catch (FileNotFoundException e)
            {
                isWriteable = false;
            } // end of try-catch

            if (isWriteable)
            {
                return out;
            } else
            {
                log.info("Brak uprawnień do zapisu");

                // The no-access message names the parent directory; the chooser then reopens with
                // the same file name.
                this.showConfirmNoAccess(signFile.getPath());
                out = this.showSaveAsDialog(title, signFile.getName(), showAll);
            } // end of if (isWriteable) - else
        } else
        {
            // Declining to overwrite also reopens the chooser, prefilled with the name of the
            // refused file.
            out = this.showSaveAsDialog(title, signFile.getName(), showAll);
        } // end of if (this.showConfirmOverrideDialog(signFile.getPath())) -
        // else

        return out;

    } // end of method showSaveAsDialog

    /**
     * Returns true when the file does not exist or the user picks the first option. The default
     * button is the second, do-not-overwrite option. Closing the dialog returns CLOSED_OPTION,
     * which also counts as a refusal.
     */
    public boolean showConfirmOverrideDialog(String pathToFile)
    {
        final File sigFile = new File(pathToFile);
        int a = 0;

        if (sigFile.exists())
        {
            final Object[] options =
            {
                bundle.getString("yesOverride"),
                bundle.getString("noDontOverride")
            };

            a =
                    JOptionPane.showOptionDialog(null,
                            bundle.getString("fileExists") + "\n\n"
                            + sigFile.toString() + "\n\n"
                            + bundle.getString("overrideFile") + "\n\n",
                            bundle.getString("error"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE, null, options,
                            options[1]);

            // YES_OPTION is 0, the index of the first custom option, so it matches the overwrite
            // choice.
            if (a != JOptionPane.YES_OPTION)
            {
                return false;
            } else
            {
                return true;
            } // end of else if (a == JOptionPane.NO_OPTION)
        } else
        {
            return true;
        } // end of if (sigFile.exists()) - else
    } // end of method showConfirmOverrideDialog

    /**
     * Tells the user that the folder holding the file cannot be written to. It always returns
     * true, and the caller shown ignores the result.
     */
    public boolean showConfirmNoAccess(String pathToFile)
    {
        final File sigFile = new File(pathToFile);

        final Object[] options =
        {
            bundle.getString("okButton")
        };

        JOptionPane.showOptionDialog(null,
                bundle.getString("noAccess") + "\n"
                + sigFile.getParent(),
                bundle.getString("error"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null, options,
                options[0]);

        return true;

    } // end of method showConfirmNoAccess

    /**
     * Single-button notice after a successful save; it always returns true.
     */
    public boolean showConfirmSuccess()
    {
        final Object[] options =
        {
            bundle.getString("okButton")
        };

        JOptionPane.showOptionDialog(null,
                bundle.getString("saveSuccess"),
                bundle.getString("success"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null, options,
                options[0]);

        return true;

    } // end of method showConfirmSuccess

    private void setLastUsedDir(String dir)
    {
        this.lastUsedDir = dir;
    }

    private String getLastUsedDir()
    {
        return this.lastUsedDir;
    }

    /**
     * Checks the signature against its data and reports the result both in signAndCertInfoTextArea
     * and in a dialog. The path depends on sigType and, for XML, on the references of the first
     * signature. Data not inside the signature comes from signedDocument when set, otherwise from
     * a file or directory the user picks. Cancelling a chooser returns without any report. Each
     * validate call must throw to signal failure, because valid becomes true as soon as the call
     * returns.
     */
    private void verifyIntegrityButtonHandler(java.awt.event.ActionEvent evt)//GEN-FIRST:event_verifyIntegrityButtonHandler
    {//GEN-HEADEREND:event_verifyIntegrityButtonHandler

        int action = 0;
        boolean ok = false;
        Throwable exception = null;
        File signedFile = null;
        InputStream originalData = null;

        JFileChooser fc = null;
        Boolean valid = false;

        // Rewinds once here; each branch below passes the stream to at most one validate call.
        this.signatureStream.reset();

        try
        {
            this.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

            if (sigType.equals(ObjectType.XADES) || sigType.equals(ObjectType.ASIC))
            {
                // Only the first signature's references decide the path, and its reference list
                // must hold at least one entry.
                SignatureInfo mainSig = signatures.get(0);
                URI uri = mainSig.getSignedDataReferences().get(0).getURI();

                // With several references, local data makes the user pick the directory the
                // references are resolved against. Otherwise validation needs no outside input.
                if (mainSig.getSignedDataReferences().size() > 1)
                {
                    if (UniXAdESUtils.hasReferencesToLocalData(mainSig))
                    {
                        // wskazanie katalogu z danymi do weryfikacji integralności

                        log.debug("Wskazywanie katalogu z danymi do weryfikacji integralności");

                        fc = new JFileChooser();

                        // The chooser starts in signedDocumentsDir only when the caller supplied
                        // an existing directory.
                        if ((this.signedDocumentsDir != null)
                                && (this.signedDocumentsDir.isDirectory() == true))
                        {
                            fc.setCurrentDirectory(this.signedDocumentsDir);
                        }

                        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                        fc.setDialogTitle(bundle.getString("chooseDir"));

                        action = fc.showOpenDialog(this);

                        // A result other than approve or cancel, such as a chooser error, leaves
                        // ok false and valid false.
                        if (action == JFileChooser.APPROVE_OPTION)
                        {
                            ok = true;
                        } // end of if (action == JFileChooser.APPROVE_OPTION)
                        else if (action == JFileChooser.CANCEL_OPTION)
                        {
                            return;
                        } // end of if (action == JFileChooser.APPROVE_OPTION)
                        // - else if

                        if (ok)
                        {
                            File selectedDir = fc.getSelectedFile();
                            log.debug("Wskazano katalog: {}", selectedDir);
                            String baseDir = selectedDir.getPath();
                            // The chosen data directory also becomes the start directory of the
                            // next save chooser.
                            this.setLastUsedDir(baseDir);
                            

                            if (sigType.equals(ObjectType.XADES))
                            {
                                uniXAdES.validate(this.signatureStream, baseDir);
                            }
                            else if (sigType.equals(ObjectType.ASIC))
                            {
                                // ASiC validation takes only the container; the chosen directory
                                // is remembered but not passed on.
                                uniASiC.validate(this.signatureStream);
                            }
                            

                            valid = true;

                        } // end of if (ok)
                    } // end of if (UniXAdESUtils.hasReferencesToLocalData(mainSig))
                    else
                    {
                        if (sigType.equals(ObjectType.XADES))
                        {
                            uniXAdES.validate(this.signatureStream);
                        }
                        else if (sigType.equals(ObjectType.ASIC))
                        {
                            uniASiC.validate(this.signatureStream);
                        }

                        valid = true;
                    }
                } // end of if (mainSig.getSignedDataReferences().size() > 1)
                else if ((uri != null) && !uri.toString().startsWith("#")
                        && !org.apache.commons.lang.StringUtils.isBlank(uri.toString())
                        && !sigType.equals(ObjectType.ASIC))
                {
                    // A single reference whose URI is neither blank nor a fragment, in a XAdES
                    // file, means the data is detached. For example, URI doc.pdf leads here, while
                    // #obj1 goes to the last branch. Bytes given through setSignedDocument are
                    // used first, otherwise the user picks the file.
                    if (this.signedDocument != null)
                    {
                        uniXAdES.validate(this.signatureStream,
                                new ByteArrayInputStream(this.signedDocument));
                        valid = true;
                    } // end if (this.signedDocument != null)
                    else
                    {
                        fc = new JFileChooser();

                        if (this.defaultSignedDocumentFileName != null)
                        {
                            fc.setSelectedFile(new File(this.defaultSignedDocumentFileName));
                        } // end of
                        // if
                        // (this.defaultSignedDocumentFileName
                        // !=
                        // null)

                        fc.setDialogTitle(bundle.getString("chooseFile"));

                        action = fc.showOpenDialog(this);

                        if (action == JFileChooser.APPROVE_OPTION)
                        {
                            ok = true;
                        } // end of if (action == JFileChooser.APPROVE_OPTION)
                        else if (action == JFileChooser.CANCEL_OPTION)
                        {
                            return;
                        } // end of if (action == JFileChooser.APPROVE_OPTION)
                        // - else if

                        if (ok)
                        {
                            signedFile = fc.getSelectedFile();
                            String baseDir = signedFile.getParent();
                            this.setLastUsedDir(baseDir);

                            originalData = new FileInputStream(signedFile);

                            // getParent is null for a bare file name without a directory part;
                            // validation then runs without a base directory.
                            if (baseDir != null)
                            {
                                uniXAdES.validate(this.signatureStream, originalData, baseDir);
                            }
                            else
                            {
                                uniXAdES.validate(this.signatureStream, originalData);
                            }

                            valid = true;
                            
                        } // end of if (ok)
                    } // end of if (this.signedDocument != null) - else
                } // end of else if (detached reference)
                else
                {
                    // Remaining cases are a single reference that is a fragment or has a blank or
                    // missing URI, and any single-reference ASiC container. All are validated from
                    // the signature input alone.
                    if (sigType.equals(ObjectType.XADES))
                    {
                        uniXAdES.validate(this.signatureStream);
                    }
                    else if (sigType.equals(ObjectType.ASIC))
                    {
                        uniASiC.validate(this.signatureStream);
                    }
                    valid = true;
                } // end of else if
            } // end of if (sigType.equals(ObjectType.XADES))
            else if (sigType.equals(ObjectType.ETSI)) // check ETSI signatures
            {
                // EXPLICIT means the content is detached, so the data comes from signedDocument or
                // a chosen file. IMPLICIT validates with null data because the content is inside
                // the signature.
                if (uniSigType.equals(SignatureType.EXPLICIT))
                    // for explicit signature

                {
                    if (this.signedDocument != null)
                    {
                        uniETSI.validate(this.signatureStream,
                                new ByteArrayInputStream(this.signedDocument));
                        valid = true;
                    } // end of
                    // if
                    // (this.signedDocument
                    // !=
                    // null)
                    else
                    {
                        fc = new JFileChooser();

                        if (this.defaultSignedDocumentFileName != null)
                        {
                            fc.setSelectedFile(new File(this.defaultSignedDocumentFileName));
                        } // end of
                        // if
                        // (this.defaultSignedDocumentFileName
                        // !=
                        // null)

                        fc.setDialogTitle(bundle.getString("chooseFile"));

                        action = fc.showOpenDialog(this);

                        if (action == JFileChooser.APPROVE_OPTION)
                        {
                            ok = true;
                        } // end of if (action == JFileChooser.APPROVE_OPTION)
                        else if (action == JFileChooser.CANCEL_OPTION)
                        {
                            return;
                        } // end of if (action == JFileChooser.APPROVE_OPTION)
                        // - else if

                        if (ok)
                        {
                            signedFile = fc.getSelectedFile();
                            if (signedFile != null)
                            {
                                this.setLastUsedDir(signedFile.getParent());
                            } // end of if (signedFile != null)

                            // The chosen file is opened here and closed in finally through
                            // originalData.
                            originalData = new FileInputStream(signedFile);
                            uniETSI.validate(this.signatureStream, originalData);

                            valid = true;
                        } // end of if (ok)
                    } // end of if (this.signedDocument != null) - else
                } // end of if (sigType.equals(SignatureType.EXPLICIT))
                else
                // for implicit signature
                if (uniSigType.equals(SignatureType.IMPLICIT))
                {
                    uniETSI.validate(this.signatureStream, null);

                    valid = true;
                } // end of if (sigType.equals(SignatureType.IMPLICIT))
            } // end of if (sigType.equals(ObjectType.ETSI))
            else if (sigType.equals(ObjectType.TIMESTAMP)) // check timestamp
            {
                // The token is checked against the data it stamps, taken from signedDocument or a
                // chosen file as for detached CMS.
                if (this.signedDocument != null)
                {
                    // getEncoded gives the token bytes again, so the parsed token is checked
                    // without touching signatureStream.
                    UniTSTFactory.getInstance().verifyTimeStamp(timeStampToken.getEncoded(), this.signedDocument); // throws exception if verification failed
                    valid = true;
                } // end of
                // if
                // (this.signedDocument
                // !=
                // null)
                else
                {
                    fc = new JFileChooser();

                    if (this.defaultSignedDocumentFileName != null)
                    {
                        fc.setSelectedFile(new File(this.defaultSignedDocumentFileName));
                    } // end of
                    // if
                    // (this.defaultSignedDocumentFileName
                    // !=
                    // null)

                    fc.setDialogTitle(bundle.getString("chooseFile"));

                    action = fc.showOpenDialog(this);

                    if (action == JFileChooser.APPROVE_OPTION)
                    {
                        ok = true;
                    } // end of if (action == JFileChooser.APPROVE_OPTION)
                    else if (action == JFileChooser.CANCEL_OPTION)
                    {
                        return;
                    } // end of if (action == JFileChooser.APPROVE_OPTION) -
                    // else
                    // if

                    if (ok)
                    {
                        signedFile = fc.getSelectedFile();
                        if (signedFile != null)
                        {
                            this.setLastUsedDir(signedFile.getParent());
                        } // end of if (signedFile != null)

                        originalData = new FileInputStream(signedFile);
                        UniTSTFactory.getInstance().verifyTimeStamp(timeStampToken.getEncoded(), originalData); // throws exception if verification failed
                
                        valid = true;
                    } // end of if (ok)
                } // end of if (this.signedDocument != null) - else
            } // end of if (sigType.equals(ObjectType.TIMESTAMP))
        } catch (Throwable e)
        {
            // Throwable is caught so that errors as well as exceptions end in the failure report.
            valid = false;
            exception = e;

            log.error("Błąd weryfikacji integralności podpisu", e);
        } finally
        {
            this.setCursor(null);
            // originalData is null unless a file was opened, which closeQuietly accepts.
            IOUtils.closeQuietly(originalData);
        } // end of try-catch-finally

        if (valid.equals(true))
        {
            // The text area is updated even while hidden, so the setter can later reveal the last
            // result.
            signAndCertInfoTextArea.setText(bundle.getString("verifiedOK"));

            JOptionPane.showMessageDialog(this,
                    bundle.getString("verifiedOK"),
                    bundle.getString("success"),
                    JOptionPane.INFORMATION_MESSAGE);
        } else
        {
            // The failure text adds the exception message on its own line.
            signAndCertInfoTextArea.setText(bundle.getString("verifiedError") + SystemUtils.LINE_SEPARATOR + exception.getMessage());

            FaultUtils.showFault(this,
                    bundle.getString("verifiedError"),
                    exception);

        }

        // Moves the caret back to the start so the top of the result is visible.
        signAndCertInfoTextArea.setCaretPosition(0);

    }//GEN-LAST:event_verifyIntegrityButtonHandler

    /**
     * Metoda umożliwiająca ustawienie parametru widoczności przycisku
     * weryfikującego integralność podpisu.
     *
     * @param visible true, gdy przycisk ma być widoczny false w przeciwnym
     * wypadku.
     */
    public void setVerifyIntegrityButtonVisible(boolean visible)
    {
        // The button is null when the panel was built without signatures, and the call then does
        // nothing.
        if (this.verifyIntegrityButton != null)
        {
            this.verifyIntegrityButton.setVisible(visible);
        } // end of if (this.verifyIntegrityButton != null)
    } // end of method setVerifyIntegrityButtonVisible

    /**
     * Opens a modal certificate dialog for the certificate the tree reports as selected, owned
     * like the other dialogs. Nothing happens when the tree reports no certificate. The
     * SignatureTree must be the first child of signsTree, as init adds it.
     */
    private void showCertHandler(java.awt.event.ActionEvent evt)//GEN-FIRST:event_showCertHandler
    {//GEN-HEADEREND:event_showCertHandler
        final SignatureTree signatureTree = (SignatureTree) signsTree.getComponent(0);

        if (signatureTree.getSelectedCertificate() != null)
        {
            try
            {
                this.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

                CertificateDialog window = null;
                final Component parent = javax.swing.SwingUtilities.getRoot(this);

                if (parent instanceof JDialog)
                {
                    window = new CertificateDialog((JDialog) parent,
                            signatureTree.getSelectedCertificate());
                } else if (parent instanceof JFrame)
                {
                    window = new CertificateDialog((JFrame) parent,
                            signatureTree.getSelectedCertificate());
                } else
                {
                    window = new CertificateDialog(signatureTree.getSelectedCertificate());
                } // end of if (parent instanceof JDialog) - else

                window.setModal(true);
                window.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
                window.setVisible(true);

            } catch (CertificateException e)
            {
                // Only CertificateException is caught; the cursor is restored in finally either
                // way.
                log.error("Błąd pobierania certyfikatu", e);
            } finally
            {
                this.setCursor(null);
            } // end of try-catch-finally
        } // end of if (signatureTree.getSelectedCertificate() != null)

    }//GEN-LAST:event_showCertHandler

    private javax.swing.JLabel countVal;
    private javax.swing.JLabel counterVal;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JScrollPane jScrollPane10;
    private javax.swing.JScrollPane jScrollPane11;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JScrollPane jScrollPane6;
    private javax.swing.JScrollPane jScrollPane7;
    private javax.swing.JScrollPane jScrollPane8;
    private javax.swing.JScrollPane jScrollPane9;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JPanel mainTab;
    /**
     * Null when the panel was built without signatures; the constructor checks it before removing
     * the timestamp tab.
     */
    private javax.swing.JTabbedPane mainTabbedPane;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton showSignedButton;
    private javax.swing.JButton showUnsignedButton;
    private javax.swing.JLabel sigCountLabel;
    private javax.swing.JLabel sigCountersLabel;
    private javax.swing.JLabel sigInfoLabel;
    private javax.swing.JLabel sigTypeLabel;
    private javax.swing.JLabel sigTypeVal;
    private javax.swing.JTextArea signAndCertInfoTextArea;
    private javax.swing.JTabbedPane signatureAttributesTabbedPane;
    private javax.swing.JTable signatureTableMain;
    private javax.swing.JTable signatureTableUnsigned;
    private javax.swing.JTextArea signedAttributeValueTextArea;
    private javax.swing.JTable signedAttributesTable;
    private javax.swing.JPanel signsTab;
    private javax.swing.JPanel signsTree;
    private javax.swing.JButton sigsShowCert;
    private javax.swing.JTable timestampPropertiesTable;
    private javax.swing.JTextArea timestampPropertyValueTextArea;
    private javax.swing.JPanel tstTab;
    private javax.swing.JTextArea valMain;
    private javax.swing.JTextArea valUnsigned;
    private javax.swing.JButton verifyIntegrityButton;
    // End of variables declaration//GEN-END:variables

    private String defaultSignedDocumentFileName = "";
    /**
     * Data the signature covers, supplied by the caller. When set, detached XAdES, explicit CMS
     * and timestamp verification use it instead of asking for a file.
     */
    private byte[] signedDocument;
    /**
     * Start directory for the chooser used when XAdES references point to local data. It is
     * ignored unless it is an existing directory.
     */
    private File signedDocumentsDir;

    /**
     * Offered as the default name when saving content and when picking the data file to verify.
     * Saving treats a blank name as none, while verification only skips null.
     */
    public void setSignedDocumentFileName(String filename)
    {
        this.defaultSignedDocumentFileName = filename;
    }

    /**
     * The array is kept by reference, so later changes by the caller affect verification.
     */
    public void setSignedDocument(byte[] signedDocument)
    {
        this.signedDocument = signedDocument;
    }

    public boolean isSignAndCertInfoTextAreaVisible()
    {
        return signAndCertInfoTextAreaVisible;
    }

    /**
     * Updates the flag and the two widgets together. The widgets exist only when the panel was
     * built with signatures, so this must not be called on a no-data panel.
     */
    public void setSignAndCertInfoTextAreaVisible(boolean signAndCertInfoTextAreaVisible)
    {
        this.signAndCertInfoTextAreaVisible = signAndCertInfoTextAreaVisible;

        this.jScrollPane3.setVisible(signAndCertInfoTextAreaVisible);
        this.jLabel1.setVisible(signAndCertInfoTextAreaVisible);
    }

    /**
     * Read only when the verify handler asks the user for a data directory.
     */
    public void setSignedDocumentsDir(File dir)
    {
        this.signedDocumentsDir = dir;
    }
} // end of class SignaturePanel
