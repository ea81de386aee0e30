/* Stand-in for IAIK's iaik.xml.crypto.xades.SignerRole (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface SignerRole extends javax.xml.crypto.XMLStructure {

    java.util.List getClaimedRoles();

    java.util.List getCertifiedRoles();
}
