/* Stand-in for IAIK's iaik.apps.util.passphrase.Util (not served by any registry): fixString makes a string safe to
   show or use as a name: control characters become spaces and surrounding whitespace is trimmed. */
package iaik.apps.util.passphrase;

public final class Util {
    private Util() {
    }

    public static String fixString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(Character.isISOControl(c) ? ' ' : c);
        }
        return sb.toString().trim();
    }
}
