/*
 * Paints a tooltip whose text is split at line breaks into separate lines, one font height apart,
 * with a fixed margin inside the insets. The preferred size is computed from the same split, so
 * paint and size always agree on the number of lines.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Wyglad podpowiedzi wielowierszowej: tekst dzielony na wiersze znakiem nowej linii.
 */
public class MultilineToolTipUI extends BasicToolTipUI {

    /**
     * Gap in pixels between the insets and the text, on every side.
     */
    private static final int MARGIN = 3;

    private static String[] lines(JComponent c) {
        String text = ((JToolTip) c).getTipText();
        // Splits on \n or \r\n; null text gives no lines, so the size shrinks to margins and
        // insets only.
        return text == null ? new String[0] : text.split("\r?\n");
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        FontMetrics metrics = c.getFontMetrics(c.getFont());
        Insets insets = c.getInsets();
        g.setColor(c.getForeground());
        // The first baseline lies one ascent below the top inset plus margin; each further line is
        // one font height lower.
        int y = insets.top + MARGIN + metrics.getAscent();
        for (String line : lines(c)) {
            g.drawString(line, insets.left + MARGIN, y);
            y += metrics.getHeight();
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        FontMetrics metrics = c.getFontMetrics(c.getFont());
        Insets insets = c.getInsets();
        String[] lines = lines(c);
        int width = 0;
        for (String line : lines) {
            // Width is that of the widest line.
            width = Math.max(width, metrics.stringWidth(line));
        }
        // For example, two lines with the widest at 80 px, font height 15 and zero insets give
        // 80+6 by 30+6, that is 86 by 36.
        return new Dimension(width + 2 * MARGIN + insets.left + insets.right,
                lines.length * metrics.getHeight() + 2 * MARGIN + insets.top + insets.bottom);
    }
}
