/*
 * Shows a borderless, non-modal startup window that holds a SplashPanel and passes progress and
 * message calls on to it. setMaximum sets the number of steps, and each startProgress call moves
 * the panel forward one step and repaints it at once. stopProgress ends the sequence.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Okno startowe programu bez ramki, pokazujace SplashPanel: obraz, komunikat i postep startu
 * (jeden krok na kazde startProgress()).
 */
public class SplashWindow extends JDialog {

    private static final long serialVersionUID = 1L;

    private SplashPanel splashPanel;

    public SplashWindow(Frame owner) {
        // Passing false makes the dialog non-modal, so setVisible returns at once and startup work
        // can go on while the window is shown.
        super(owner, false);
        initComponents();
    }

    private void initComponents() {
        splashPanel = new SplashPanel();

        // The window is undecorated and ignores close requests, so the user can't close it through
        // the window system.
        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        getContentPane().add(splashPanel, BorderLayout.CENTER);
        pack();
    }

    public void setMaximum(int count) {
        splashPanel.setMaximum(count);
    }

    public void setIndeterminate(boolean indeterminate) {
        // This checks only the panel's direct children, so a progress bar nested inside another
        // container is not affected.
        for (Component c : splashPanel.getComponents()) {
            if (c instanceof JProgressBar) {
                ((JProgressBar) c).setIndeterminate(indeterminate);
            }
        }
    }

    public void setMessage(String message) {
        splashPanel.setMessage(message);
    }

    /** Kolejny krok startu. */
    public void startProgress() {
        splashPanel.advance();
        // paintImmediately paints the panel right away instead of waiting for a queued repaint, so
        // each step shows up even while other work keeps the painting from happening.
        splashPanel.paintImmediately(splashPanel.getBounds());
    }

    /** Koniec startu: pasek pelny. */
    public void stopProgress() {
        splashPanel.reset();
    }
}
