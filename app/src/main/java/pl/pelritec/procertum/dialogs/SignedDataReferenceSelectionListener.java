package pl.pelritec.procertum.dialogs;

import java.util.EventListener;
import java.util.List;

import pl.pelritec.procertum.SignedDataReference;

/**
 * Odbiorca zmian wyboru podpisanych danych (referencji podpisu).
 */
public interface SignedDataReferenceSelectionListener extends EventListener {

    void referenceSelected(List<SignedDataReference> references);
}
