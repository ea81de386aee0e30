/*
 * Event whose selected rectangle is set after construction; it stays null until setSelectedArea is
 * called.
 */
package pl.pelritec.procertum.pdf.event;

import java.awt.Rectangle;
import java.util.EventObject;

public class SelectionEvent extends EventObject {
	
	private Rectangle selectedArea;

	public SelectionEvent(Object source) {
		super(source);
	}

	public void setSelectedArea(Rectangle selectedArea) {
		this.selectedArea = selectedArea;
	}

	public Rectangle getSelectedArea() {
		return this.selectedArea;
	}

}
