package pl.gov.fenvoro.xml.schematy.ppzp;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the pl.gov.fenvoro.xml.schematy.ppzp package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Each QName must match the namespace and name in its XmlElementDecl. A mismatch makes the
     * wrapped element carry a different name from the one declared.
     */
    private final static QName _IdZaufanegoProfilu_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/ppzp/", "IdZaufanegoProfilu");
    private final static QName _IdKontaUzytkownikaEpuap_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/ppzp/", "IdKontaUzytkownikaEpuap");
    private final static QName _IdKontaOrganizacjiEpuap_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/ppzp/", "IdKontaOrganizacjiEpuap");
    /**
     * PodpisZPTyp has no XmlRootElement, so marshalling a bare instance fails. Wrap it with
     * createPodpisZP to obtain the PodpisZP root element.
     */
    private final static QName _PodpisZP_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/ppzp/", "PodpisZP");

    /**
     * Create a new ObjectFactory that can be used to 
     * create new instances of schema derived classes 
     * for package: pl.gov.fenvoro.xml.schematy.ppzp
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DaneZPOsobyFizycznejTyp }
     * 
     */
    public DaneZPOsobyFizycznejTyp createDaneZPOsobyFizycznejTyp() {
        return new DaneZPOsobyFizycznejTyp();
    }

    /**
     * Create an instance of {@link PodpisZPTyp }
     * 
     */
    public PodpisZPTyp createPodpisZPTyp() {
        // These factory methods for the complex types let JAXB discover every class in this
        // package when the context is built from the package name.
        return new PodpisZPTyp();
    }

    /**
     * Create an instance of {@link DaneZPOrganizacjiTyp }
     * 
     */
    public DaneZPOrganizacjiTyp createDaneZPOrganizacjiTyp() {
        return new DaneZPOrganizacjiTyp();
    }

    /**
     * Create an instance of {@link DaneZPTyp }
     * 
     */
    public DaneZPTyp createDaneZPTyp() {
        return new DaneZPTyp();
    }

    /**
     * Create an instance of {@link DanePodpisuTyp }
     * 
     */
    public DanePodpisuTyp createDanePodpisuTyp() {
        return new DanePodpisuTyp();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", name = "IdZaufanegoProfilu")
    public JAXBElement<BigInteger> createIdZaufanegoProfilu(BigInteger value) {
        // A null scope makes this a global element declaration. The value is wrapped as given and
        // is not checked against positiveInteger.
        return new JAXBElement<BigInteger>(_IdZaufanegoProfilu_QNAME, BigInteger.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", name = "IdKontaUzytkownikaEpuap")
    public JAXBElement<String> createIdKontaUzytkownikaEpuap(String value) {
        return new JAXBElement<String>(_IdKontaUzytkownikaEpuap_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", name = "IdKontaOrganizacjiEpuap")
    public JAXBElement<String> createIdKontaOrganizacjiEpuap(String value) {
        return new JAXBElement<String>(_IdKontaOrganizacjiEpuap_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PodpisZPTyp }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", name = "PodpisZP")
    public JAXBElement<PodpisZPTyp> createPodpisZP(PodpisZPTyp value) {
        // Pass this wrapper, not the PodpisZPTyp itself, to a Marshaller. Unmarshalling a PodpisZP
        // document also returns this wrapper, and its getValue gives the PodpisZPTyp.
        return new JAXBElement<PodpisZPTyp>(_PodpisZP_QNAME, PodpisZPTyp.class, null, value);
    }

}
