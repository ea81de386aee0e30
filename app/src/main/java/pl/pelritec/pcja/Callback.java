package pl.pelritec.pcja;

/**
 * Interfejs wywołania zwrotnego.
 */
public interface Callback {
    /**
     * Called with no arguments and no result.
     */
    public void execute();
}
