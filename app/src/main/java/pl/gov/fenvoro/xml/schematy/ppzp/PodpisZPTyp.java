package pl.gov.fenvoro.xml.schematy.ppzp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Podpis z Profilem Zaufanym. Zawiera dane w elemencie DaneZP oraz informację
 * o polityce autoryzacji w DanePodpisu.
 * 
 * <p>Java class for PodpisZPTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PodpisZPTyp", propOrder = {
    "daneZP",
    "danePodpisu"
})
public class PodpisZPTyp {

    // Both parts are required and are written in the order DaneZP, then DanePodpisu, as propOrder
    // sets. The setters accept null; a missing part is not rejected here and surfaces only if the
    // XML is validated against the schema.
    @XmlElement(name = "DaneZP", required = true)
    protected DaneZPTyp daneZP;
    @XmlElement(name = "DanePodpisu", required = true)
    protected DanePodpisuTyp danePodpisu;

    /**
     * Gets the value of the daneZP property.
     * 
     * @return
     *     possible object is
     *     {@link DaneZPTyp }
     *     
     */
    public DaneZPTyp getDaneZP() {
        return daneZP;
    }

    /**
     * Sets the value of the daneZP property.
     * 
     * @param value
     *     allowed object is
     *     {@link DaneZPTyp }
     *     
     */
    public void setDaneZP(DaneZPTyp value) {
        this.daneZP = value;
    }

    /**
     * Gets the value of the danePodpisu property.
     * 
     * @return
     *     possible object is
     *     {@link DanePodpisuTyp }
     *     
     */
    public DanePodpisuTyp getDanePodpisu() {
        return danePodpisu;
    }

    /**
     * Sets the value of the danePodpisu property.
     * 
     * @param value
     *     allowed object is
     *     {@link DanePodpisuTyp }
     *     
     */
    public void setDanePodpisu(DanePodpisuTyp value) {
        this.danePodpisu = value;
    }

}
