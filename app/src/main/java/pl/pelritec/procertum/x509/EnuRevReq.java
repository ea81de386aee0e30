package pl.pelritec.procertum.x509;

/**
 * Wymagany sposób sprawdzania unieważnienia certyfikatu (EnuRevReq z RFC 3125).
 */
public enum EnuRevReq {
	clrCheck,
	ocspCheck,
	bothCheck,
	eitherCheck,
	noCheck,
	other;

	/**
	 * @param value wartość ENUMERATED z polityki podpisu
	 * @return odpowiadający jej sposób sprawdzania albo null, gdy polityka go nie określa (-1)
	 */
	public static EnuRevReq fromInt(int value) {
		EnuRevReq[] values = values();
		if (value == -1) {
			return null;
		}
		if (value < 0 || value >= values.length) {
			throw new IllegalArgumentException("Nieznana wartość EnuRevReq: " + value);
		}
		return values[value];
	}
}
