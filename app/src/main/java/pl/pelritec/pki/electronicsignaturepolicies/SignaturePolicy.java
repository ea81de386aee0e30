package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Outer signature policy: the hash algorithm, the policy information, and an optional hash value
 * carried as an OCTET STRING.
 */
public class SignaturePolicy extends ParentStructure
{
    private AlgorithmID signPolicyHashAlg;
    private SignPolicyInfo signPolicyInfo;
    private byte[] signPolicyHash = null;


    /**
     * Creates an instance of SignaturePolicy.
     */
    public SignaturePolicy(AlgorithmID a_signPolicyHashAlg, SignPolicyInfo a_signPolicyInfo)
    {
        // The hash is not taken here and stays null unless set. Until then toASN1Object writes two
        // elements.
        signPolicyHashAlg = a_signPolicyHashAlg;
        signPolicyInfo = a_signPolicyInfo;
    }



    /**
     * Creates an instance of SignaturePolicy.
     *
     * Decodes the given data into an instance of this class.
     * This constructor is equivalent to creating a SignaturePolicy and
     * calling decode on it.
     *
     * @param opaque an ASN1 object containing the data.
     *
     * @throws CodingException when the coding of policy data was not successful
     */
    public SignaturePolicy(ASN1Object opaque) throws CodingException
    {
        decode(opaque);
    }



     /**
     * Gets the signature policy hash algorithm.
     *
     * @return the signature policy hash algorithm
     */
    public AlgorithmID getSignPolicyHashAlg()
    {
        return signPolicyHashAlg;
    }



    /**
     * Gets the signature policy information.
     *
     * @return the signature policy information
     */
    public SignPolicyInfo getSignPolicyInfo()
    {
        return signPolicyInfo;
    }



     /**
        * Get the optional signature policy hash.
        * <p>If there's no signPolicyHash object, the method will return 'null'
        *
        * @return optional signature policy hash
        */
    public byte[] getSignPolicyHash()
    {
        return signPolicyHash;
    }


    /**
        * Set the optional signature policy hash.
        *
        * @param asignPolicyHash optional signature policy hash
        */
    public void setSignPolicyHash(byte[] asignPolicyHash)
    {
        // The array is stored as given, and getSignPolicyHash returns that same reference.
        signPolicyHash = asignPolicyHash;
    }



    /**
       * Decodes the signaturepolicy from the given ASN1Object.
       * <p>The data must be encoded according to RFC 3125.
       *
       * @param contents an ASN1Object containing DER encoded signaturepolicy data.
       *
       * @throws CodingException `contents' does not contain a valid signaturepolicy.
       */
    public void decode(ASN1Object contents) throws CodingException
    {
        // Element 0 is the algorithm and element 1 the policy information. The hash is read only
        // when there are exactly three elements.
        int sequenceCount = contents.countComponents();
        signPolicyHashAlg = new AlgorithmID (contents.getComponentAt(0));
        signPolicyInfo = new SignPolicyInfo (contents.getComponentAt(1));
        if(sequenceCount == 3)               //mamy optional
        {
            //dla OctetString
            try {
                // getWholeValue returns the whole octet content as one array. The IOException it
                // may throw is reported as a CodingException carrying only its message.
                signPolicyHash = ((OCTET_STRING)contents.getComponentAt(2)).getWholeValue();
            } catch(IOException ex) {
                ex.printStackTrace();
                throw new CodingException(ex.getMessage());
            }
        }
    }



    /**
        * Changes the structure in ANS1 to make it suitable
        * for encoding with toByteArray.
        * <em>Please note</em> that this does <em>not</em> return a byte
        * array, but an ASN1Object; the name of this function is merely
        * meant to indicate that the return value is part of an ASN.1
        * structure.
        *
        * @return an ASN1Object representing the Content.
        *
        * @throws CodingException when the encoding fails
        *
        * @see #toByteArray()
        */
    public ASN1Object toASN1Object() throws CodingException
    {
        SEQUENCE retValue = new SEQUENCE();
        retValue.addComponent(signPolicyHashAlg.toASN1Object());
        retValue.addComponent(signPolicyInfo.toASN1Object());
        // Only null leaves the hash out; an empty array is still written as an OCTET STRING.
        if(signPolicyHash != null)
        {
            retValue.addComponent(new OCTET_STRING(signPolicyHash));
        }
        return retValue;
    }




    /**
        * Returns a String representation of this Content object.
        * Useful for debugging.
        *
        * @return a String representation of this object.
        */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

       sb.append("\nsignPolicyHashAlg: "); sb.append(signPolicyHashAlg.toString());
       sb.append("\nsignPolicyInfo: "); sb.append(signPolicyInfo.toString());
       // Only the hash length is printed, not its bytes.
       sb.append("\nsignPolicyHash length: ");
       if(signPolicyHash != null)
          sb.append(signPolicyHash.length);
       else
           sb.append("null");

       return sb.toString();
    }

}
