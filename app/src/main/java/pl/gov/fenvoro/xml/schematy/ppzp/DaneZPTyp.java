package pl.gov.fenvoro.xml.schematy.ppzp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Element DaneZP przechowuje informacje o organizacji lub o osobie fizycznej:
 * - DaneZPOrganizacji
 * - DaneZPOsobyFizycznej
 * <p>Java class for DaneZPTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DaneZPTyp", propOrder = {
    "daneZPOrganizacji",
    "daneZPOsobyFizycznej"
})
public class DaneZPTyp {

    // Neither element is required, so either field may be null. The class does not limit how many
    // are set. Whichever is non-null is written, with organization data first.
    @XmlElement(name = "DaneZPOrganizacji")
    protected DaneZPOrganizacjiTyp daneZPOrganizacji;
    // A document that carries only person data unmarshals with daneZPOrganizacji left null, and
    // the reverse also holds, so callers must check both getters.
    @XmlElement(name = "DaneZPOsobyFizycznej")
    protected DaneZPOsobyFizycznejTyp daneZPOsobyFizycznej;

    /**
     * Gets the value of the daneZPOrganizacji property.
     * 
     * @return
     *     possible object is
     *     {@link DaneZPOrganizacjiTyp }
     *     
     */
    public DaneZPOrganizacjiTyp getDaneZPOrganizacji() {
        return daneZPOrganizacji;
    }

    /**
     * Sets the value of the daneZPOrganizacji property.
     * 
     * @param value
     *     allowed object is
     *     {@link DaneZPOrganizacjiTyp }
     *     
     */
    public void setDaneZPOrganizacji(DaneZPOrganizacjiTyp value) {
        this.daneZPOrganizacji = value;
    }

    /**
     * Gets the value of the daneZPOsobyFizycznej property.
     * 
     * @return
     *     possible object is
     *     {@link DaneZPOsobyFizycznejTyp }
     *     
     */
    public DaneZPOsobyFizycznejTyp getDaneZPOsobyFizycznej() {
        return daneZPOsobyFizycznej;
    }

    /**
     * Sets the value of the daneZPOsobyFizycznej property.
     * 
     * @param value
     *     allowed object is
     *     {@link DaneZPOsobyFizycznejTyp }
     *     
     */
    public void setDaneZPOsobyFizycznej(DaneZPOsobyFizycznejTyp value) {
        this.daneZPOsobyFizycznej = value;
    }

}
