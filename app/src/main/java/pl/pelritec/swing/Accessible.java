package pl.pelritec.swing;

import javax.swing.JButton;

/**
 * Panel z domyslnym przyciskiem (uruchamianym klawiszem Enter).
 */
public interface Accessible {

    JButton getDefaultButton();
}
