package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * AcceptablePolicySet ::= SEQUENCE OF CertPolicyId
 */
public class AcceptablePolicySet extends ParentStructure {

    /** Wektor obiektów ObjectID, reprezentujący zbiór
     *  identyfikatorów oidów, które uprawnione są 
     *  do wystawiania certyfikatów w danej ciezce. */
    private Vector certPolicyIds = new Vector();

    /** 
     * Domyślny konstruktor, 
     */
    public AcceptablePolicySet() 
    {
    }

    /**
     * Dodaje obiekt ObjectID reprezentujący identyfikator
     * polityki certyfikowania CertPolicyId do wektora. 
     * @param certPolicyId Polityka certyfikowania 
     */
    public void addCertPolicyID(ObjectID certPolicyId) {
        // Duplicates are not filtered out, so the same identifier added twice is encoded twice.
        this.certPolicyIds.add(certPolicyId);
    }

    /** 
     * Konstruktor przyjmujący obiekt ASN1Object - i przeprowadzający 
     * dekodowanie do struktury klasy.
     * @param asn1Object Obiekt ASN1Object, który zostanie przekształcony do obiektu klasy.
     * @throws CodingException Występuje podczas błędu dekodowania.  
     * 
     */
    public AcceptablePolicySet(ASN1Object asn1Object) throws CodingException {
        this.decode(asn1Object);
    }

    /**
     * Metoda zwraca wektor reprezentujący zbiór identyfikatorów polityk.
     * @return Wektor zbioru identyfikatorów polityk (obiekty ObjectID). 
     */
    public Vector getCertPolicyIds() {
        // Returns the internal vector itself, so entries the caller adds or removes change what
        // toASN1Object encodes.
        return certPolicyIds;
    }

    /**
     * Metoda dekodująca obiekt ASN1Object do struktury klasy.
     * @param asn1obj Obiekt ASN1Object, który zostanie przekształcony 
     * do postaci struktury klasy. 
     * @throws CodingException Jeśli wystąpi jakikolwiek błąd dekodowania obiektu. 
     */
    public void decode(ASN1Object asn1obj) throws CodingException {
        // Appends to any identifiers already held rather than replacing them. Every component must
        // be an ObjectID or the cast throws ClassCastException. An empty SEQUENCE leaves the set
        // empty.
        int ids = asn1obj.countComponents();
        for(int i=0; i<ids; i++) {
            certPolicyIds.add((ObjectID)asn1obj.getComponentAt(i));
        }
    }

    /**
     * Zwraca obiekt ASN1Object, przekształconego z obiektu klasy.
     * @return ASN1Object, przekształcony z obiektu klasy. 
     */
    public ASN1Object toASN1Object() {
        // Identifiers are written in insertion order, and an empty set yields an empty SEQUENCE.
        SEQUENCE aps = new SEQUENCE();
        Iterator it = certPolicyIds.iterator();
        while(it.hasNext()) {
            aps.addComponent((ObjectID)it.next());
        }
        return aps;
    }
    
    public String toString() {
        StringBuffer msg = new StringBuffer();
        msg.append("\nAcceptablePolicySet: ");
        Iterator it = certPolicyIds.iterator();
        while(it.hasNext()) {
            msg.append("\tcertPolicyId: ");
            msg.append( ((ObjectID)it.next()).toString() );
        }
        return msg.toString();
    }
}
