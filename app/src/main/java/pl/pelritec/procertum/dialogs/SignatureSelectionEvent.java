/*
 * Carries the list of selected signatures to each SignatureSelectionListener, with the sender held
 * as the EventObject source.
 */
package pl.pelritec.procertum.dialogs;

import java.util.EventObject;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;

/**
 * Zmiana wyboru podpisow w panelu wyboru podpisu.
 */
public class SignatureSelectionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given, without copying; it may be null, which the listener in
     * SignatureSelectionDialog treats as no selection.
     */
    private final List<SignatureInfo> selectedSignatures;

    public SignatureSelectionEvent(Object source, List<SignatureInfo> selectedSignatures) {
        super(source);
        this.selectedSignatures = selectedSignatures;
    }

    public List<SignatureInfo> getSelectedSignatures() {
        return selectedSignatures;
    }
}
