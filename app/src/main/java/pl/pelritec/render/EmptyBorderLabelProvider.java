/*
 * Pads every rendered cell label with a three-pixel empty border, set after the superclass
 * configures state so it replaces any border set there.
 */
package pl.pelritec.render;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.LabelProvider;

public class EmptyBorderLabelProvider extends LabelProvider {

    @Override
    protected void configureState(CellContext cellcontext) {
        super.configureState(cellcontext);
        ((JLabel) rendererComponent).setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    }
}
