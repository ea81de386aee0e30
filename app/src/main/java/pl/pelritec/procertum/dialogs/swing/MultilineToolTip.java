package pl.pelritec.procertum.dialogs.swing;

import javax.swing.JToolTip;

/**
 * Klasa wyświetlająca tooltip wielowierszowy.
 * 
 * Należy wykorzystać w przesłoniętej metodzie createToolTip() komponentu:
 *   @Override
 *   public JToolTip createToolTip() { return new MultilineToolTip(); }
 */
public class MultilineToolTip extends JToolTip {

	private static final long serialVersionUID = -3394973505160463254L;

	public MultilineToolTip() {
		// Installs MultilineToolTipUI on every instance in place of the look-and-feel tooltip UI.
		this.setUI(new MultilineToolTipUI());
	}


}
