/*
 * Lazily creates one shared UniCRLImpl under the class lock, resets its CRLs and registers the
 * IAIK URL handler package on first use. Failures in either step are only logged.
 */
package pl.pelritec.procertum.crl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniCRLFactory {
	private static UniCRL ucrl = null;
	private static final Logger log = LoggerFactory.getLogger(UniCRLFactory.class);

	public static synchronized UniCRL getInstance() {
		if (null == ucrl) {
			ucrl = new UniCRLImpl();
			try {
				ucrl.resetCRLs();
			} catch (Exception e) {
				log.error("Nie udało się dodać adresów podstawowych CRL", e);
			}
			try {
				// Runs only when the instance is first created and overwrites any existing value
				// of this system property.
				System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
			} catch (Exception e) {
				log.error("Błąd ustawiania właściwości 'java.protocol.handler.pkgs'", e);
			}
		}
		return ucrl;
	}
}
