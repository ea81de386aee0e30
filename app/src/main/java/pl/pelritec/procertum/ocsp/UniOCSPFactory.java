package pl.pelritec.procertum.ocsp;

/**
 * Fabryka obiektów sprawdzających status certyfikatu w usłudze OCSP.
 */
public class UniOCSPFactory {

	public static UniOCSP getInstance() {
		return new UniOCSPImpl();
	}
}
