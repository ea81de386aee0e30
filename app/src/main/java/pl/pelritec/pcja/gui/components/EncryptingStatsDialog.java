package pl.pelritec.pcja.gui.components;

import java.awt.Frame;

/**
 * Read-only summary of an encrypting run: the form of {@link SigningStatsDialog} with total, encrypted, failed
 * and not-encrypted counts.
 */
public class EncryptingStatsDialog extends SigningStatsDialog {

    private static final long serialVersionUID = 1L;

    public EncryptingStatsDialog(Frame parent, boolean modal) {
        super(parent, modal, "EncryptingStatsDialog", "encryptedLabel", "notEncryptedLabel");
    }
}
