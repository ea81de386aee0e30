/*
 * Callback through which SignatureSelectionDialog learns of selection changes and updates its
 * select button.
 */
package pl.pelritec.procertum.dialogs;

import java.util.EventListener;

/**
 * Odbiorca zmian wyboru podpisow.
 */
public interface SignatureSelectionListener extends EventListener {

    void signatureSelectionActionPerformed(SignatureSelectionEvent event);
}
