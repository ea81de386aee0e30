package pl.pelritec.swing;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Pasek przyciskow ulozonych poziomo albo pionowo (SwingConstants.HORIZONTAL / VERTICAL).
 */
public class JButtonBar extends JPanel {

    private static final long serialVersionUID = 1L;

    public JButtonBar(int orientation) {
        setLayout(new BoxLayout(this, orientation == SwingConstants.VERTICAL ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
    }
}
