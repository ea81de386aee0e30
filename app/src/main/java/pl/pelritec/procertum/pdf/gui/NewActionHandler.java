package pl.pelritec.procertum.pdf.gui;

import org.jpedal.objects.acroforms.actions.DefaultActionHandler;
import org.jpedal.objects.raw.FormObject;

@SuppressWarnings("serial")
public class NewActionHandler extends DefaultActionHandler {

	/**
	 * Passes the action to the default handler unless its subtype is the ignored one.
	 */
	@Override
	public void A(Object raw, FormObject formObj, int currentPage) {
		int subtype = formObj.getParameterConstant(1147962727);

		// Every other subtype reaches the default handler; this one is dropped silently.
		if (subtype != 2308407) {
			super.A(raw, formObj, currentPage);
		}
	}

}
