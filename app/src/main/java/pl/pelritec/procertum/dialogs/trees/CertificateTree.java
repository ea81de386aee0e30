/*
 * Displays an X.509 certification path as a chain of nested tree nodes, one per certificate, each
 * with an icon and a status string. The path is either passed in directly or built for one
 * certificate through the store manager factory. A build failure is kept in buildPathError and
 * overrides every status string. createTree turns the node chain into a single-selection JTree
 * that starts fully expanded. valueChanged maps a selected node back to its certificate and drives
 * the optional CertSelectionCallback.
 */
package pl.pelritec.procertum.dialogs.trees;

import java.awt.BorderLayout;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.CertificateInfoHelpers;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class CertificateTree extends JPanel implements TreeSelectionListener {
    private final static Logger log = LoggerFactory.getLogger(CertificateTree.class);

    /**
     * The certificates of the shown chain; valueChanged indexes into it by node depth, and setCert
     * sets it to null before each rebuild so a failed build leaves no stale path.
     */
    private CertificationPath path;
    protected JTree tree;
    private String selectedNode;
    private X509Certificate selectedCertificate;
    private X509Certificate cert;
    private CertSelectionCallback selectCallback;
    /**
     * Set when building the path for cert fails; while it is non-null every status shows the build
     * error and the callback is never called.
     */
    private Exception buildPathError = null;
    private static Icon  certWarningIcon = null;
    private static Icon  certErrorIcon = null;
    private static Icon  certIcon = null;
    private static Icon  certIconQualified = null;
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    static {
        loadIcons();
    }


    public CertificateTree(X509Certificate cert, CertSelectionCallback selectionCallback) {
        super(new BorderLayout());
        this.selectCallback = selectionCallback;

        setCert(cert);
    }

    /**
     * This constructor keeps no certificate or callback, so cert stays null and selection fires no
     * callback.
     */
    public CertificateTree(CertificationPath path) {
        super(new BorderLayout());
        this.path = path;
        IconNode root = this.iconNodeFromPath(path);
        tree = createTree(root);
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    private JTree createTree(IconNode root) {
        JTree tree = new JTree(root);
        // A toggle click count of -1 stops double clicks from expanding or collapsing nodes.
        tree.setToggleClickCount(-1);
        DefaultTreeSelectionModel selectionModel =  new DefaultTreeSelectionModel();
        selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setSelectionModel(selectionModel);
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillCollapse(TreeExpansionEvent event)
                    throws ExpandVetoException {
                // the path is always shown fully expanded
                throw new ExpandVetoException(event);
            }
            public void treeWillExpand(TreeExpansionEvent event)
                    throws ExpandVetoException {
                return;
            }
        });
        tree.addTreeSelectionListener(this);
        tree.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
        tree.setRootVisible(false);
        tree.setFocusable(false);
        // getRowCount grows as each row expands, so this single pass reaches every level of the
        // nested chain.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        IconNodeRenderer renderer = new IconNodeRenderer();
        tree.setCellRenderer(renderer);
        tree.setShowsRootHandles(false);
        return tree;

    }

    private static void loadIcons() {
        certWarningIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_warning_mini.png");
        certErrorIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_error_mini.png");
        certIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
        certIconQualified = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini_q.png");
    }

    public CertificationPath getPath() {
        return path;
    }

    public void setPath(CertificationPath path) {
        this.path = path;
    }

    public X509Certificate getCert() {
        return cert;
    }

    /**
     * Rebuilds the view for a new certificate, showing the full chain, or a single node when no
     * path could be built. A null certificate leaves root null, so the new tree has no rows.
     */
    public void setCert(X509Certificate cert) {
        this.cert = cert;
        IconNode root = null;
        Icon icon = null;
        if(tree != null) {
            // Drops the old scroll pane and tree so that only the new view stays in the panel.
            this.removeAll();
        }

        if(this.cert != null) {
            buildPathError = null;
            this.path = null;
            try {
                UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
                CertificationPath path = csm.getCertificationPath(this.cert);
                this.path = path;
            } catch (Exception e) {
                log.error("B\u0142\u0105d podczas budowania \u015bcie\u017cki certyfikacji", e);
                buildPathError = e;
            }
            
            boolean dateValid = CertificateInfoHelpers.certDateValid(cert);
            
            // These icons are used only in the single-node view: an out-of-date certificate gets
            // the error icon, and an in-date certificate without a path gets the warning icon.
            if(!dateValid) {
            	icon = certErrorIcon;                
            } else {
            	icon = certWarningIcon;
            }
            
            if(this.path == null) {
            	// isIssuerValid is passed as false, so without a build error even a date-valid
            	// certificate shows the issuer-bad status.
            	String statusString = getNodeStatusString(dateValid, false, buildPathError);
            	root = getCertInfoNode(this.cert, icon, statusString);
            } else {
            	root = this.iconNodeFromPath(this.path);
            }
        }
        tree = createTree(root);        
        add(new JScrollPane(tree), BorderLayout.CENTER);
        this.revalidate();
        this.repaint();
    }
    
    public Exception getBuildPathError() {
        return buildPathError;
    }
    
    public String getSelectedNode() {
        return selectedNode;
    }

    public X509Certificate getSelectedCertificate() {
        return selectedCertificate;
    }

    /**
     * Walks the path from its last element down to index 0, adding each certificate as the only
     * child of the one before it. The last element ends up at the top and element 0 is the deepest
     * node. Once any certificate is out of date, every certificate below it gets the warning icon
     * and the issuer-bad status. Example: for [end, intermediate, root] with an expired root, root
     * gets the error icon and certBad, while intermediate and end get the warning icon and
     * issuerCertBad.
     */
    private IconNode iconNodeFromPath(CertificationPath path) {
        IconNode root = new IconNode("Path");
        IconNode node = root;

        if(path != null) {
            Vector<X509Certificate> certs = path.getPath();
            boolean thisDateValid = true;
            boolean isIssuerValid = true;
            boolean isValid = true;
            Icon icon = null;
            for (int i = certs.size()-1; i > -1; i--) {
                isIssuerValid = isValid;
                X509Certificate element = certs.get(i);
                thisDateValid = CertificateInfoHelpers.certDateValid(element);

                if(!isValid) {
                    icon = certWarningIcon;
                } else if(!thisDateValid) {
                    icon = certErrorIcon;
                } else {
                	boolean isQualified = false;
                    UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
                    // A PKIException only leaves isQualified false, so the node falls back to the
                    // plain icon.
                    try {
                        CertificationPath certificationPath = csm.getCertificationPath(element);
                        isQualified = certificationPath.isQualified();
                    } catch (PKIException e) {
                    }
                    if(isQualified) {
                        icon = certIconQualified;
                    } else {
                        icon = certIcon;
                    }
                }
                String statusString = getNodeStatusString(thisDateValid, isIssuerValid, buildPathError);
                isValid = isIssuerValid && thisDateValid;
                IconNode retchild = getCertInfoNode(element, node, icon, statusString);
                node = retchild;
            }
        }
        return root;
    }

	/**
	 * Returns the first status that applies, in this order: build error with its message on a new
	 * line, this certificate out of date, issuer invalid, success.
	 */
	private String getNodeStatusString(boolean thisDateValid,
			boolean isIssuerValid, Exception buildPathError) {
		
		if(getBuildPathError() != null) {
			return bundle.getString("buildPathError") + "\n" + getBuildPathError().getMessage();
		} 
		
		if(!thisDateValid) {
         	return bundle.getString("certBad");
        } 
		
		if(!isIssuerValid) {
         	return bundle.getString("issuerCertBad");
        }
		
        return bundle.getString("buildPathSuccess");
	}

    /**
     * Returns the new child so the caller can nest the next certificate under it.
     */
    private IconNode getCertInfoNode(X509Certificate cert, IconNode node,
            Icon icon, String statusString) {
        String certInfoCN = CertificateInfoUtil.getSubjectFriendlyName(cert);
        IconNode child = new IconNode(certInfoCN);
        child.setIcon(icon);
        child.setStatusString(statusString);
        node.add(child);
        return child;
    }

    /**
     * Wraps the single node in a fresh "Path" holder and returns the holder, which createTree then
     * uses as the hidden root.
     */
    private IconNode getCertInfoNode(X509Certificate cert, Icon icon, String statusString) {
    	IconNode node = new IconNode("Path");
        String certInfoCN = CertificateInfoUtil.getSubjectFriendlyName(cert);
        IconNode child = new IconNode (certInfoCN);
        child.setIcon(icon);
        child.setStatusString(statusString);
        node.add(child);
        return node;
    }

    /**
     * Calls select on each selection, and then also deselect when the selected certificate equals
     * the one given to setCert; neither is called while a build error is recorded.
     */
    public void valueChanged(TreeSelectionEvent event) {
        if(tree.getLastSelectedPathComponent() != null) {
            if(selectCallback != null && buildPathError == null)
                selectCallback.select();
            selectedNode = tree.getLastSelectedPathComponent().toString();
            IconNode selNod = (IconNode)tree.getLastSelectedPathComponent();
            // The depth is used as an index into the path. Element i is nested under element i+1,
            // so a node with k levels below it maps to index k, and the deepest node maps to index
            // 0.
            int depth = selNod.getDepth();
            if(path!=null)
                selectedCertificate = path.getPath().get(depth);
            if(selectCallback != null && buildPathError == null && selectedCertificate.equals(cert))
                selectCallback.deselect();
        }
    }


    /**
     * In the fully expanded chain the last row is the deepest node, which is element 0 of the
     * path. Returns null when the tree has no rows.
     */
    public String getEndCertStatusString() {
        String statusString = null;
        if(tree.getRowCount() == 0) {
            return statusString;
        }else {
            IconNode lastIconNode = (IconNode) tree.getPathForRow(tree.getRowCount() - 1).getLastPathComponent();
            statusString = lastIconNode.getStatusString();
        }
        return statusString;
    }
    
    
    public String getSelectedCertStatusString() {
        String statusString = null;
        if(tree.getRowCount() == 0) {
            return statusString;
        }else {
            IconNode lastIconNode = (IconNode)tree.getSelectionPath().getLastPathComponent();
            statusString = lastIconNode.getStatusString();
        }
        return statusString;
    }

    public interface CertSelectionCallback {
        public void select();
        public void deselect();
    }
}
