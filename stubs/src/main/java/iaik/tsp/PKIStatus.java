/* Stand-in for IAIK's iaik.tsp.PKIStatus (not served by any registry): the status of a time-stamp response. */
package iaik.tsp;

public class PKIStatus {
    private final int status;

    PKIStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String toString() {
        return String.valueOf(status);
    }
}
