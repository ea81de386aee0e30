package pl.gov.fenvoro.xml.schematy.ppzp;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Element DanePodpisu zawiera identyfikator konta ePUAP oraz identyfikator polityki autoryzacji.
 * 
 * <p>Java class for DanePodpisuTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DanePodpisuTyp", propOrder = {
    "idKontaUzytkownikaEpuap",
    "idPolitykiAutoryzacji"
})
public class DanePodpisuTyp {

    // JAXB reads and writes these fields directly, so each name in propOrder must match a field
    // name. Renaming a field without updating propOrder breaks the JAXB context. The account id is
    // written before the policy id.
    @XmlElement(name = "IdKontaUzytkownikaEpuap", required = true)
    protected String idKontaUzytkownikaEpuap;
    // Without a positiveInteger schema type this maps to an unbounded xs:integer, so zero and
    // negative values are accepted here.
    @XmlElement(name = "IdPolitykiAutoryzacji", required = true)
    protected BigInteger idPolitykiAutoryzacji;

    /**
     * Gets the value of the idKontaUzytkownikaEpuap property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdKontaUzytkownikaEpuap() {
        return idKontaUzytkownikaEpuap;
    }

    /**
     * Sets the value of the idKontaUzytkownikaEpuap property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdKontaUzytkownikaEpuap(String value) {
        this.idKontaUzytkownikaEpuap = value;
    }

    /**
     * Gets the value of the idPolitykiAutoryzacji property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getIdPolitykiAutoryzacji() {
        return idPolitykiAutoryzacji;
    }

    /**
     * Sets the value of the idPolitykiAutoryzacji property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setIdPolitykiAutoryzacji(BigInteger value) {
        this.idPolitykiAutoryzacji = value;
    }

}
