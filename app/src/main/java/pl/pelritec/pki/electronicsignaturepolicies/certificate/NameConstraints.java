package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/* NameConstraints - struktura używana do indentyfikacji
 * indetyfikowanej domeny lub obszaru certyfikacji, a
 * także minimalne i maksymalne zakresy poziomu drzewa.
 *   
 * NameConstraints ::= SEQUENCE {
 *       permittedSubtrees [0] GeneralSubtrees OPTIONAL,
 *       excludedSubtrees [1] GeneralSubtrees OPTIONAL
 * }
 */
public class NameConstraints extends ParentStructure {
    
    /**
     * Dozwolone poziomy w certyfikatach.
     */
    private GeneralSubtrees permittedSubtrees = null;
    
    /**
     * Poziomy wykluczone, które nie mogą być wykorzystywane
     * w certyfikatach.
     */
    private GeneralSubtrees excludedSubtrees = null;

    /**
     * Konstruktor domyślny.
     */
    public NameConstraints() 
    {
    }
    
    /**
     * Konstruktor. Przyjmuje jako atrybut strukturę ASN1Object 
     * do rekonstrukcji obiektu klasy.
     * @param asnobj Obiekt do przekształcenia.
     * @throws CodingException Występuje podczas błędu dekodowania.
     */
    public NameConstraints(ASN1Object asnobj) throws CodingException 
    {
        decode(asnobj);
    }

    /**
     * Pobiera strukturę obiektu wyrażającego dopuszczalne poziomy
     * domen certyfikacji. 
     * @return Dopuszczalne poziomy certyfikacji.
     */
    public GeneralSubtrees getPermittedSubtrees() 
    {
        // null means the permitted field is absent.
        return permittedSubtrees;
    }

    /**
     * Pobiera strukturę obiektu wyrażającego niedopuszczalne poziomy
     * domen certyfikacji.
     * @return Niedopuszczalne poziomy certyfikacji.
     */
    public GeneralSubtrees getExcludedSubtrees() 
    {
        return excludedSubtrees;
    }

    /**
     * Ustawia strukturę obiektu dozwolonych poziomów.
     * @param permittedSubtrees Dozwolone poziomy.
     */
    public void setPermittedSubtrees(GeneralSubtrees permittedSubtrees) 
    {
        this.permittedSubtrees = permittedSubtrees;
    }

    /**
     * Ustawia strukturę obiektu niedozwolonych poziomów.
     * @param excludedSubtrees Niedozwolone poziomy.
     */
    public void setExcludedSubtrees(GeneralSubtrees excludedSubtrees) 
    {
        this.excludedSubtrees = excludedSubtrees;
    }

    /**
     * Metoda dekodująca obiekt do postaci klasy.
     * @param asnobj Obiekt ASN1Object do przekształcenia.
     * @throws CodingException Występuje podczas błędu dekodowania obiektu.
     */
    public void decode(ASN1Object asnobj) throws CodingException 
    {
        // Component 0 may hold either field, depending on its tag: [0] is permitted, and [1] is
        // excluded when permitted is absent. Component 1 is read only when exactly two components
        // are present, and only as excluded with tag 1. Other tags, components that are not
        // context-specific and anything beyond two components are ignored.
        int n = asnobj.countComponents();
        // An empty SEQUENCE leaves both fields as they were, which is null after construction.
        if(n>0) {
            if(asnobj.getComponentAt(0) instanceof CON_SPEC) {
                CON_SPEC cons = (CON_SPEC)asnobj.getComponentAt(0);
                if(cons.getAsnType().getTag()==0) {
                    // cons.getValue() is the inner SEQUENCE because encoding uses explicit
                    // tagging.
                    this.permittedSubtrees = new GeneralSubtrees((ASN1Object)cons.getValue());
                }
                else if(cons.getAsnType().getTag()==1) {
                    this.excludedSubtrees = new GeneralSubtrees((ASN1Object)cons.getValue());
                }
            }
            if(n==2) {
                if(asnobj.getComponentAt(1) instanceof CON_SPEC) {
                    CON_SPEC cons = (CON_SPEC)asnobj.getComponentAt(1);
                    if(cons.getAsnType().getTag()==1) {
                        this.excludedSubtrees = new GeneralSubtrees((ASN1Object)cons.getValue());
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
        // Permitted is written before excluded so decode finds tag 0 at component 0. With both
        // fields null the result is an empty SEQUENCE.
        SEQUENCE nc = new SEQUENCE();
        
        if(permittedSubtrees!=null) {
            // Passes on the CodingException from GeneralSubtrees when that set holds no subtree.
            nc.addComponent(new CON_SPEC(0, permittedSubtrees.toASN1Object(), false));
        }
        if(this.excludedSubtrees!=null) {
            nc.addComponent(new CON_SPEC(1, excludedSubtrees.toASN1Object(), false));
        }
        return nc;
    }

    public String toString() {
        StringBuffer msg = new StringBuffer();
        msg.append("\npermitted subtrees: ");
        if(permittedSubtrees!=null) {
            msg.append("\n" + permittedSubtrees.toString());
        }
        else {
            msg.append("null");
        }
        msg.append("\nexcluded subtrees: ");
        if(excludedSubtrees!=null) {
            msg.append("\n" + excludedSubtrees.toString());
        }
        else {
            msg.append("null");
        }
        
        return msg.toString();
    }
}
