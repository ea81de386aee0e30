/*
 * Holds either a four-part version, compared part by part from the first, or an error code with a
 * message. isOk tells the two apart by the message alone.
 */
package pl.pelritec.swing.system;

/**
 * Numer wersji biblioteki w postaci a.b.c.d albo blad odczytu wersji (kod i komunikat).
 */
public class DLLVersion implements Comparable<DLLVersion> {

    private final int[] parts = new int[4];
    private final int error;
    private final String errorMessage;

    /** Wersja z tekstu "a.b.c.d" (brakujace czesci to 0). */
    public DLLVersion(String version) {
        String[] split = version.trim().split("\\.");
        for (int i = 0; i < parts.length && i < split.length; i++) {
            parts[i] = Integer.parseInt(split[i].trim());
        }
        error = 0;
        errorMessage = null;
    }

    /** Wersja z czesci. */
    public DLLVersion(int major, int minor, int release, int build) {
        parts[0] = major;
        parts[1] = minor;
        parts[2] = release;
        parts[3] = build;
        error = 0;
        errorMessage = null;
    }

    /** Blad odczytu wersji. */
    public DLLVersion(int error, String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public boolean isOk() {
        // An instance made with the error constructor but a null message counts as OK.
        return errorMessage == null;
    }

    public int getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFullVersion() {
        return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
    }

    public int compareTo(DLLVersion o) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != o.parts[i]) {
                return parts[i] < o.parts[i] ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return isOk() ? getFullVersion() : errorMessage;
    }
}
