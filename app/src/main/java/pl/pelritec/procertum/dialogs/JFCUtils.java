package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pomocnicze operacje Swing: obrazy i ikony z zasobow (class loader), srodkowanie okien,
 * polozenie okien kaskadowych.
 */
public class JFCUtils {

    private static final Logger log = LoggerFactory.getLogger(JFCUtils.class);

    private static final JFCUtils instance = new JFCUtils();

    public static JFCUtils getInstance() {
        return instance;
    }

    private static URL getResource(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        URL url = JFCUtils.class.getClassLoader().getResource(name);
        if (url == null) {
            log.warn("Nie znaleziono zasobu: " + path);
        }
        return url;
    }

    /** Ikona z zasobu o podanej sciezce albo null, gdy zasobu nie ma. */
    public ImageIcon getIconFromClassLoader(String path) {
        URL url = getResource(path);
        return url == null ? null : new ImageIcon(url);
    }

    /** Ikona z zasobu o podanej sciezce; pusta ikona (bez obrazu), gdy zasobu nie ma. */
    public static ImageIcon loadImageIcon(String path) {
        URL url = getResource(path);
        return url == null ? new ImageIcon() : new ImageIcon(url);
    }

    /** Obraz z zasobu o podanej sciezce albo null, gdy zasobu nie ma. */
    public static Image loadImage(String path) {
        return loadImageIcon(path).getImage();
    }

    /** Ustawia okno na srodku ekranu. */
    public static void centerOnScreen(Window window) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension size = window.getSize();
        window.setLocation(screen.x + Math.max(0, (screen.width - size.width) / 2), screen.y + Math.max(0, (screen.height - size.height) / 2));
    }

    /** Ustawia okno na srodku komponentu rodzica (na srodku ekranu, gdy rodzic nie jest widoczny). */
    public static void centerOnParent(Component parent, Window window) {
        if (parent == null || parent.isShowing() == false) {
            centerOnScreen(window);
        } else {
            window.setLocationRelativeTo(parent);
        }
    }

    /** Polozenie nowego okna przesuniete o (dx, dy) wzgledem okna zawierajacego komponent. */
    public static Point getCascadeLocation(Component component, int dx, int dy) {
        Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
        Point p = window != null && window.isShowing() ? window.getLocationOnScreen() : new Point(0, 0);
        return new Point(p.x + dx, p.y + dy);
    }

    /** Ustawia minimalny i preferowany rozmiar komponentu. */
    public static void setMinPrefSize(JComponent component, Dimension size) {
        component.setMinimumSize(size);
        component.setPreferredSize(size);
    }
}
