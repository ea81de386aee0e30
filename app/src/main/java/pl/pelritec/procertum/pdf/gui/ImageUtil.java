/*
 * AWT helpers that scale a BufferedImage to fit a target size and copy any Image into an RGB
 * BufferedImage.
 */
package pl.pelritec.procertum.pdf.gui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

public class ImageUtil {

	public static Image scaleImage(BufferedImage image, Dimension dim, boolean keepAspectRatio) {
		int width = image.getWidth();
		int height = image.getHeight();

		int destWidth = dim.width;
		int destHeight = dim.height;
		int newWidth = dim.width;
		int newHeight = dim.height;

		// Width is tried first, since destWidthF always equals destWidth. For example, 200x100
		// into 100x100 gives height 50, which fits, so 100x50 results; 100x200 into 100x100 gives
		// height 200, which does not fit, so 50x100 results.
		if (keepAspectRatio) {
			float destWidthF = destWidth;
			float heightScaledToWidth = (float)height/(float)width * (float)destWidth;

			float widthScaledToHeight = (float)width/(float)height * (float)destHeight;
			float destHeightF = destHeight;

			if (destWidthF <= destWidth && heightScaledToWidth <= destHeight) {
				newWidth = Math.max(1, (int)destWidthF);
				newHeight = Math.max(1, (int)heightScaledToWidth);
			} else {
				newWidth = Math.max(1, (int)widthScaledToHeight);
				newHeight = Math.max(1, (int)destHeightF);
			}
		}

		// Both sides shrink by 2 pixels but never below 1, so 100x50 becomes 98x48.
		newWidth = Math.max(1, newWidth - 2);
		newHeight = Math.max(1, newHeight - 2);
		Image scaled = image.getScaledInstance(newWidth, newHeight, Image.SCALE_FAST);

		return scaled;
	}

	/**
	 * The image must already be loaded: with a null observer, an unloaded image reports -1 for
	 * width and height, and the BufferedImage constructor then throws.
	 */
	public static BufferedImage convertToBufferedImage(Image image) {
		ImageObserver observer = null;

		BufferedImage bf = new BufferedImage(image.getWidth(observer), image.getHeight(observer),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bf.createGraphics();
		g.drawImage(image, 0, 0, observer);
		g.dispose();
		return bf;
	}
}
