package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/* GeneralSubtree specyfkuje obszar (domenę).  Zawiera obiekt
 * base GeneralName, reprezentujący a zarazem identyfikujący
 * obszar. Obiekt minimum powinien być ustawiony na 0, z wyjątkiem
 * najwyższego poziomu drzewa - powinien reprezentować zakres dolny
 * obszaru certyfikatów, znajdujących się bezpośrednio pod poziomem
 * drugim. Pole maximum opcjonalne - jeśli nie ustawione, to maksymalnym
 * obszarem jest poziom wiodący z base do podpoziomu.
 *   
 * GeneralSubtree ::= SEQUENCE {
 *       base GeneralName,
 *       minimum [0] BaseDistance DEFAULT 0,
 *       maximum [1] BaseDistance OPTIONAL
 * }
 *   
 * BaseDistance ::= INTEGER(0...MAX)
 */
public class GeneralSubtree extends ParentStructure {
    private GeneralName base;
    private BigInteger minimum;
    /**
     * null means the optional maximum is absent.
     */
    private BigInteger maximum = null;

    /**
     * Konstruktor przyjmujący strukturę GeneralName przekazaną jako atrybut.
     * Minimum jest ustawiane na domyślne 0. 
     * Maximum pozostawiane jako null.
     * @param base 
     */
    public GeneralSubtree(GeneralName base) {
        this.base = base;
        // Matches the DEFAULT 0 of the minimum field.
        this.minimum = new BigInteger("0");
    }
    
    /**
     * Konstruktor przyjmującyc strukturę GeneralName przekazaną 
     * jako atrybut. Minimum natomiast jest definiowane w drugim 
     * atrybucie. 
     * Maximum pozostawiane jako null.
     * @param base
     * @param minimum
     */
    public GeneralSubtree(GeneralName base, BigInteger minimum) {
        this.base = base;
        this.minimum = minimum;
    }
    
    /**
     * Konstruktor.
     * @param base
     * @param minimum
     * @param maximum
     */
    public GeneralSubtree(GeneralName base, BigInteger minimum, BigInteger maximum) {
        this.base = base;
        this.minimum = minimum;
        this.maximum = maximum;
    }
    
    /**
     * Konstruktor tworzący strukturę ze zdekodowanego obiektu.
     * @param asnobj Obiekt, któru zostanie przekształcony do
     * postaci klasy.
     * @throws CodingException Występuje podczas błędu dekodowania.
     */
    public GeneralSubtree(ASN1Object asnobj) throws CodingException
    {
        decode(asnobj);
    }

    /**
     * Zwraca obiekt struktury, który jest rdzeniem poziomu drzewa.
     * @return 
     */
    public GeneralName getBase() {
        return base;
    }

    /**
     * Pobiera dolny zakres wysokości ścieżki 
     * w certyfikatach w stosunku do base.
     * @return 
     */
    public BigInteger getMinimum() {
        return minimum;
    }

    /**
     * Pobiera górny zakres wysokości ścieżki 
     * w certyfikatach w stosunku do base
     * @return
     */
    public BigInteger getMaximum() {
        return maximum;
    }
    
    /**
     * Ustawia szerokość poziomu między górnym 
     * a dolnym zakresem.
     * @param maximum 
     */
    public void setMaximum(BigInteger maximum) 
    {
        this.maximum = maximum;
    }

    /**
     * Metoda dekodująca obiekt do postaci klasy.
     * @param asnobj Obiekt ASN1Object do przekształcenia.
     * @throws CodingException Występuje podczas błędu dekodowania obiektu.
     */
    public void decode(ASN1Object asnobj) throws CodingException {
        // Expects the base name at component 0, followed by the optional [0] minimum and [1]
        // maximum. A component that is not context-specific makes the cast throw.
        int n = asnobj.countComponents();
        this.base = new GeneralName((ASN1Object)asnobj.getComponentAt(0));
        // An absent minimum takes the DEFAULT 0.
        this.minimum = new BigInteger("0");
        
        // An absent maximum stays as it was.
        for(int i = 1; i < n; i++) 
        {
            CON_SPEC cs = (CON_SPEC) asnobj.getComponentAt(i);
            if(cs.getAsnType().getTag()==0) {
                this.minimum = (BigInteger)((INTEGER)cs.getValue()).getValue();
            }
            else if(cs.getAsnType().getTag()==1) 
            {
                this.maximum = (BigInteger)((INTEGER)cs.getValue()).getValue();
            }
        }
    }

    /**
     * Metoda przekształca strukturę klasy do postaci obiektu ASN1Object.
     * @return Obiekt ASN1Object reprezentujący wystąpienie klasy.
     * @throws CodingException Podczas błędu kodowania.
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE gs = new SEQUENCE();
        gs.addComponent(base.toASN1Object());
        // minimum is always written, even when it equals the default 0.
        gs.addComponent(new CON_SPEC(0, new INTEGER(minimum), false));
        // A null maximum is omitted, matching the OPTIONAL field.
        if(maximum!=null) 
        {
            gs.addComponent(new CON_SPEC(1, new INTEGER(maximum), false));
        }
        
        return gs;
    }
    
    public String toString() {
        StringBuffer msg = new StringBuffer();
        msg.append("\nbase: ");
        msg.append(base.toString());
        msg.append("\tminimum: ");
        msg.append(minimum.toString());
        msg.append("\tmaximum: ");
        if(maximum != null) {
            msg.append(maximum.toString());
        }
        else msg.append("null");
        return msg.toString();
    }
}
