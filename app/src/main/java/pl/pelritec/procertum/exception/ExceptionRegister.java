package pl.pelritec.procertum.exception;

/**
 * Rejestr wyjątków zebranych podczas przetwarzania kilku źródeł (np. kolejnych list CRL),
 * z których żadne nie dało wyniku.
 *
 * @param <E> typ rejestrowanych wyjątków
 */
public interface ExceptionRegister<E extends Exception> {

	/**
	 * Rejestruje wyjątek.
	 */
	void register(E exception);

	/**
	 * @return komunikat opisujący zarejestrowane wyjątki
	 */
	String getMessage();

	/**
	 * Usuwa zarejestrowane wyjątki.
	 */
	void reset();
}
