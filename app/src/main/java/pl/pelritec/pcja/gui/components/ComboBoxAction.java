package pl.pelritec.pcja.gui.components;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import pl.pelritec.swing.UniComboBox;

/**
 * Akcja listy UniComboBox (dodaj, zmien, usun): przekazuje zdarzenie liscie, ktora rozpoznaje
 * akcje po zrodle zdarzenia.
 */
public class ComboBoxAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final UniComboBox comboBox;

    public ComboBoxAction(UniComboBox comboBox, String name) {
        super(name);
        this.comboBox = comboBox;
    }

    public void actionPerformed(ActionEvent e) {
        comboBox.actionPerformed(new ActionEvent(this, e.getID(), e.getActionCommand()));
    }
}
