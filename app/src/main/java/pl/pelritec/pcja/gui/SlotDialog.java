/*
 * Builds a modal dialog whose content pane holds a ChangePinPanel created with the dialog itself,
 * the slot and the PIN operation. The dialog is packed and then centred on the Dialogs global
 * parent, which need not be the frame passed to the constructor. Closing the window disposes the
 * dialog.
 */
package pl.pelritec.pcja.gui;

import iaik.pkcs.pkcs11.Slot;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.jdesktop.layout.GroupLayout;

import pl.pelritec.pcja.gui.components.ChangePinPanel;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.swing.Dialogs;

/**
 * A modal dialog holding a slot and a PIN operation, shown by a ChangePinPanel that can grow.
 */
public class SlotDialog extends JDialog{

	private Slot slot;
	private ChangePinPanel.PinOperation option;

	/**
	 * slot and option must be set before initLayout, which passes them to the panel.
	 */
	public SlotDialog(JFrame parent,Slot slot, ChangePinPanel.PinOperation option) {
		super(parent, true);
		this.slot = slot;
		this.option = option;
		
		initLayout();
		pack();
		JFCUtils.centerOnParent(Dialogs.getInstance().getGlobalParent(), SlotDialog.this);
	}
	
	private void initLayout() {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		ChangePinPanel panel = new ChangePinPanel(this, slot, option);
		// On each axis the panel may range from a small minimum, 32 wide and 16 high, up to
		// Short.MAX_VALUE, starting at its preferred size, so it fills the dialog when resized.
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(panel, 32, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(panel, 16, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
		);

		pack();		
	}

	
}
