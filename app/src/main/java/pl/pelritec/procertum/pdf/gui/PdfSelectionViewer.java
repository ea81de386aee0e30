package pl.pelritec.procertum.pdf.gui;

import java.awt.image.BufferedImage;

import javax.swing.JScrollPane;

/**
 * Podgląd strony PDF panelu wyboru obszaru podpisu: zaznaczony obszar wypełnia wybrana grafika podpisu.
 */
@SuppressWarnings("serial")
public class PdfSelectionViewer extends UniPdfDecoder {

	public PdfSelectionViewer(JScrollPane scrollPane) {
		super(scrollPane);
	}

	/** Grafika podpisu rysowana w zaznaczonym obszarze. */
	public void setPageImage(BufferedImage image) {
		setImage(image);
		repaint();
	}
}
