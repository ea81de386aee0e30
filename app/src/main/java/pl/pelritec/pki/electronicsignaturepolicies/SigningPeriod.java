package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Time window of a policy: a required start time and an optional end time.
 */
public class SigningPeriod extends ParentStructure
{
    private GeneralizedTime notBefore;
    private GeneralizedTime notAfter = null;


    /**
     * Creates an instance of SigningPeriod.
     */
    public SigningPeriod(GeneralizedTime a_notBefore)
    {
        // notAfter stays null here, so encoding gives a one-element sequence until setNotAfter is
        // called.
        notBefore = a_notBefore;
    }



    /**
     * Creates an instance of SigningPeriod.
     *
     * Decodes the given data into an instance of this class.
     * This constructor is equivalent to creating a SigningPeriod and
     * calling decode on it.
     *
     * @param a_signingPeriod an ASN1Object containing signing period time data.
     *
     * @throws CodingException when the coding process was not successful.
     */
    public SigningPeriod(ASN1Object a_signingPeriod) throws CodingException
    {
        decode(a_signingPeriod);
    }



    /**
        * Gets the start date of a signing period.
        *
        * @return the start date of signing period
        */
    public GeneralizedTime getNotBefore()
    {
        return notBefore;
    }



    /**
        * Gets the end date of a signing period.
        * <p>If there's no end date object, the method will return 'null'
        *
        * @return the end date of signing period
        */
    public GeneralizedTime getNotAfter()
    {
        return notAfter;
    }



    /**
        * Set the end date od a signing period.
        *
        * @param a_notAfter the end date of the signing period
        */
    public void setNotAfter(GeneralizedTime a_notAfter)
    {
        notAfter = a_notAfter;
    }



     /**
       * Decodes the signing period from the given ASN1Object.
       * <p>The data must be encoded according to RFC 3125.
       *
       * @param contents an ASN1Object containing DER encoded signing period data.
       *
       * @throws CodingException `contents' does not contain a valid signing period.
       */
    public void decode(ASN1Object contents) throws CodingException
    {
        int sequenceCount = contents.countComponents();
        // Element 0 must be a GeneralizedTime; any other type throws ClassCastException.
        notBefore = (GeneralizedTime)contents.getComponentAt(0);
        // The end time is read only when there are exactly two elements.
        if(sequenceCount == 2)               //jest notAfter
        {
            notAfter = (GeneralizedTime) contents.getComponentAt(1);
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
        * @see #toByteArray
        */
    public ASN1Object toASN1Object() throws CodingException
    {
        // Start time first, end time second, matching the positions decode reads.
        SEQUENCE retValue = new SEQUENCE();
        retValue.addComponent(notBefore);
        if(notAfter != null)
        {
            retValue.addComponent(notAfter);
        }
        return retValue;
    }




    /**
       * Returns a String representation of this object.
       * Useful for debugging.
       *
       * @return a String representation of this object.
       */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\nnotBefore: "); sb.append(notBefore.toString());
        // The end time follows on the same line after a tab.
        sb.append("\tnotAfter: ");
        if(notAfter != null)
            sb.append(notAfter.toString());
        else
            sb.append("null");

        return sb.toString();
    }


}
