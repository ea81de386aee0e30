/*
 * Factory for SwingX rectangle painters that fill a component with gradients fading to full
 * transparency, used as panel backgrounds. Each call returns new painter objects, and none of them
 * draws a border.
 */
package pl.pelritec.pcja.gui;

import java.awt.Color;
import java.awt.GradientPaint;

import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.Painter;
import org.jdesktop.swingx.painter.RectanglePainter;

public class BackgroundPainters
{
	/**
	 * Paints p2 then p1, in array order. p2 fades opaque white at y 0 to transparent at y 20, and
	 * p1 fades transparent at x 260 to opaque white at x 600. Both gradients are acyclic, so
	 * colours hold their end values past those points, leaving everything right of x 600 white.
	 */
	public static Painter createCompoundFadePainter()
	{
		Color transparentWhite = Color.white;
		Color white = Color.white;
		transparentWhite = new Color(transparentWhite.getRed(), transparentWhite.getGreen(), transparentWhite.getBlue(), 0);
		GradientPaint gradient1 = new GradientPaint(260, 0, transparentWhite, 600, 0, white, false);
		GradientPaint gradient2 = new GradientPaint(0, 0, white, 0, 20, transparentWhite, false);

		RectanglePainter p1 = new RectanglePainter();
		p1.setFillPaint(gradient1);
		p1.setAntialiasing(true);
		p1.setBorderPaint(null);

		RectanglePainter p2 = new RectanglePainter();
		p2.setFillPaint(gradient2);
		p2.setAntialiasing(true);
		p2.setBorderPaint(null);

		return new CompoundPainter(new Painter[]{p2, p1});

	}

	public static Painter createWhiteFadePainter()
	{
		return createFadePainter(Color.white, Color.white);
	}

	public static Painter createFadePainter(Color top, Color bottom)
	{
		// The bottom colour keeps its RGB but gets alpha 0, so the fill goes from top at y 0 to
		// invisible at y 20 and stays transparent below. createWhiteFadePainter thus fades white
		// out over the first 20 pixels.
		bottom = new Color(bottom.getRed(), bottom.getGreen(), bottom.getBlue(), 0);
		GradientPaint gradient = new GradientPaint(0, 0, top, 0, 20, bottom, false);
		RectanglePainter p = new RectanglePainter();
		p.setFillPaint(gradient);
		p.setAntialiasing(true);
		p.setBorderPaint(null);
		return p;
	}
}
