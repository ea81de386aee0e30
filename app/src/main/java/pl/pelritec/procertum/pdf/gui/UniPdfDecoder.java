/*
 * Renders a PDF page and lets the user drag out a rectangle on it. The mouse handlers share
 * selectionStart and selection. A press records the start point. Each drag rebuilds the rectangle
 * from that point and scrolls toward the pointer. The release notifies the registered listeners.
 * paintComponent reads the same selection to draw the signature image, up to three text lines and
 * a blue border over the page.
 */
package pl.pelritec.procertum.pdf.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import org.jpedal.PdfDecoder;

import pl.pelritec.procertum.pdf.event.SelectionEvent;
import pl.pelritec.procertum.pdf.event.SelectionListener;

/**
 * Podgląd strony PDF z zaznaczaniem myszą obszaru podpisu. Zaznaczony obszar (w punktach strony przy
 * skali 1.0, oś y w dół) trafia do słuchaczy SelectionListener; w obszarze rysowany jest symbol podpisu:
 * grafika oraz dane podpisującego.
 */
@SuppressWarnings("serial")
public class UniPdfDecoder extends PdfDecoder {

	private final EventListenerList selectionListeners = new EventListenerList();
	/**
	 * Holds component pixel coordinates. It stays null after a press until the first drag, and
	 * paintComponent draws nothing while it is null.
	 */
	private Rectangle selection;
	/**
	 * Non-null only between a press and its release; mouseDragged ignores motion while it is null.
	 */
	private Point selectionStart;
	private boolean drawSymbol = true;
	private BufferedImage image;
	private String signerCommonName;
	private String signatureReason;
	private String signerLocation;

	/**
	 * @param scrollPane panel przewijany, w którym wyświetlany jest podgląd (przewijany przy zaznaczaniu)
	 */
	public UniPdfDecoder(JScrollPane scrollPane) {
		// The scroll pane itself is not stored. Scrolling during a drag goes through
		// scrollRectToVisible on this component.
		setAutoscrolls(scrollPane != null);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				selectionStart = e.getPoint();
				// Clearing on every press means a plain click removes the previously drawn symbol.
				selection = null;
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (selectionStart == null) {
					return;
				}
				// The rectangle is rebuilt from the fixed start each time, so dragging up or left
				// still gives a positive size. For example, start (50,40) and pointer (20,10) give
				// x 20, y 10, width 30 and height 30.
				selection = new Rectangle(selectionStart);
				selection.add(e.getPoint());
				scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				selectionStart = null;
				// A click without a drag, or a drag with zero width or height, fires nothing.
				// Listeners receive a copy, so they cannot change the painted rectangle.
				if (selection != null && selection.width > 0 && selection.height > 0) {
					fireAreaSelected(new Rectangle(selection));
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(SelectionListener.class, listener);
	}

	protected void fireAreaSelected(Rectangle area) {
		SelectionEvent event = new SelectionEvent(this);
		event.setSelectedArea(area);
		for (SelectionListener listener : selectionListeners.getListeners(SelectionListener.class)) {
			listener.arreaSelected(event);
		}
	}

	/** Czy rysować symbol podpisu (tylko na stronie, na której zaznaczono obszar). */
	public void setDrawSymbol(boolean drawSymbol) {
		this.drawSymbol = drawSymbol;
		repaint();
	}

	/** Grafika podpisu; null usuwa grafikę. */
	public void setImage(BufferedImage image) {
		// Unlike the other setters this one does not repaint. PdfSelectionViewer.setPageImage
		// calls repaint after it.
		this.image = image;
	}

	public void setSignerCommonName(String signerCommonName) {
		this.signerCommonName = signerCommonName;
		repaint();
	}

	public void setSignatureReason(String signatureReason) {
		this.signatureReason = signatureReason;
		repaint();
	}

	public void setSignerLocation(String signerLocation) {
		this.signerLocation = signerLocation;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (selection == null || !drawSymbol) {
			return;
		}
		if (image != null) {
			// The image is stretched to fill the selection without keeping its aspect ratio.
			g.drawImage(image, selection.x, selection.y, selection.width, selection.height, null);
		}
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		int lineHeight = g.getFontMetrics().getHeight();
		int y = selection.y + lineHeight;
		for (String line : new String[] { signerCommonName, signatureReason, signerLocation }) {
			// Null fields are skipped without leaving a gap. A line is drawn only while its
			// baseline stays inside the rectangle. For example, with a line height of 12 and a
			// selection 30 high, baselines 12 and 24 fit but 36 does not, so only two lines
			// appear.
			if (line != null && y <= selection.y + selection.height) {
				g.drawString(line, selection.x + 2, y);
				y += lineHeight;
			}
		}
		g.setColor(Color.BLUE);
		// The border is drawn last so it stays visible on top of the image and the text.
		g.drawRect(selection.x, selection.y, selection.width, selection.height);
	}
}
