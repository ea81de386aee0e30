/*
 * Swaps the list text of each SignatureUtils.VerifyType for a Polish description: BES adds
 * nothing, T adds a timestamp, and XL adds a timestamp, certificates and CRLs.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import pl.pelritec.procertum.util.SignatureUtils;

/**
 * Klasa odwzowująca typ wyboru znacznika czasu przy weryfikacji podpisu CAdES
 */
public class VerifyTypeListCellRenderer extends DefaultListCellRenderer{
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
		// The superclass call sets colours, selection and the toString text first; only the text
		// is replaced after it, so other values and constants keep their default look.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if(value instanceof SignatureUtils.VerifyType){
			SignatureUtils.VerifyType type = (SignatureUtils.VerifyType)value;
			switch (type){
			case BES:
				setText("Nie dołączaj dodatkowych informacji (BES)");
				break;
			case T:
				setText("Dołącz znacznik czasu (T)");
				break;
			case XL:
				setText("Dołącz znacznik czasu, certyfikaty i listy CRL (XL)");
				break;
			default:
				break;
			
			}
		}
		
		return this;
	}
}
