package pl.pelritec.procertum.asic;

/**
 * Fabryka dostarczająca implementacji interfejsu {@link UniASiC}
 */
public class UniASiCFactory {

	/**
	 * Zwraca instancję interfejsu {@link UniASiC}
	 * @return instancja interfejsu {@link UniASiC}
	 */
	public static UniASiC getInstance() {
		return new UniASiCImpl();
	}

}
