/*
 * Returns a new UniX509Impl on each call, typed as UniX509.
 */
package pl.pelritec.procertum.x509;

public class UniX509Factory {

    public static UniX509 getInstance() {
        return new UniX509Impl();
    }
}
