package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * GeneralSubtrees
 */
public class GeneralSubtrees extends ParentStructure {
    
    /**
     * Wektor listy obiektów GeneralSubtree.
     */
    private Vector generalSubtrees = new Vector();
    
    /**
     * Konstruktor.
     */
    public GeneralSubtrees() 
    {
    }
    
    /**
     * Konstruktor przyjmujący strukturę ANS1Object do zdekodowania.
     * @param asnobj Obiekt ASN1Object do przekształcenia.
     * @throws CodingException Występuje podczas błędu dekodowania.
     */
    public GeneralSubtrees(ASN1Object asnobj) throws CodingException
    {
        decode(asnobj);
    }

    /**
     * Metoda służąca do dodawania do wektora obiektu GeneralSubtree.
     * @param generalSubtree Obiekt GeneralSubtree, który ma zostać dodany.
     */
    public void addGeneralSubtree(GeneralSubtree generalSubtree)
    {
        // Subtrees are encoded in insertion order.
        generalSubtrees.add(generalSubtree);
    }

    /**
     * Pobiera wektor obiektów GeneralSubtree
     * @return Wektor obiektów GeneralSubtree
     */
    public Vector getGeneralSubtrees()
    {
        // Returns the internal vector. Removing every entry through it makes toASN1Object throw.
        return this.generalSubtrees;
    }
    
    /**
     * Metoda dekodująca obiekt do postaci klasy.
     * @param asnobj Obiekt ASN1Object do przekształcenia.
     * @throws CodingException Występuje podczas błędu dekodowania obiektu.
     */
    public void decode(ASN1Object asnobj) throws CodingException 
    {
        int n = asnobj.countComponents();
        // An empty SEQUENCE is rejected, so a decoded collection always holds at least one
        // GeneralSubtree.
        if(n==0) { throw new CodingException("No GeneralSubtree object in SEQUENCE."); }
        for(int i=0; i<n; i++) {
            // A failing element ends decoding with a CodingException, and the elements before it
            // stay appended.
            generalSubtrees.add(new GeneralSubtree(asnobj.getComponentAt(i)));
        }
    }

    /**
     * Metoda przekształca strukturę klasy do postaci obiektu ASN1Object.
     * @return Obiekt ASN1Object reprezentujący wystąpienie klasy.
     * @throws CodingException Podczas błędu kodowania.
     */
    public ASN1Object toASN1Object() throws CodingException 
    {
        // The same non-empty rule applies on encoding. An empty collection, as left by the default
        // constructor, cannot be encoded until a subtree is added.
        if(generalSubtrees.size()==0) 
        { 
            throw new CodingException("No GeneralSubtree object in collection."); 
        }

        SEQUENCE gs = new SEQUENCE();
        Iterator it = generalSubtrees.iterator();
        while(it.hasNext()) {
            gs.addComponent(((GeneralSubtree)it.next()).toASN1Object());
        }
        
        return gs;
    }

    public String toString() {
        StringBuffer msg = new StringBuffer();
        msg.append("\nGeneralSubtrees: ");
        Iterator it = generalSubtrees.iterator();
        while(it.hasNext()) {
            GeneralSubtree gs = (GeneralSubtree)it.next();
            msg.append(gs.toString());
        }
        return msg.toString();
    }
}
