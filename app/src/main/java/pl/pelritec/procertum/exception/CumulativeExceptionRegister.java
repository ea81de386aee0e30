package pl.pelritec.procertum.exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;

/**
 * Rejestr zbierający wszystkie zarejestrowane wyjątki; komunikat zawiera komunikaty każdego z nich.
 *
 * @param <E> typ rejestrowanych wyjątków
 */
public class CumulativeExceptionRegister<E extends Exception> implements ExceptionRegister<E> {

	private final List<E> exceptions = new ArrayList<E>();

	public void register(E exception) {
		exceptions.add(exception);
	}

	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		for (E e : exceptions) {
			if (sb.length() > 0) {
				sb.append(SystemUtils.LINE_SEPARATOR);
			}
			sb.append(e.getClass().getName()).append(": ").append(e.getMessage());
		}
		return sb.toString();
	}

	public void reset() {
		exceptions.clear();
	}
}
