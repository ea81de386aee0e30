package pl.pelritec.pcja.gui.components;

import java.awt.Frame;

/**
 * Read-only summary of a decrypting run: the form of {@link SigningStatsDialog} with total, decrypted, failed
 * and not-decrypted counts.
 */
public class DecryptingStatsDialog extends SigningStatsDialog {

    private static final long serialVersionUID = 1L;

    public DecryptingStatsDialog(Frame parent, boolean modal) {
        super(parent, modal, "DecryptingStatsDialog", "decryptedLabel", "notDecryptedLabel");
    }
}
