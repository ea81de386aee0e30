/*
 * Holds one trust point, made of an X.509 certificate plus an optional path length, acceptable
 * policy set, name constraints and policy constraints, and converts it to and from an ASN.1
 * SEQUENCE. decode takes component 0 as the certificate and sends each later context-specific
 * component, by its tag 0 to 3, to the matching field or to the nested class's decoding
 * constructor. toASN1Object writes the certificate first and then each non-null optional field
 * under the same tag numbers, in ascending order. The certificate constructor combined with the
 * setters builds an instance for encoding, while the ASN1Object constructor builds one from parsed
 * data.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.cert.CertificateException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/* Struktura CertificateTrustPoint opisuje cechy i parametry
 * używane dla jednej ścieżki w drzewie certyfikacji.
 *   
 * CertificateTrustPoint ::= SEQUENCE {
 *       trustpoint  Certificate (oryginalny certyfikat X.509),
 *       pathLenConstraint [0] INTEGER OPTIONAL,
 *       acceptablePolicySet [1] AcceptablePolicySet OPTIONAL,
 *       nameConstraints [2] NameConstraints OPTIONAL,
 *       policyConstraints [3] PolicyConstraints OPTIONAL
 * }
 */
public class CertificateTrustPoint extends ParentStructure {

    /**
     * toASN1Object and toString use this without a null check, so it must be set before either is
     * called.
     */
    private X509Certificate trustPoint;
    /**
     * null means the optional field is absent: toASN1Object leaves it out and toString prints
     * "null" for it.
     */
    private BigInteger pathLenConstraint = null;
    private AcceptablePolicySet acceptablePolicySet = null;
    private NameConstraints nameConstraints = null;
    private PolicyConstraints policyConstraints = null;
    
    /**
     * Konstruktor.
     * @param cert Certyfikat, zgodny ze standardem X.509 v.3
     */
    public CertificateTrustPoint(X509Certificate cert) 
    {
        this.trustPoint = cert;
    }
    
    /**
     * Konstruktor.
     * @param asnobj Obiekt ASN1Object, który zostanie przekształcony do obiektu klasy. 
     * @throws CodingException Jeśli występuje podczas dekodowania obiektu.
     */
    public CertificateTrustPoint(ASN1Object asnobj) throws CodingException
    {
        // decode assigns only the fields it finds, so any optional part missing from the input
        // keeps its null default.
        decode(asnobj);
    }
    
    public X509Certificate getTrustPoint() 
    {
        return trustPoint;
    }

    public BigInteger getPathLenConstraint() 
    {
        return pathLenConstraint;
    }

    public AcceptablePolicySet getAcceptablePolicySet() 
    {
        return acceptablePolicySet;
    }

    public NameConstraints getNameConstraints() 
    {
        return nameConstraints;
    }

    public PolicyConstraints getPolicyConstraints() 
    {
        return policyConstraints;
    }

    public void setPathLenConstraint(BigInteger pathLenConstraint) 
    {
        this.pathLenConstraint = pathLenConstraint;
    }

    public void setAcceptablePolicySet(AcceptablePolicySet acceptablePolicySet) 
    {
        this.acceptablePolicySet = acceptablePolicySet;
    }

    public void setNameConstraints(NameConstraints nameConstraints) 
    {
        this.nameConstraints = nameConstraints;
    }

    public void setPolicyConstraints(PolicyConstraints policyConstraints) 
    {
        this.policyConstraints = policyConstraints;
    }

    /**
     * Metoda dekodująca obiekt do postaci klasy.
     * @param asnobj Obiekt ASN1Object do przekształcenia.
     * @throws CodingException Występuje podczas błędu dekodowania obiektu.
     */
    public void decode(ASN1Object asnobj) throws CodingException
    {
        // n counts the certificate plus the tagged parts, so for n == 1 only the certificate is
        // read.
        int n = asnobj.countComponents();

        try{
        // The certificate component is DER-encoded back to bytes and parsed again, and a
        // CertificateException from the parse is rethrown as a CodingException with the same
        // message.
        this.trustPoint = new X509Certificate(DerCoder.encode(asnobj.getComponentAt(0)));
        }catch(CertificateException e) {
            e.printStackTrace();
            throw new CodingException(e.getMessage());
        }
        
        if(n>1)
        {
            for(int i=1; i<n; i++)
            {
                // Components that are not context-specific are skipped, and so are tags above 3.
                // If a tag repeats, the later value overwrites the earlier one.
                if(asnobj.getComponentAt(i) instanceof CON_SPEC)
                {
                    CON_SPEC cons = (CON_SPEC)asnobj.getComponentAt(i);
                    
                    if(cons.getAsnType().getTag() == 0)
                    {
                        // The tagged value is cast to INTEGER and its value to BigInteger, so a
                        // value of any other type throws ClassCastException rather than
                        // CodingException.
                        pathLenConstraint = (BigInteger)((INTEGER)cons.getValue()).getValue();
                    }
                    else if(cons.getAsnType().getTag() == 1) 
                    {
                        // Tags 1 to 3 pass the inner object to a nested decoding constructor,
                        // whose CodingException propagates out of this method.
                        acceptablePolicySet = new AcceptablePolicySet((ASN1Object)cons.getValue());
                    }
                    else if(cons.getAsnType().getTag() == 2) 
                    {
                        nameConstraints = new NameConstraints((ASN1Object)cons.getValue());
                    }
                    else if(cons.getAsnType().getTag() == 3)
                    {
                        policyConstraints = new PolicyConstraints((ASN1Object)cons.getValue());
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
        SEQUENCE ctp = new SEQUENCE();

        // The certificate always goes first, which is where decode expects it at component 0.
        ctp.addComponent(trustPoint.toASN1Object());
        
        if(pathLenConstraint != null)
        {
            // The optional fields use the same tag numbers that decode checks, so output from this
            // method decodes back into the same fields.
            ctp.addComponent(new CON_SPEC(0, new INTEGER(pathLenConstraint), false));
        }
        
        if(acceptablePolicySet != null)
        {
            ctp.addComponent(new CON_SPEC(1, acceptablePolicySet.toASN1Object(), false));
        }

        if(nameConstraints != null)
        {
            ctp.addComponent(new CON_SPEC(2, nameConstraints.toASN1Object(), false));
        }
        
        if(policyConstraints != null)
        {
            ctp.addComponent(new CON_SPEC(3, policyConstraints.toASN1Object(), false));
        }
        
        // With only policyConstraints set, for example, the result has two components: the
        // certificate and [3].
        return ctp;
    }
    
    /**
     * Each optional field gets its own labelled line, and an absent field prints the text "null"
     * so its line still appears.
     */
    public String toString() {
        StringBuffer msg = new StringBuffer();
        msg.append("\ntrustpoint: ");
        msg.append("\n" + trustPoint.toString());
        msg.append("\npathLenConstraint: ");
        if(pathLenConstraint!=null) {
            msg.append(pathLenConstraint.toString());
        }
        else {
            msg.append("null");
        }
        msg.append("\nacceptablePolicySet: ");
        if(acceptablePolicySet!=null) {
            msg.append(acceptablePolicySet.toString());
        }
        else {
            msg.append("null");
        }
        msg.append("\nnameConstraints: ");
        if(nameConstraints!=null) {
            msg.append(nameConstraints.toString());
        }
        else {
            msg.append("null");
        }
        msg.append("\npolicyConstraints: ");
        if(policyConstraints!=null) {
            msg.append(policyConstraints.toString());
        }
        else {
            msg.append("null");
        }
        return msg.toString();
    }
}
