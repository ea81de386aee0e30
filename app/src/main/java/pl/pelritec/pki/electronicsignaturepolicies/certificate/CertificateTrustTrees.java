package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * CertificateTrustTrees. Pole id-cp-trustTrees zawiera zbiór
 * zaufanych drzew certyfikacji w postaci sformalizowanej opisu 
 * typu CertificateTrustPoint. 
 */
public class CertificateTrustTrees extends ParentStructure {
    
    /** Wektor zbioru drzew certyfikacji.   */
    private Vector trustPoints = new Vector();
    
    /**
     * Konstruktor. 
     */
    public CertificateTrustTrees() 
    {
    }
    
    /**
     * Konstruktor tworzący strukturę ze zdekodowanego obiektu.
     * @param asnobj Obiekt ANS1Object podlegający dekodowaniu. 
     * @throws CodingException Jeśli wystąpi błąd dekodowania.
     */
    public CertificateTrustTrees(ASN1Object asnobj) throws CodingException
    {
        decode(asnobj);
    }

    /**
     * Metoda dodająca obiekt reprezentujący drzewo certyfikacji do wektora
     * zbioru drzew.  
     * @param trustPoint Obiekt CertificateTrustPoint do dodania.
     */
    public void addCertificateTrustPoint(CertificateTrustPoint trustPoint)
    {
        // Trust points keep insertion order, which is the order they are encoded in.
        trustPoints.add(trustPoint);
    }

    /**
     * Metoda zwraca zbiór drzew certyfikacji.
     * @return Wektor zawierający obiekty CertificateTrustPoint.
     */
    public Vector getCertificateTrustPoints()
    {
        // Returns the internal vector, so changes made by the caller show up in later encoding.
        return this.trustPoints;
    }
    
    /**
     * Metoda dekodująca obiekt ASN1Object do struktury klasy.
     * @param asnobj Obiekt ASN1Object, który zostanie przekształcony 
     * do postaci struktury klasy. 
     * @throws CodingException Jeśli wystąpi jakikolwiek błąd dekodowania obiektu. 
     */
    public void decode(ASN1Object asnobj) throws CodingException
    {
        // Each component is decoded as a full CertificateTrustPoint. A failure in any one ends the
        // loop with a CodingException, and the points decoded before it stay appended. An empty
        // SEQUENCE yields no trust points.
        int n = asnobj.countComponents();
        for(int i=0; i<n; i++)
        {
            trustPoints.add(new CertificateTrustPoint(asnobj.getComponentAt(i)));
        }
    }

    /**
     * Zwraca obiekt ASN1Object, przekształconego z obiektu klasy.
     * @return ASN1Object, przekształcony z obiektu klasy. 
     * @throws CodingException Jeśli wystąpi błąd kodowania.
     */
    public ASN1Object toASN1Object() throws CodingException
    {
        // An empty collection encodes as an empty SEQUENCE. Unlike GeneralSubtrees, no minimum
        // count is enforced.
        SEQUENCE ctt = new SEQUENCE();
        Iterator it = trustPoints.iterator();
        while(it.hasNext())
        {
            ctt.addComponent( ((CertificateTrustPoint)it.next()).toASN1Object() );
        }
        
        return ctt;
    }

    public String toString() {
        StringBuffer msg = new StringBuffer();
        msg.append("\nCertificateTrustTrees: ");
        Iterator it = trustPoints.iterator();
        while(it.hasNext()) {
            CertificateTrustPoint ctp = (CertificateTrustPoint)it.next();
            msg.append("\n" + ctp.toString());
        }
        return msg.toString();
    }
    
}
