package pl.gov.fenvoro.xml.schematy.ppzp;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Element DaneZPOrganizacji przechowuje informacje o organizacji. Zawiera poniższe elementy:
 * - NazwaInstytucji - nazwa instytucji
 * - NIP
 * - REGON
 * - IdZaufanegoProfilu, identyfikator Profilu Zaufanego
 * - IdKontaOrganizacjiEpuap, zawiera identyfikator organizacji w ePUAP
 * 
 * <p>Java class for DaneZPOrganizacjiTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DaneZPOrganizacjiTyp", propOrder = {
    "nazwaInstytucji",
    "nip",
    "regon",
    "idZaufanegoProfilu",
    "idKontaOrganizacjiEpuap"
})
public class DaneZPOrganizacjiTyp {

    // NazwaInstytucji, NIP and REGON belong to the institution namespace, not to the ppzp default
    // set in package-info. Dropping the namespace attribute would move them into ppzp, and the XML
    // would no longer match.
    @XmlElement(name = "NazwaInstytucji", namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/", required = true)
    protected String nazwaInstytucji;
    // The accessors are getNIP and setNIP, while the field is nip. With field access this mismatch
    // does not change the XML name. NIP is kept as text, so its digits are stored exactly as
    // written.
    @XmlElement(name = "NIP", namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/", required = true)
    protected String nip;
    @XmlElement(name = "REGON", namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/", required = true)
    protected String regon;
    // positiveInteger lets the schema accept only values from 1 upward. BigInteger also allows 0
    // and negatives, and the setter does not check, so a bad value surfaces only when the XML is
    // validated against the schema.
    @XmlElement(name = "IdZaufanegoProfilu", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger idZaufanegoProfilu;
    // As with the other required fields, the setter does not reject null. The required flag only
    // marks the element as mandatory in the schema.
    @XmlElement(name = "IdKontaOrganizacjiEpuap", required = true)
    protected String idKontaOrganizacjiEpuap;

    /**
     * Gets the value of the nazwaInstytucji property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNazwaInstytucji() {
        return nazwaInstytucji;
    }

    /**
     * Sets the value of the nazwaInstytucji property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNazwaInstytucji(String value) {
        this.nazwaInstytucji = value;
    }

    /**
     * Gets the value of the nip property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNIP() {
        return nip;
    }

    /**
     * Sets the value of the nip property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNIP(String value) {
        this.nip = value;
    }

    /**
     * Gets the value of the regon property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getREGON() {
        return regon;
    }

    /**
     * Sets the value of the regon property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setREGON(String value) {
        this.regon = value;
    }

    /**
     * Gets the value of the idZaufanegoProfilu property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getIdZaufanegoProfilu() {
        return idZaufanegoProfilu;
    }

    /**
     * Sets the value of the idZaufanegoProfilu property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setIdZaufanegoProfilu(BigInteger value) {
        this.idZaufanegoProfilu = value;
    }

    /**
     * Gets the value of the idKontaOrganizacjiEpuap property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdKontaOrganizacjiEpuap() {
        return idKontaOrganizacjiEpuap;
    }

    /**
     * Sets the value of the idKontaOrganizacjiEpuap property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdKontaOrganizacjiEpuap(String value) {
        this.idKontaOrganizacjiEpuap = value;
    }

}
