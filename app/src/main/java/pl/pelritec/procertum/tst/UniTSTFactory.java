package pl.pelritec.procertum.tst;

/**
 * Fabryka generująca obiekt implementujący {@link UniTST}
 * 
 */
public class UniTSTFactory {
	/**
	 * Tworzy i zwraca obiekt {@link UniTST}
	 * 
	 * @return obiekt {@link UniTST}
	 */
	public static UniTST getInstance() {
		// A new UniTSTImpl is created on every call; instances are never shared.
		return new UniTSTImpl();
	}
}
