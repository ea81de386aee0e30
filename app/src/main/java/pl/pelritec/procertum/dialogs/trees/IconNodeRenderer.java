/*
 * Renders tree cells with the default renderer first. Then, for IconNode values only, it swaps in
 * the node's own icon when it has one and shows the node's status as the tooltip.
 */
package pl.pelritec.procertum.dialogs.trees;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Rysuje wezly IconNode z ich ikona (gdy ja maja) i statusem jako podpowiedzia.
 */
public class IconNodeRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof IconNode) {
            IconNode node = (IconNode) value;
            if (node.getIcon() != null) {
                setIcon(node.getIcon());
            }
            // Set even when the status is null, so a tooltip from an earlier row does not stay on
            // this shared component.
            setToolTipText(node.getStatusString());
        }
        return this;
    }
}
