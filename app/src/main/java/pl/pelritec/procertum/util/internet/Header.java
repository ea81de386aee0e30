package pl.pelritec.procertum.util.internet;

/**
 * Nagłówek MIME: nazwa i wartość, w postaci tekstowej "Nazwa: wartość".
 */
public class Header {

	private final String name;

	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
