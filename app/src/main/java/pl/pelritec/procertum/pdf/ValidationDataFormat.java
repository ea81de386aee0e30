/*
 * Lists three signature formats, each pairing a public level with a flags value readable only
 * inside this package.
 */
package pl.pelritec.procertum.pdf;

public enum ValidationDataFormat {

	PADES(1, 1),
	PADES_T(2 , 3),
	PADES_LTV(5, 48);
	
	private int level = 0;
	private int flags = 0;
	
	ValidationDataFormat(int level, int flags) {
		this.level = level;
		this.flags = flags;
	}

	public int getLevel() {
		return level;
	}

	int getFlags() {
		return flags;
	}
}
