/* Stand-in for IAIK's iaik.xml.crypto.xades.SignedDataObjectProperties (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface SignedDataObjectProperties extends javax.xml.crypto.XMLStructure {

    java.util.List getDataObjectFormats();

    java.util.List getCommitmentTypeIndications();

    java.util.List getAllDataObjectsTimeStamps();

    java.util.List getIndividualDataObjectsTimeStamps();
}
