/*
 * Tree node that adds an icon, a status text and, when built with the two-argument constructor, a
 * SignatureInfo to the text held as its user object. IconNodeRenderer reads the icon and the
 * status while drawing the node.
 */
package pl.pelritec.procertum.dialogs.trees;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import pl.pelritec.procertum.SignatureInfo;

/**
 * Wezel drzewa z wlasna ikona i tekstem statusu; wezel podpisu niesie jego SignatureInfo.
 */
public class IconNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setIcon is called, and in that case the renderer keeps its default icon.
     */
    private Icon icon;
    private String statusString;
    private SignatureInfo signature;

    public IconNode(String text) {
        super(text);
    }

    public IconNode(String text, SignatureInfo signature) {
        super(text);
        this.signature = signature;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public SignatureInfo getSignature() {
        return signature;
    }
}
