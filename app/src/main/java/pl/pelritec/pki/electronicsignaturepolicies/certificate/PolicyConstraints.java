package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/* 
 * Struktura PolicyConstraints zawiera parametry opisujące reguły 
 * hierarchii certyfikacji.  Dwa pola występują w niej: requireExplicityPolicy 
 * określający poziom ścieżki certyfikacji, wymagającej obecności polityki 
 * certyfikatów, oraz inhibitPolicyMapping określające poziom w ścieżce 
 * certyfikacji aby dopuścić mapping polityk dla pochodnych certyfikatów. 
 * Jeśli pole requireExplicityPolicy zawiera wartość n, to wydawanie certyfikatów
 * z polem requireExplicityPolicy bez parametru policyIdentifier jest zabronione
 * zaczynając od n-tego certyfikatu w ścieżce. Dla pola inhibitPolicyMapping wartość n
 * oznacza że mapowanie polityk certyfikatów jest dopuszczalne do n certyfikatów
 * w ścieżce itemowej.
 *     
 * PolicyConstraints ::= SEQUENCE {
 *       requireExplicityPolicy [0] SkipCerts OPTIONAL,
 *       inhibitPolicyMapping [1] SkipCerts OPTIONAL
 * }
 *   
 * SkipCerts ::= INTEGER (0..MAX)
 */
public class PolicyConstraints extends ParentStructure {

    /**
     * Poziom ścieżki certyfikacji, wymagającej obecności polityki certyfikatów.
     */
    private BigInteger requireExplicityPolicy = null;
    
    /**
     * Poziom w ścieżce certyfikacji aby dopuścić mapping polityk dla pochodnych certyfikatów.
     */
    private BigInteger inhibitPolicyMapping = null;
    
    /**
     * Konstruktor domyślny.
     */
    public PolicyConstraints() 
    {
    }
    
    /**
     * Konstruktor.
     * @param asnobj
     * @throws CodingException Występuje podczas dekodowania.
     */
    public PolicyConstraints(ASN1Object asnobj) throws CodingException 
    {
        decode(asnobj);
    }

    /**
     * Pobiera parametr informujący o obecności polityki certyfikatów w hierarchii certyfikacji.
     * @return
     */
    public BigInteger getRequireExplicityPolicy() 
    {
        return requireExplicityPolicy;
    }

    /**
     * Pobiera parametr informujący o dopuszczeniu lub zabronieniu polityki certyfikatów.
     * @return
     */
    public BigInteger getInhibitPolicyMapping() 
    {
        return inhibitPolicyMapping;
    }

    /**
     * Ustawia parametr informujący o obecności polityki certyfikatów w hierarchii certyfikacji.
     * @param n
     */
    public void setRequireExplicityPolicy(BigInteger n) 
    {
        // null clears the field, so it is left out of the encoding.
        this.requireExplicityPolicy = n;
    }

    /**
     * Ustawia parametr informujący o dopuszczeniu lub zabronieniu polityki certyfikatów.
     * @param n
     */
    public void setInhibitPolicyMapping(BigInteger n) 
    {
        this.inhibitPolicyMapping = n;
    }

    /**
     * Metoda dekodująca obiekt do postaci klasy.
     * @param asnobj Obiekt ASN1Object do przekształcenia.
     * @throws CodingException Występuje podczas błędu dekodowania obiektu.
     */
    public void decode(ASN1Object asnobj) throws CodingException 
    {
        // Component 0 holds requireExplicityPolicy with tag 0, or inhibitPolicyMapping with tag 1
        // when the first is absent. Component 1 is read only when exactly two components are
        // present, and only for tag 1. Other tags, components that are not context-specific and
        // components beyond two are ignored.
        int n = asnobj.countComponents();
        // An empty SEQUENCE leaves both values unchanged, which is null after construction.
        if(n>0) {
            if (asnobj.getComponentAt(0) instanceof CON_SPEC) {
                CON_SPEC cons = (CON_SPEC)asnobj.getComponentAt(0);
                if(cons.getAsnType().getTag()==0) {
                    // Each value is wrapped in an explicit tag, so getValue() returns the INTEGER
                    // itself.
                    this.requireExplicityPolicy = (BigInteger)((INTEGER)cons.getValue()).getValue();
                }
                else if(cons.getAsnType().getTag()==1) {
                    this.inhibitPolicyMapping = (BigInteger)((INTEGER)cons.getValue()).getValue();
                }
            }
            if(n==2) {
                if (asnobj.getComponentAt(1) instanceof CON_SPEC) {
                    CON_SPEC cons = (CON_SPEC)asnobj.getComponentAt(1);
                    if(cons.getAsnType().getTag()==1) {
                        this.inhibitPolicyMapping = (BigInteger)((INTEGER)cons.getValue()).getValue();
                    }
                }
            }
        }
    }

    /**
     * Metoda przekształca strukturę klasy do postaci obiektu ASN1Object.
     * @return Obiekt ASN1Object reprezentujący wystąpienie klasy.
     * @throws CodingException Podczas błędu kodowania.
     */
    public ASN1Object toASN1Object() throws CodingException 
    {
        // requireExplicityPolicy goes first so decode sees tag 0 at component 0. A null value is
        // omitted, and with both values null the result is an empty SEQUENCE.
        SEQUENCE pc = new SEQUENCE();
        
        if(this.requireExplicityPolicy!=null) {
            // The false flag selects explicit tagging, which decode relies on.
            pc.addComponent(new CON_SPEC(0, new INTEGER(requireExplicityPolicy), false));
        }
        if(inhibitPolicyMapping!=null) {
            pc.addComponent(new CON_SPEC(1, new INTEGER(inhibitPolicyMapping), false));
        }
        return pc;
    }
    
    public String toString() {
        StringBuffer msg = new StringBuffer();
        msg.append("\nrequireExplicityPolicy: ");
        // Absent values print as null.
        if(requireExplicityPolicy!=null) {
            msg.append(requireExplicityPolicy.toString());
        }
        else {
            msg.append("null");
        }
        msg.append("\tinhibitPolicyMapping: ");
        if(inhibitPolicyMapping!=null) {
            msg.append(inhibitPolicyMapping.toString());
        }
        else {
            msg.append("null");
        }
        return msg.toString();
    }
}
