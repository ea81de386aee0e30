package pl.pelritec.procertum.xades;

/**
 * Fabryka obiektów obsługujących podpisy XAdES.
 */
public class UniXAdESFactory {

	public static UniXAdES getInstance() {
		return new UniXAdESImpl();
	}
}
