package pl.pelritec.swing;

/**
 * SwingWorker z prosba o przerwanie: praca w tle sprawdza isCancelRequested() miedzy krokami i
 * konczy sie normalnie (done() i get() dzialaja), zamiast byc przerywana jak przy cancel().
 */
public abstract class SwingWorker<T, V> extends org.jdesktop.swingworker.SwingWorker<T, V> {

    private volatile boolean cancelRequested;

    /** Zglasza prosbe o przerwanie pracy. */
    public void requestCancel() {
        cancelRequested = true;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }
}
