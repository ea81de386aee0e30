/*
 * Lays out buttons in a single row or column, and sets each AbstractButton added to it to show its
 * text centred below its icon.
 */
package pl.pelritec.swing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Pasek przyciskow ulozonych poziomo albo pionowo (SwingConstants.HORIZONTAL / VERTICAL); przyciski
 * paska maja tekst pod ikona.
 */
public class JButtonBar extends JPanel {

    private static final long serialVersionUID = 1L;

    public JButtonBar(int orientation) {
        // Any orientation other than SwingConstants.VERTICAL gives a horizontal X_AXIS box,
        // including values that are not valid orientations.
        setLayout(new BoxLayout(this, orientation == SwingConstants.VERTICAL ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // This is done in addImpl, so it covers every add overload; components that are not
        // buttons are added unchanged.
        if (comp instanceof AbstractButton) {
            ((AbstractButton) comp).setHorizontalTextPosition(SwingConstants.CENTER);
            ((AbstractButton) comp).setVerticalTextPosition(SwingConstants.BOTTOM);
        }
        super.addImpl(comp, constraints, index);
    }
}
