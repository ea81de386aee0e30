package pl.pelritec.procertum.util;

/**
 * Operacje na napisach używane przez bibliotekę (uzupełnienie commons-lang).
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

	/**
	 * Wstawia spację co <code>columnSize</code> znaków, np. "AABBCC" -> "AA BB CC".
	 */
	public static String addSpaces(String str, int columnSize) {
		if (str == null || columnSize <= 0) {
			return str;
		}
		StringBuilder sb = new StringBuilder(str.length() + str.length() / columnSize);
		for (int i = 0; i < str.length(); i += columnSize) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(str, i, Math.min(i + columnSize, str.length()));
		}
		return sb.toString();
	}

	/**
	 * Podmienia w komunikacie miejsca "{index}" elementami tablicy parametrów.
	 */
	public static String replaceParams(String message, String[] params) {
		if (message == null || params == null) {
			return message;
		}
		for (int i = 0; i < params.length; i++) {
			message = replace(message, "{" + i + "}", params[i]);
		}
		return message;
	}

	/**
	 * Przycina (trim) każdy element tablicy; elementy null pozostają null.
	 */
	public static String[] deepTrim(String[] strings) {
		if (strings == null) {
			return null;
		}
		String[] result = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			result[i] = trim(strings[i]);
		}
		return result;
	}
}
