/*
 * Lets a Swing list or combo box show commitment types by their label, leaving all other values to
 * the default renderer.
 */
package pl.pelritec.pcja.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import pl.pelritec.pcja.config.UserConfiguration.CommitmentType;

/**
 * Pokazuje rodzaj zobowiazania jego opisem (CommitmentType.getLabel()).
 */
public class CommitmentTypeRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Only the displayed text changes; null and other values pass through unchanged.
        Object shown = value instanceof CommitmentType ? ((CommitmentType) value).getLabel() : value;
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
