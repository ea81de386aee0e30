package pl.pelritec.procertum.smime;

/**
 * Fabryka instancji UniSMime.
 */
public class UniSMimeFactory {

	/**
	 * Tworzy nowy UniSMime
	 * @return nowa instancja UniSMime
	 */
	public static UniSMime getInstance() {
	    return new UniSMimeImpl();
	}

}
