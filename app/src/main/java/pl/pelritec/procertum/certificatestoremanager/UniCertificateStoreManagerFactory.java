/*
 * Lazily builds one shared UniCertificateStoreManagerImpl on the first getInstance call and calls
 * reset on it once; every later call returns that same object.
 */
package pl.pelritec.procertum.certificatestoremanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;

public class UniCertificateStoreManagerFactory {
    private static final Logger log = LoggerFactory.getLogger(UniCertificateStoreManagerFactory.class);
    /**
     * Obiekt interfejsu UniCertificateStoreManager.
     */
    private static UniCertificateStoreManager ucsm = null;

    /**
     * Odbiera referencję do obiektu UniCertificateStoreManager.
     *
     * @return Referencja do obiektu UniCertificateStoreManager.
     */
    public static synchronized UniCertificateStoreManager getInstance() {
        // The method is synchronized on the class, so concurrent first calls still create only one
        // instance.
        if (null == ucsm) {
            ucsm = new UniCertificateStoreManagerImpl();
            try {
                ucsm.reset();
            } catch (PKIException e) {
                // A failed reset is only logged, and the instance is still kept and returned;
                // reset is not retried later because ucsm is already non-null.
                log.error("Nie udało się wczytać standardowych magazynów certyfikatów", e);
            }
        }
        return ucsm;
    }

}
