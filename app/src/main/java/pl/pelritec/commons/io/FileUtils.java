/*
 * Formats a byte count as text with two decimals in the largest 1024-based unit it reaches (GB, MB
 * or KB), or as whole bytes below 1024.
 */
package pl.pelritec.commons.io;

public class FileUtils {

	public static final long ONE_KB = 1024;

	public static final long ONE_MB = ONE_KB * ONE_KB;

	public static final long ONE_GB = ONE_KB * ONE_MB;


	@SuppressWarnings("boxing")
	public static String byteCountToDisplaySize(long size) {
		// Integer division picks the unit: 1536 / 1024 = 1, so 1536 gives "1.50 KB". Any negative
		// size divides to zero or less at every step and falls through to the byte form.
		if (size / ONE_GB > 0) {
			return String.format("%.2f GB", (float) size / ONE_GB);
		}
		if (size / ONE_MB > 0) {
			return String.format("%.2f MB", (float) size / ONE_MB);
		}
		if (size / ONE_KB > 0) {
			return String.format("%.2f KB", (float) size / ONE_KB);
		}
		return String.format("%d B", size);
	}

}
