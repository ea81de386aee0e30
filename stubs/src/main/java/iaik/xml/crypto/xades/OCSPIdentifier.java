/* Stand-in for IAIK's iaik.xml.crypto.xades.OCSPIdentifier (not served by any registry): xades:OCSPIdentifier. */
package iaik.xml.crypto.xades;

import java.util.Date;

public interface OCSPIdentifier extends javax.xml.crypto.XMLStructure {

    String getURI();

    ResponderID getResponderId();

    Date getProducedAt();

    /** xades:ResponderID: the responder's name or the hash of its key. */
    final class ResponderID {

        private final String name;
        private final byte[] key;

        public ResponderID(String name, byte[] key) {
            this.name = name;
            this.key = key == null ? null : key.clone();
        }

        public String byName() {
            return name;
        }

        public byte[] byKey() {
            return key == null ? null : key.clone();
        }

        public String toString() {
            return name != null ? name : key == null ? "" : java.util.Base64.getEncoder().encodeToString(key);
        }
    }
}
