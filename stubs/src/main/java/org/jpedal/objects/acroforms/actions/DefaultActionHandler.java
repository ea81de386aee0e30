/* Stand-in for JPedal's org.jpedal.objects.acroforms.actions.DefaultActionHandler (JPedal is not served by any
   registry): the handler of PDF form actions. The PDFBox-based viewer stand-in runs no form actions, so the
   default handling of an action does nothing. */
package org.jpedal.objects.acroforms.actions;

import java.io.Serializable;

import org.jpedal.objects.raw.FormObject;

public class DefaultActionHandler implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Runs the /A action of a form object on the current page. */
    public void A(Object raw, FormObject formObj, int currentPage) {
    }
}
