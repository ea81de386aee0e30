/*
 * Shows a list of signatures as a tree. Each signature is a top-level node, its counter-signatures
 * are nested below it with the counter icon, and its annotations are numbered leaves. One
 * TreeSelectionModel instance is reused for every tree built, so the selection mode survives
 * setSignatures. valueChanged rebuilds the selected signature and certificate lists under the
 * selectedSignatures lock, and the getters and the callback receive copies. Nodes without a
 * SignatureInfo, such as annotations, never enter these lists.
 */
package pl.pelritec.procertum.dialogs.trees;

import java.awt.BorderLayout;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

public class SignatureTree extends JPanel implements TreeSelectionListener {
    private final static Logger log = LoggerFactory.getLogger(SignatureTree.class);

    private List<SignatureInfo> signatures;


    /**
     * Also serves as the lock guarding selectedCertificates in valueChanged and in the getters.
     */
    private final List<SignatureInfo> selectedSignatures = new ArrayList<SignatureInfo>();
	private List<X509Certificate> selectedCertificates = new ArrayList<X509Certificate>();
    private JTree tree;
    private SignatureSelectionCallback sigSelectCallback;

    private static Icon certIcon = null;
    private static Icon certIconQualified = null;
    private static Icon counterIcon = null;
    private static Icon annotationIcon = null;

    private TreeSelectionModel treeSelectionModel = new DefaultTreeSelectionModel();
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    static {
        loadIcons();
    }

    public SignatureTree(List<SignatureInfo> signatures,
            SignatureSelectionCallback sigSelectCallback) {
        super(new BorderLayout());
        this.sigSelectCallback = sigSelectCallback;
        // A new DefaultTreeSelectionModel starts in discontiguous mode, so this call really
        // switches the model to single selection.
        setMultipleSelectionAllowed(false);
        setSignatures(signatures);
    }

    /**
     * Builds an empty tree with no callback; setSignatures and setSignatureSelectionCallback can
     * supply both later.
     */
    public SignatureTree() {
        this(null, null);
    }

    private static void loadIcons() {
        certIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
        certIconQualified = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini_q.png");
        counterIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/counter.png");
        annotationIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/annotation.png");
    }

    public List<SignatureInfo> getSignatures() {
        return signatures;
    }

    public List<SignatureInfo> getSelectedSignatures() {
        synchronized (selectedSignatures) {
            return new ArrayList<SignatureInfo>(selectedSignatures);
        }
    }

    public List<X509Certificate> getSelectedCertificates() {
        synchronized (selectedSignatures) {
            return new ArrayList<X509Certificate>(selectedCertificates);
        }
    }

    /**
     * Returns null in multiple selection mode, or when the selection does not hold exactly one
     * certificate.
     */
    public X509Certificate getSelectedCertificate() {
        if (isMultipleSelectionAllowed()) return null;
        if ( selectedCertificates.size() == 1 ) return selectedCertificates.get(0);
        return null;
    }

    public void setSignatures(List<SignatureInfo> signatures) {
        this.signatures = signatures;
        selectedSignatures.clear();
        selectedCertificates.clear();
        if (tree != null) {
            // The old tree is detached from this listener and from the shared model before it is
            // discarded, so it no longer writes into the selection lists.
            tree.removeTreeSelectionListener(this);
            tree.setSelectionModel(null);
            this.removeAll();
        }

        IconNode root = treeFromSignatures(signatures);
        tree = new JTree(root);
        tree.setSelectionModel(treeSelectionModel);
        tree.addTreeSelectionListener(this);
        tree.setRootVisible(false);
        tree.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
        // The row count grows as rows expand, so this pass opens every nesting level.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        IconNodeRenderer renderer = new IconNodeRenderer();
        tree.setCellRenderer(renderer);
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        add(scroll, BorderLayout.CENTER);
        this.revalidate();
        this.repaint();
    }

    /**
     * The root is hidden, so row 0 is the first top-level signature.
     */
    public void selectFirstSignature() {
        if ((this.signatures != null) && this.signatures.size() > 0) {
            tree.clearSelection();
            tree.setSelectionRow(0);
        } else {
            log.debug("Lista podpis\u00f3w jest pusta.");
        }
    }

    /**
     * Selects every visible row, including counter-signature and annotation rows; annotation rows
     * add nothing to the lists. In single selection mode it logs a warning and selects only the
     * first signature.
     */
    public void selectAllSignatures() {

        if (this.signatures != null && this.signatures.size() > 0) {
        	if (isMultipleSelectionAllowed()) {
                tree.clearSelection();
                int rowsCount = tree.getRowCount();
                int[] rows = new int[rowsCount];
                for (int i = 0; i < rowsCount; i++) {
                    rows[i] = i;
                }
                tree.setSelectionRows(rows);
        	} else {
        		log.warn("Nie jest dozwolone zaznaczanie wielu podpis\u00f3w");
        		selectFirstSignature();
        	}
        } else {
            log.debug("Lista podpis\u00f3w jest pusta.");
        }

    }

    public void clearSelection() {
        if ((this.signatures != null) && this.signatures.size() > 0) {
            tree.clearSelection();
        } else {
            log.debug("Lista podpis\u00f3w jest pusta.");
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.tree.setEnabled(enabled);
    }

    public void setSignatureSelectionCallback(SignatureSelectionCallback callback) {
        this.sigSelectCallback = callback;
    }

    /**
     * Builds one node per signature under a holder root. It calls itself for counter-signatures,
     * and their top-level nodes are then moved under the parent signature's node.
     */
    private IconNode treeFromSignatures(List<SignatureInfo> signatures) {
        IconNode node = new IconNode("CounterSignatures");

        if(signatures != null) {
            for (SignatureInfo si : signatures) {
                IconNode child = getCertInfoNode(si);
                boolean isQualified = false;
                UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
                try {
                    CertificationPath certificationPath = csm.getCertificationPath(si.getCertificate());
                    // A signature gets the qualified icon only when both its path and its
                    // certificate usage report qualified; either exception is logged and leaves
                    // the plain icon.
                    isQualified = certificationPath.isQualified() && CertificateUsage.isQualified(si.getCertificate());
                } catch (PKIException e) {
                    log.error("", e);
                } catch (CertificateException e) {
                    log.error("", e);
                }
                Icon icon;
                if(isQualified) {
                    icon = certIconQualified;
                } else {
                    icon = certIcon;
                }
                child.setIcon(icon);
                if (si.getCounterSignatures().size() > 0) {
                    IconNode grandchild = treeFromSignatures(si.getCounterSignatures());
                    IconNode nextnode;
                    // Adding a node to child detaches it from the holder, so calling getNextNode
                    // on the holder each time returns its next remaining child until none is left.
                    // Each moved node keeps its subtree and has its icon replaced with the counter
                    // icon.
                    while ((nextnode = (IconNode) grandchild.getNextNode()) != null) {
                        nextnode.setIcon(counterIcon);
                        child.add(nextnode);
                    }
                }
                if (si.getAnnotations().size() > 0) {
                    for (int i = 0; i < si.getAnnotations().size(); i++) {
                        // Numbering starts at 1, so three annotations get labels ending in 1, 2
                        // and 3.
                        IconNode annotation = new IconNode(bundle.getString("SignatureTree.annotation") + " " + (i + 1));
                        annotation.setIcon(annotationIcon);
                        child.add(annotation);
                    }
                }
                node.add(child);
            }
        }
        return node;
    }

    /**
     * Attaching the SignatureInfo to the node is what lets valueChanged map a selection back to
     * its signature.
     */
    private IconNode getCertInfoNode(SignatureInfo si) {
        IconNode child = new IconNode (CertificateInfoUtil.getSubjectFriendlyName(si.getCertificate()), si);

        return child;
    }

    /**
     * Rebuilds both lists from every selected path and skips nodes without a signature. It then
     * passes a copy to the callback while still holding the lock. An empty selection clears both
     * lists and still notifies the callback.
     */
    public void valueChanged(TreeSelectionEvent event) {
        synchronized (selectedSignatures) {
            selectedCertificates.clear();
            selectedSignatures.clear();
            if (tree.getLastSelectedPathComponent() == null) {
            } else {
                TreePath[] paths = tree.getSelectionPaths();
                for ( TreePath path : paths ) {
                    IconNode selectedNode = (IconNode) path.getLastPathComponent();
                    if (selectedNode.getSignature() == null) continue;
                    selectedSignatures.add(selectedNode.getSignature());
                    selectedCertificates.add(selectedNode.getSignature().getCertificate());
                }

            }

            if (sigSelectCallback != null)
                sigSelectCallback.handle(getSelectedSignatures());
        }
    }

    /**
     * Putting the model back on an existing tree applies the new mode at once.
     * isMultipleSelectionAllowed treats any mode other than single as multiple.
     */
    public void setMultipleSelectionAllowed(boolean multipleSelectionAllowed) {
        if (multipleSelectionAllowed == isMultipleSelectionAllowed()) return;
        if (multipleSelectionAllowed) {
            treeSelectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        } else {
            treeSelectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }
        if ( null != tree ) tree.setSelectionModel(treeSelectionModel);
    }

    public boolean isMultipleSelectionAllowed() {
        int mode = treeSelectionModel.getSelectionMode();
        return TreeSelectionModel.SINGLE_TREE_SELECTION != mode;
    }

    /**
     * Receives a copy of the selected signatures after every selection change, as an empty list
     * when the selection is cleared.
     */
    public interface SignatureSelectionCallback {

        public void handle(List<SignatureInfo> selectedSignatures);
    }
}
