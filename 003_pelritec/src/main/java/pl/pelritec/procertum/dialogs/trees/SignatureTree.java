package pl.pelritec.procertum.dialogs.trees;

import java.awt.BorderLayout;
import java.awt.Font;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Komponent JTree umożliwiający wyświetlenie listy podpisów. 
 * Za pomocą klasy można wybrać podpisy, których dotyczyć mają 
 * następnie operacje.
 * Informacje na temat podpisu, takie jak: ikona, podpisujący, ilość 
 * kontrasygnatur. 
 * 
 */
public class SignatureTree extends JPanel implements TreeSelectionListener {				
	
	private static final Logger LOG = LogManager.getLogger(SignatureTree.class);
	/**
	 * Lista informacji o podpisach.
	 */
	private List <SignatureInfo> signatures;
	
	
	/**
	 * This list is also the lock for the selection state. Getters hand out copies, so callers
	 * never hold a live reference to it.
	 */
	private final List<SignatureInfo> selectedSignatures = new ArrayList<SignatureInfo>();
	
	/**
	 * This list is kept parallel to selectedSignatures, with one certificate per selected
	 * signature node, in the same order.
	 */
	private List<X509Certificate> selectedCertificates = new ArrayList<X509Certificate>();
	
	private JTree tree;

	private SignatureSelectionCallback callback;	
		
	/**
	 * Ikona certyfikatu.
	 */
	private static Icon certIcon = null;	
	
	/**
	 * Ikona certyfikatu kwalifikowanego.
	 */
	private static Icon qualifiedCertIcon = null;	
	
	/**
	 * Ikona kontrasygnatury.
	 */
	private static Icon counterIcon = null;	
	
	/**
	 * Ikona podpisu z adnotacjami.
	 */
	private static Icon annotationIcon = null;	
	
	/**
	 * One model is shared by every JTree built in setSignatures, so the selection mode survives
	 * when the tree is rebuilt.
	 */
	private TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();

	static {
		// The icons are static and are loaded once, when the class is loaded.
		loadIcons();
	}
	
	private ResourceBundle messages = 
			ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		
	private Font localFont;
	
	private float fontSize;
	
	private int rowHeight;
	
	/**
	 * Tworzy obiekt reprezentujący drzewo podpisów. 
	 * @param signatures informacje o podpisach, które zostaną wyświetlone
	 * @param callback jeżeli jest różne od null to jego metoda <code>handle</code> 
	 * zostanie wywołana gdy zmieni się lista zaznaczonych podpisów
	 */
	public SignatureTree(List <SignatureInfo> signatures, 
			SignatureSelectionCallback callback) {
		super(new BorderLayout());
		this.callback = callback;
		// DefaultTreeSelectionModel starts in discontiguous mode, so this call switches to single
		// selection. The tree is still null here, so only the model changes.
		setMultipleSelectionAllowed(false);
		setSignatures(signatures);
	}

	/**
	 * @param fontSize ustawia wielkość czcionki
	 * @param rowHeight ustawia wysokość jednej linijki	
	 * @see SignatureTree#SignatureTree(List, pl.pelritec.procertum.dialogs.trees.SignatureTree.SignatureSelectionCallback)
	 */
	public SignatureTree(float fontSize, int rowHeight) {
		this( null, null);
		// The tree has already been built by this(null, null), so rowHeight and fontSize take
		// effect only on the next setSignatures call.
		this.rowHeight = rowHeight;
		this.fontSize = fontSize;
	}

	/**
	 * @see SignatureTree#SignatureTree(List, pl.pelritec.procertum.dialogs.trees.SignatureTree.SignatureSelectionCallback)
	 */
	public SignatureTree() {
		this(null, null);
	}
	
	/**
	 * Wczytuje ikony.
	 */
	private static void loadIcons() {
		certIcon = JFCUtils.getInstance().getIconFromClassLoader(
				"pl/pelritec/procertum/resources/images/cert_mini.png");				
		
		qualifiedCertIcon = JFCUtils.getInstance().getIconFromClassLoader(
				"pl/pelritec/procertum/resources/images/cert_mini_q.png");		
		
		counterIcon = JFCUtils.getInstance().getIconFromClassLoader(
				"pl/pelritec/procertum/resources/images/counter.png");		
		
		annotationIcon = JFCUtils.getInstance().getIconFromClassLoader(
				"pl/pelritec/procertum/resources/images/annotation.png");		
	}
	
	/**
	 * Zwraca listę informacji o wyświetlonych podpisach. 
	 * @return listę informacji o podpisach
	 */
	public List<SignatureInfo> getSignatures() {
		return signatures;
	}
	
	/**
	 * Zwraca listę informacji o zaznaczonych podpisach. 
	 * @return listę informacji o zaznaczonych podpisach
	 */
	public List<SignatureInfo> getSelectedSignatures() {
		synchronized (selectedSignatures) {
			return new ArrayList<SignatureInfo> (selectedSignatures);		
		}
	}	
	
	/**
	 * Zwraca listę certyfikatów zaznaczonych podpisów. 
	 * @return listę certyfikatów zaznaczonych podpisów
	 */
	public List<X509Certificate> getSelectedCertificates() {
		synchronized (selectedSignatures) {
			return new ArrayList<X509Certificate>(selectedCertificates);
		}
	}
	
	public X509Certificate getSelectedCertificate() {
		// This returns a certificate only in single-selection mode with exactly one selected
		// certificate. In every other case it returns null.
		if (!isMultipleSelectionAllowed() && selectedCertificates.size() == 1)
			return selectedCertificates.get(0);
		else
			return null;
	}
	
	/**
	 * Ustawia informacje o podpisach, które następnie zostaną wyświetlone.
	 * Powoduje usunięcie listy zaznaczonych podpisów.
	 * @param signatures informacje o podpisach
	 */
	public void setSignatures(List <SignatureInfo> signatures) {			
		this.signatures = signatures;		
		selectedSignatures.clear();
		selectedCertificates.clear();
		if (tree != null) {
			// This drops the previous scroll pane. On the first call the tree is still null and
			// the panel is empty.
			tree.removeTreeSelectionListener(this);
			tree.setSelectionModel(null);
			removeAll();
		}		
		SignatureNode root = buildTree(signatures);		
		tree = new JTree(root);
		tree.setSelectionModel(selectionModel);
		tree.addTreeSelectionListener(this);
		tree.setRootVisible(false);
		tree.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		
		if(fontSize > 0){
			// The size is derived from the panel's font, not from localFont.
			tree.setFont(getFont().deriveFont(fontSize));
		}
		if (rowHeight > 0){
			tree.setRowHeight(rowHeight);
		}	
		
		// getRowCount grows as rows expand, so re-reading it on each pass expands nested
		// countersignatures as well.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}	
		
		SignatureTreeRenderer renderer =
			new SignatureTreeRenderer();
		tree.setCellRenderer(renderer);		
		JScrollPane scrollPane = new JScrollPane(tree);
		
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

		add(scrollPane, BorderLayout.CENTER);
		
		revalidate();
		repaint();
		
	}
	
	/**
	 * @param fontSize ustawia wielkość czcionki
	 */
	public void setFontSize(float fontSize){
		this.fontSize = fontSize;
	}
	
	/**
	 * Metoda ustawia czcionkę komunikatów wyświetlanych w drzewie
	 * @param font_2 Czcionka (ew. {@link Font})
	 */
	public void setLocalFont(Font font_2){
		if(font_2 != null){
			this.localFont = font_2;
		}
	}

	/**
	 * Metoda zwraca czcionkę stworzoną do lokalnego użytku
	 * @return Czcionka (ew. {@link Font}) dla pisma lokalnego, lub null
	 */
	private Font getLocalFont(){
		if(localFont != null){
			return localFont ;
		}
		return null;
	}

	/**
	 * Zaznacza pierwszy podpis w drzewie.
	 */
	public void selectFirstSignature() {
		if (signatures != null && signatures.size() > 0) {
			tree.clearSelection();
			// The root is hidden, so row 0 is the first top-level signature.
			tree.setSelectionRow(0);
		}
		else {
			LOG.debug("Lista podpisów jest pusta.");
		}
	}
	
	/**
	 * Zaznacza wszystkie podpisy w drzewie.
	 */
	public void selectAllSignatures() {
		if (signatures != null && signatures.size() > 0) {
			if (isMultipleSelectionAllowed()) {
				tree.clearSelection();
				// Rows include countersignature and annotation nodes. Annotation nodes carry no
				// SignatureInfo, so valueChanged skips them.
				int n = tree.getRowCount();
				int [] selectRows = new int[n];
				for (int i = 0; i < n; i++) {
					selectRows[i] = i;
				}
				tree.setSelectionRows(selectRows);
			} else {
				LOG.warn("Nie jest dozwolone zaznaczanie wielu podpisów");
				selectFirstSignature();
			}
		}
		else {
			LOG.debug("Lista podpisów jest pusta.");
		}
	}
	
	/**
	 * Usuwa zaznaczenia podpisów.
	 */
	public void clearSelection() {
		if (signatures != null && signatures.size() > 0) {
			tree.clearSelection();
		}
		else {
			LOG.debug("Lista podpisów jest pusta.");
		}
	}
	
	/**
	 * Włącza lub wyłącza możliwość zaznaczania podpisów.
	 */
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// The tree is never null after construction, because every constructor calls
		// setSignatures.
		tree.setEnabled(b);
	}
	
	public void setSignatureSelectionCallback(SignatureSelectionCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Buduje drzewo ze wskazanych w parametrze podpisów oraz z podpisów
	 * je kontrasygnujących.	
	 * @param ulst lista podpisów
	 * @return drzewo węzłów reprezentujących podpisy
	 */
	private SignatureNode buildTree(List<SignatureInfo> ulst) {
		// The root is hidden, so this label is never displayed.
		SignatureNode result = new SignatureNode("CounterSignatures");
		if (ulst != null) {
			for (SignatureInfo si : ulst) {
				SignatureNode node = createNode(si);
                boolean qualified = false;
                UniCertificateStoreManager cm = UniCertificateStoreManagerFactory.getInstance();
                try {
                    // Both checks must hold for the qualified icon. If either check throws, the
                    // error is logged and the plain certificate icon is used.
                    qualified = cm.getCertificationPath(si.getCertificate()).isQualified()
                           &&
                            CertificateUsage.isQualified(si.getCertificate());
                } catch (PKIException ex) {
                    LOG.error("", ex);
                } catch (CertificateException ex) {
                    LOG.error("", ex);
                }

                Icon ni = qualified ? qualifiedCertIcon : certIcon;
				node.setIcon(ni);
				if (si.getCounterSignatures().size() > 0) {
					SignatureNode subTree = 
						buildTree(si.getCounterSignatures());
					SignatureNode counterNode;
					// dodanie przenosi węzeł, więc kolejny węzeł poddrzewa jest znów pierwszym dzieckiem
					while((counterNode = (SignatureNode)subTree.getNextNode()) != null) {
						// Only direct children of subTree are moved and given the countersignature
						// icon. Each one brings its own nested countersignatures and annotations
						// along.
						counterNode.setIcon(counterIcon);
						node.add(counterNode);
					}					
				}
				if(si.getAnnotations().size() > 0) {
					// The set keeps each annotation id to one node. Null ids are skipped.
					Set<Integer> set = new HashSet<Integer>();
					for(int i =0; i < si.getAnnotations().size(); i++) {
						Integer annotation = si.getAnnotations().get(i);
						if(annotation != null && set.add(annotation)) {
							String key = "SignatureTree.annotation";
							// ResourceBundle.getString throws MissingResourceException if the key
							// is absent.
							if(SignatureInfo.ANNOTATION_VRI_PDF_CHANGE == annotation.intValue()) {
								key+= ".vri";
							}
							// Annotation nodes have no SignatureInfo, so selecting one adds
							// nothing to the selection lists.
							SignatureNode annotationNode = new SignatureNode(messages.getString(key));
							annotationNode.setIcon(annotationIcon);
							node.add(annotationNode);
						}
					}
				}
				result.add(node);
			}
		}
		return result;
	}
	
	/**
	 * Tworzy węzeł reprezentujący podpis wskazany w parametrze.
	 * @param si informacja o podpisie
	 * @return węzeł reprezentujący podpis
	 */
	private SignatureNode createNode(SignatureInfo si) {
		return new SignatureNode(CertificateInfoUtil.getSubjectFriendlyName(si
				.getCertificate()), si);
	}

	/**
	 * Metoda wywoływana jest przy zmianie zaznaczenia w drzewie.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {	
		synchronized (selectedSignatures) {
			selectedSignatures.clear();
			selectedCertificates.clear();
			// A null result means the selection is empty. The lists stay cleared, and the callback
			// still runs with an empty list.
			if(tree.getLastSelectedPathComponent() != null) {

				TreePath[] paths = tree.getSelectionPaths();
				
				for (TreePath path : paths) {
					SignatureNode node =
						(SignatureNode)path.getLastPathComponent();
					if (node.getSignatureInfo() != null) {
						selectedSignatures.add(node.getSignatureInfo());
						selectedCertificates.add(node.getSignatureInfo().getCertificate());
					}

				}
			}
			if (callback != null) {
				// The callback runs while the lock is held. getSelectedSignatures re-enters the
				// same lock and passes the callback a copy.
				callback.handle(getSelectedSignatures());
			}
		}
	}
	
	/**
	 * Umożliwia zaznaczenie wielu podpisów. 
	 * 
	 * Jeśli obecnie zaznacznych jest więcej niż jeden podpis i ustawiamy
	 * wybór pojedyńczy (parametr <code>false</code>), zostanie zaznaczony
	 * jedynie pierwszy podpis.
	 * 
	 * @param allow czy umożliwić
	 */
	public void setMultipleSelectionAllowed(boolean allow) {
		
		// Returning early leaves the current mode and the tree's model untouched when nothing
		// changes.
		if (allow == this.isMultipleSelectionAllowed()) return;
		
		if (allow)
			selectionModel.setSelectionMode
				(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		else
			selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		if (null!=this.tree) this.tree.setSelectionModel(this.selectionModel);
	}
	
	/**
	 * Metoda umożliwia swierdzenie, czy komponent umożliwia/umożliwiał 
	 * wybór wielu podpisów.
	 * 
	 * @return czy umożliwiony
	 * 
	 * @see #setMultipleSelectionAllowed(boolean)
	 */
	public boolean isMultipleSelectionAllowed() {
		// Any mode other than single, including contiguous, counts as multiple selection.
		return (TreeSelectionModel.SINGLE_TREE_SELECTION != this.selectionModel.getSelectionMode());
	}
	
	public interface SignatureSelectionCallback {
		public void handle(List<SignatureInfo> signatures);		
	}

}
