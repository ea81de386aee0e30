package pl.pelritec.procertum.util;

import java.util.Date;

/**
 * Domyślne źródło czasu podpisu (SigningTime): bieżący czas systemowy. Klasa jest wczytywana
 * po nazwie, wskazanej ustawieniem pl.pelritec.procertum.xades.signingTimeProviderClass.
 */
public class DefaultSigningTimeProvider {

	public static Date getTime() {
		return new Date();
	}
}
