package pl.gov.fenvoro.xml.schematy.ppzp;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import pl.gov.fenvoro.xml.schematy.osoba._2009._03._06.NazwiskoTyp;

/**
 * Element DaneZPOsobyFizycznej przechowuje informacje o osobie fizycznej.
 * Zawiera poniższe elementy:
 * - Nazwisko, nazwisko osoby
 * - Imie, imię osoby
 * - PESEL, numer PESEL osoby
 * - IdZaufanegoProfilu, identyfikator Profilu Zaufanego
 * - IdKontaUzytkownikaEpuap, zawiera identyfikator uzytkownika w ePUAP
 * 
 * <p>Java class for DaneZPOsobyFizycznejTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DaneZPOsobyFizycznejTyp", propOrder = {
    "nazwisko",
    "imie",
    "pesel",
    "idZaufanegoProfilu",
    "idKontaUzytkownikaEpuap"
})
public class DaneZPOsobyFizycznejTyp {

    // Nazwisko, Imie and PESEL belong to the person namespace rather than ppzp. The namespace
    // attributes must stay, or the element names change in the XML. Nazwisko is a structured
    // NazwiskoTyp, not plain text.
    @XmlElement(name = "Nazwisko", namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", required = true)
    protected NazwiskoTyp nazwisko;
    @XmlElement(name = "Imie", namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", required = true)
    protected String imie;
    // PESEL is held as a String, so leading zeros are kept as written. Nothing here checks its
    // length or digits.
    @XmlElement(name = "PESEL", namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", required = true)
    protected String pesel;
    // positiveInteger allows only 1 and up, but BigInteger takes 0 or negatives without complaint.
    // Such values fail only when the XML is validated against the schema.
    @XmlElement(name = "IdZaufanegoProfilu", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger idZaufanegoProfilu;
    // propOrder fixes the XML order: Nazwisko, Imie, PESEL, IdZaufanegoProfilu, then this account
    // id. Reordering the list changes the output and breaks the schema order.
    @XmlElement(name = "IdKontaUzytkownikaEpuap", required = true)
    protected String idKontaUzytkownikaEpuap;

    /**
     * Gets the value of the nazwisko property.
     * 
     * @return
     *     possible object is
     *     {@link NazwiskoTyp }
     *     
     */
    public NazwiskoTyp getNazwisko() {
        return nazwisko;
    }

    /**
     * Sets the value of the nazwisko property.
     * 
     * @param value
     *     allowed object is
     *     {@link NazwiskoTyp }
     *     
     */
    public void setNazwisko(NazwiskoTyp value) {
        this.nazwisko = value;
    }

    /**
     * Gets the value of the imie property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImie() {
        return imie;
    }

    /**
     * Sets the value of the imie property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImie(String value) {
        this.imie = value;
    }

    /**
     * Gets the value of the pesel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPESEL() {
        return pesel;
    }

    /**
     * Sets the value of the pesel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPESEL(String value) {
        this.pesel = value;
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

}
