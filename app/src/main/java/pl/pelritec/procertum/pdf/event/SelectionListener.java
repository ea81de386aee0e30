package pl.pelritec.procertum.pdf.event;

import java.util.EventListener;

/**
 * Słuchacz zaznaczenia obszaru (podpisu) na stronie podglądu PDF.
 */
public interface SelectionListener extends EventListener {

	void arreaSelected(SelectionEvent e);
}
