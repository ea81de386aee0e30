/* Stand-in for IAIK's iaik.xml.crypto.xades.Identifier (not served by any registry): xades:Identifier of an ObjectIdentifier. */
package iaik.xml.crypto.xades;

public interface Identifier extends javax.xml.crypto.XMLStructure {

    String getURI();

    Qualifier getQualifier();

    /** The Qualifier attribute values of XAdES 1.3.2. */
    final class Qualifier {

        public static final Qualifier OID_AS_URI = new Qualifier("OIDAsURI");
        public static final Qualifier OID_AS_URN = new Qualifier("OIDAsURN");

        private final String value;

        private Qualifier(String value) {
            this.value = value;
        }

        public static Qualifier fromString(String value) {
            return OID_AS_URI.value.equals(value) ? OID_AS_URI : OID_AS_URN.value.equals(value) ? OID_AS_URN : null;
        }

        public String toString() {
            return value;
        }
    }
}
