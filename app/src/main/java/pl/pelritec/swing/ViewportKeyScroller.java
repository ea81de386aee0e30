/*
 * Scrolls a JViewport's view by a fixed step when the up or down arrow key is pressed, clamping
 * the position to the view's bounds.
 */
package pl.pelritec.swing;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JViewport;

/**
 * Przewija widok w viewporcie po naciśnięciu strzałki w górę lub w dół
 */
public class ViewportKeyScroller implements KeyListener {
    protected int yStep = 10;
    protected int xStep = 10;
    private JViewport viewport;

    /**
     * Creates a new instance of ViewportKeyScroller
     * 
     * @param viewport viewport
     */
    public ViewportKeyScroller(JViewport viewport) {
        this.viewport = viewport;
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Only the vertical arrows act. xStep takes effect only when scroll is called directly
        // with a nonzero xmove.
        if (e.getKeyCode() == KeyEvent.VK_UP) {
            scroll(this.viewport, 0, -1);
        } else {
            if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                scroll(this.viewport, 0, 1);
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    public void scroll(JViewport viewport, int xmove, int ymove) {
        Point pt = viewport.getViewPosition();

        pt.x += this.xStep * xmove;
        pt.y += this.yStep * ymove;

        // Each axis is clamped below by 0 and above by the view size minus the viewport size. For
        // a 500-pixel-high view in a 200-pixel viewport, maxY is 300, so pressing down at y 295
        // lands on 300, not 305.
        pt.x = Math.max(0, pt.x);
        pt.x = Math.min(getMaxX(viewport), pt.x);

        pt.y = Math.max(0, pt.y);
        pt.y = Math.min(getMaxY(viewport), pt.y);

        viewport.setViewPosition(pt);
    }

    protected int getMaxX(JViewport viewport) {
        return viewport.getView().getWidth() - viewport.getWidth();
    }

    protected int getMaxY(JViewport viewport) {
        return viewport.getView().getHeight() - viewport.getHeight();
    }
}
