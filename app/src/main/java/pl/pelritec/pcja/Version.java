/*
 * Parses dotted version strings of four or five parts into major, minor, patch, release type and
 * revision, and orders them for update checks. The constructor trims the text and calls parse
 * once, so each instance keeps its parsed fields and original text. compareTo, equals and hashCode
 * all use the same five fields. readImplementationVersion and forClass build a version from a
 * package's manifest data, falling back to defaultVersion.
 */
package pl.pelritec.pcja;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version implements Serializable, Comparable<Version> {

	/**
	 * Position sets the order ALPHA < BETA < RC < RELEASE used by compareTo. The key is matched
	 * case-insensitively against the fourth part, but RELEASE's empty key can never match the
	 * letters-only pattern, so RELEASE only results from a numeric fourth part.
	 */
	private enum ReleaseType {

		ALPHA(0, "ALPHA"), BETA(1, "BETA"), RELEASE_CANDIDATE(2, "RC"), RELEASE(3, "");

		int position;
		String key;

		ReleaseType(int position, String key) {
			this.position = position;
			this.key = key;
		}

		public String getKey() {
			return this.key;
		}

		public int getPosition() {
			return this.position;
		}

	};

	private static final Logger LOG = LoggerFactory.getLogger(Version.class);
	private static final long serialVersionUID = 1210627991187664761L;
	/**
	 * Trimmed input text, returned by toString; equals ignores it, so "3.5.0.rc" and "3.5.0.RC"
	 * are equal yet print differently.
	 */
	private String versionText;
	private int major;
	private int minor;
	private int patch;
	private int revision;
	private ReleaseType releaseType;

	public Version(String versionString) {
		if (versionString != null) {
			versionText = versionString.trim();
			parse(versionText);
		} else {
			throw new IllegalArgumentException("versionString nie mo\u017ce by\u0107 null");
		}
	}

	protected void parse(String versionString) {
		try {
			// String.split drops trailing empty strings, so "1.2.3.4." counts as four parts.
			String subStrings[] = versionString.split("\\.");
			if (subStrings.length == 4 || subStrings.length == 5) {
				major = Integer.parseInt(subStrings[0]);
				minor = Integer.parseInt(subStrings[1]);
				patch = Integer.parseInt(subStrings[2]);

				if (Pattern.matches("^[0-9]+$", subStrings[3])) {
					revision = Integer.parseInt(subStrings[3]);
					releaseType = ReleaseType.RELEASE;
				} else if (Pattern.matches("^\\p{Alpha}+$", subStrings[3])) {
					for (ReleaseType value : ReleaseType.values()) {
						String key = value.getKey();
						if (subStrings[3].equalsIgnoreCase(key)) {
							releaseType = value;
							break;
						}
					}
					if (releaseType != null) {
						if (subStrings.length == 5) {
							revision = Integer.parseInt(subStrings[4]);
						} else {
							revision = 0;
						}
					} else {
						throw new Exception("Nieprawid\u0142owy typ wersji rozwojowej");
					}
				} else {
					throw new Exception("Nieprawid\u0142owy numer rewizji lub typ wersji rozwojowej");
				}
			} else {
				throw new Exception("Nieprawid\u0142owa liczba element\u00f3w numeru wersji");
			}
		} catch (Throwable ex) {
			throw new IllegalArgumentException("Nieprawid\u0142owy format versionString", ex);
		}
	}

	@Override
	public int compareTo(Version version) {
		if (this.equals(version)) {
			return 0;
		}

		if (major > version.getMajor()) {
			return 1;
		} else if (major < version.getMajor()) {
			return -1;
		}

		if (minor > version.getMinor()) {
			return 1;
		} else if (minor < version.getMinor()) {
			return -1;
		}

		if (patch > version.getPatch()) {
			return 1;
		} else if (patch < version.getPatch()) {
			return -1;
		}

		if (releaseType.getPosition() > version.getReleaseType().getPosition()) {
			return 1;
		} else if (releaseType.getPosition() < version.getReleaseType().getPosition()) {
			return -1;
		}

		if (revision > version.getRevision()) {
			return 1;
		} else if (revision < version.getRevision()) {
			return -1;
		}

		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Version) {
			Version ver = (Version) obj;
			if (major == ver.major && minor == ver.minor && patch == ver.patch
					&& revision == ver.revision && releaseType == ver.releaseType) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Hashes exactly the fields that equals compares, using the release type's position, so equal
	 * versions hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 71 * hash + this.major;
		hash = 71 * hash + this.minor;
		hash = 71 * hash + this.patch;
		hash = 71 * hash + this.revision;
		hash = 71 * hash + (this.releaseType != null ? this.releaseType.getPosition() : 0);
		return hash;
	}

	protected int getMajor() {
		return major;
	}

	protected int getMinor() {
		return minor;
	}

	protected int getPatch() {
		return patch;
	}

	protected int getRevision() {
		return revision;
	}

	protected ReleaseType getReleaseType() {
		return releaseType;
	}

	@Override
	public String toString() {
		return versionText;
	}

	public static void main(String... args) {
		System.out.println(new Version("2.0.0.124").compareTo(new Version("2.0.0.beta")));
	}

	/**
	 * Fallback used by readImplementationVersion; forClass passes it to the constructor, so it
	 * must stay in the four-or-five-part format.
	 */
	public static String defaultVersion = "3.5.0.ALPHA";

	/**
	 * Odczytuje numer wersji implementacji z pakietu podanej klasy.
	 * W razie jego braku zwraca wersję domyślną.
	 */
	public static String readImplementationVersion(Class clazz) {
		String version = defaultVersion;

		Package pkg = clazz.getPackage();
		if (pkg != null) {
			// Returns the manifest's implementation version for this package, or null when the
			// manifest lacks it.
			String versionFromJar = pkg.getImplementationVersion();
			if (StringUtils.isNotBlank(versionFromJar)) {
				LOG.debug("Pobrano numer wersji implementacji: " + versionFromJar);
				version = versionFromJar;
			} else {
				LOG.warn("Brak informacji o numerze wersji implementacji. Numer wersji zostanie ustawiony na warto\u015b\u0107 domy\u015bln\u0105");
			}
		} else {
			LOG.warn("Nie mo\u017cna odczyta\u0107 informacji z pakietu. Numer wersji zostanie ustawiony na warto\u015b\u0107 domy\u015bln\u0105");
		}
		return version;
	}

	/**
	 * Throws IllegalArgumentException when the manifest value does not match the format that parse
	 * accepts.
	 */
	public static Version forClass(Class clazz) {
		return new Version(readImplementationVersion(clazz));
	}

	/**
	 * Same result as readImplementationVersion(Version.class).
	 */
	@Deprecated
	public static String getApplicationVersion() {
		return readImplementationVersion(Version.class);
	}
}
