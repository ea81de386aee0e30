/*
 * Fixes the ordering of Version.compareTo that update checks rely on. Parts are compared
 * numerically from the left, and surrounding spaces are ignored. After three numbers comes either
 * a number or a label ALPHA, BETA or RC in any letter case, with an optional number. A labelled
 * pre-release ranks below every numbered release of the same first three parts. Malformed strings
 * throw IllegalArgumentException from the constructor.
 */
package pl.pelritec.pcja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Porównanie wersji, na którym opiera się sprawdzanie aktualizacji i aktualizacja konfiguracji.
 */
public class VersionTest {

	@Test
	public void numericPartsCompareInOrder() {
		// Numeric, not textual: 4 < 10, although "4" sorts after "10" as text.
		assertTrue(new Version("3.4.0.0").compareTo(new Version("3.10.0.0")) < 0);
		assertTrue(new Version("3.4.1.0").compareTo(new Version("3.4.0.9")) > 0);
		// The last part compares the same way: 2 < 10.
		assertTrue(new Version("3.4.0.2").compareTo(new Version("3.4.0.10")) < 0);
		// The leading and trailing spaces are trimmed before parsing.
		assertEquals(0, new Version(" 3.4.0.0 ").compareTo(new Version("3.4.0.0")));
		// 3.4.1.0 i 3.4.0.71 mają ten sam hashCode
		assertTrue(new Version("3.4.1.0").compareTo(new Version("3.4.0.71")) > 0);
	}

	@Test
	public void releaseTypesOrderAlphaBetaCandidateRelease() {
		assertTrue(new Version("3.5.0.ALPHA").compareTo(new Version("3.5.0.beta")) < 0);
		// With equal numbers after the label, the labels decide: BETA is below RC.
		assertTrue(new Version("3.5.0.BETA.2").compareTo(new Version("3.5.0.RC.2")) < 0);
		assertTrue(new Version("3.5.0.RC.1").compareTo(new Version("3.5.0.1")) < 0);
		// The third-level-up part decides first: 5 > 4, so even an ALPHA of 3.5 is newer than
		// 3.4.0.0.
		assertTrue(new Version("3.5.0.ALPHA").compareTo(new Version("3.4.0.0")) > 0);
		// wersja wstępna jest starsza od wydania, jakikolwiek ma numer
		assertTrue(new Version("3.5.0.BETA.2").compareTo(new Version("3.5.0.1")) < 0);
		// The same rule checked from the other side: any numbered release beats an RC of the same
		// first three parts.
		assertTrue(new Version("3.5.0.1").compareTo(new Version("3.5.0.RC.7")) > 0);
	}

	@Test
	public void malformedVersionsAreRejected() {
		// Each of these is rejected: too few parts, too many, a non-numeric middle part, an
		// unknown label, and a dash inside the last part.
		for (String bad : new String[] { "3.4.0", "3.4.0.0.0.0", "3.4.x.0", "3.4.0.GAMMA", "3.4.0.1-2" }) {
			try {
				new Version(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
