package pl.pelritec.swing;

import com.jhlabs.image.BlurFilter;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;
import java.util.Arrays;

/**
 * Pomocnicza klasa eksponująca statyczne metody konstruujące popularne operacje
 * kolorowe
 */
public class ImageOps {

    /**
     * Only static factories; the class is not meant to be instantiated.
     */
    private ImageOps() {
    }

    /**
     * Zwraca operację konwersji do skali szarości
     * 
     * @return operacja konwersji
     */
    public static ColorConvertOp createGrayscaleOp() {
        // Converts to the single-band gray color space; null means no rendering hints.
        return new ColorConvertOp(
                ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
    }

    /**
     * Zwraca operację zmiany skali obrazu z zerowym przemieszczeniem kolorów.
     * 
     * @param scaleFactor współczynnik skali
     * @return operacja zmiany skali
     */
    public static RescaleOp createRescaleOp(float scaleFactor) {
        return new java.awt.image.RescaleOp(scaleFactor, 0.0f, null);
    }

    /**
     * Zwraca operację zmiany skali obrazu.
     * 
     * @param scaleFactor współczynnik zmiany skali
     * @param offset przemieszczenie kolorów
     * @return operacja zmiany skali
     */
    public static RescaleOp createRescaleOp(float scaleFactor, float offset) {
        return new java.awt.image.RescaleOp(scaleFactor, offset, null);
    }

    /**
     * Zwraca operację zmiany skali obrazu z zerowym przemieszczeniem kolorów.
     * 
     * @param scaleFactor współczynniki zmiany skali
     * @return operacja zmiany skali
     */
    public static RescaleOp createRescaleOp(float[] scaleFactor) {
        // RescaleOp takes one offset per scale factor, so a zero array of the same length keeps
        // the band count. A null array throws NullPointerException here.
        float[] offset = new float[scaleFactor.length];
        Arrays.fill(offset, 0.0f);
        return new java.awt.image.RescaleOp(scaleFactor, offset, null);
    }

    /**
     * Zwraca operację zmiany skali obrazu.
     * 
     * @param scaleFactor współczynnik zmiany skali
     * @param offset przemieszczenie kolorów
     * @return operacja zmiany skali
     */
    public static RescaleOp createRescaleOp(float[] scaleFactor, float[] offset) {
        return new java.awt.image.RescaleOp(scaleFactor, offset, null);
    }

    /**
     * Zwraca operację rozmycia obrazu przez zastąpienie danego piksela wartością
     * średnią otaczających go pikseli.
     * 
     * @param size rozmiar obszaru wyliczania wartości średniej.
     * @return operacja rozmycia
     */
    public static ConvolveOp createBoxBlurOp(int size) {
        // Every weight is 1/(size*size), so the weights sum to 1 and brightness is kept. Size 3
        // gives nine weights of 1/9, about 0.111.
        float[] kernel = new float[size * size];
        Arrays.fill(kernel, (1.0f) / (size * size));
        // EDGE_NO_OP copies the pixels the kernel cannot cover unchanged, e.g. a 1-pixel frame for
        // size 3.
        return new ConvolveOp(new Kernel(size, size, kernel), ConvolveOp.EDGE_NO_OP, null);
    }

    /**
     * Zwraca filtr rozmycia obrazu
     * 
     * @return obiekt rozmycia
     */
    public static BufferedImageOp createBlurFilter() {
        return new BlurFilter();
    }
}
