package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * An algorithm identifier with an optional minimum key length and optional extensions. Either
 * optional part may be absent on its own.
 */
public class AlgAndLength extends ParentStructure
{
    private ObjectID algID;
    private BigInteger minKeyLength = null;
    private SignPolExtensions signPolExtensions = null;



    /**
     * Creates an instance of AlgAndLength.
     */
    public AlgAndLength(ObjectID a_algId)
    {
        algID = a_algId;
    }



    /**
     * Creates an instance of AlgAndLength.
     *
     * Decodes the given data into an instance of this class.
     * This constructor is equivalent to creating a AlgAndLength and
     * calling decode on it.
     *
     * @param alg an ASN1 object containing the data.
     *
     * @throws CodingException when the coding process was not successful.
     */
    public AlgAndLength(ASN1Object alg) throws CodingException
    {
        decode (alg);
    }



    /**
        * Gets the object id encapsulating information about
        * specific string encoding algorithm.
        *
        * @return the object id encapsulating information about
        *         specific string encoding algorithm
        */
    public ObjectID getAlgID()
    {
        return algID;
    }



    /**
        * Gets the minimal length of the key for the specified algorithm.
        *
        * @return the minimal length of the key for the specified algorithm
        */
    public BigInteger getMinKeyLength()
    {
        return minKeyLength;
    }



    /**
        * Gets the optional SignPolExtensions.
        * <p>If there's no SignPolExtensions, the method will return 'null'
        *
        * @return the optional SignPolExtensions
        */
    public SignPolExtensions getSignPolExtensions()
    {
        return signPolExtensions;
    }



    /**
        * Set a minimum key length.
        *
        * @param a_minKeyLength a minimum key length
        */
    public void setMinKeyLength(BigInteger a_minKeyLength)
    {
        minKeyLength = a_minKeyLength;
    }



    /**
        * Set the SignPolExtensions.
        *
        * @param a_signPolExtensions SignPolExtensions to set
        */
    public void setSignPolExtensions(SignPolExtensions a_signPolExtensions)
    {
        signPolExtensions = a_signPolExtensions;
    }



    /**
        * Add a new member to the SequenceOf SignPolExtn.
        *
        * @param a_signPolExtnId id of an extension to add
        * @param a_signPolExtnValue value of an extension to add
        */
    public void addSignPolExtensions(ObjectID a_signPolExtnId, byte[] a_signPolExtnValue)
    {
        // The extensions container is created on first use, so repeated calls append to one
        // SignPolExtensions.
        if(signPolExtensions == null)
            signPolExtensions = new SignPolExtensions();
        signPolExtensions.addSignPolExtn(a_signPolExtnId, a_signPolExtnValue);
    }



    /**
       * Decodes the AlgAndLength from the given ASN1Object.
       * <p>The data must be encoded according to RFC 3125.
       *
       * @param contents an ASN1Object containing DER encoded AlgAndLength data.
       *
       * @throws CodingException `contents' does not contain a valid AlgAndLength.
       */
    public void decode(ASN1Object contents) throws CodingException
    {
        int sequenceCount = contents.countComponents();

        algID = (ObjectID) contents.getComponentAt(0);
        // The second element is told apart by type: an INTEGER is the key length, anything else is
        // taken as extensions.
        if(sequenceCount > 1)               //mamy optional
        {
            ASN1Object aobj = contents.getComponentAt(1);
            if(aobj instanceof INTEGER)         //bedzie int
            {
                // The value is stored as is, with no range check on the key length.
                minKeyLength = (BigInteger) ((INTEGER)aobj).getValue();
            }
            else                                //bedzie rozszerzenie
            {
                signPolExtensions = new SignPolExtensions(aobj);
            }
        }
        // With three or more elements, element 2 is always the extensions. It replaces any
        // extensions taken from element 1 above.
        if(sequenceCount > 2)               //tez inna wartosc
        {
            signPolExtensions = new SignPolExtensions(contents.getComponentAt(2));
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
        * @return an ASN1Object representing the structure.
        *
        * @see #toByteArray()
        */
    public ASN1Object toASN1Object()
    {
        SEQUENCE retValue = new SEQUENCE();

        retValue.addComponent(algID);
        // Elements are written as identifier, key length, extensions, skipping nulls. decode
        // recognises them again by type, so either optional part can be missing.
        if(minKeyLength != null)
        {
            retValue.addComponent(new INTEGER(minKeyLength));
        }
        if(signPolExtensions != null)
        {
            retValue.addComponent(signPolExtensions.toASN1Object());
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

        sb.append("\nalgID: "); sb.append(algID.toString());
        sb.append("\tminKeyLength: ");
        if(minKeyLength != null)
            sb.append(minKeyLength.toString());
        else
            sb.append("null");
        sb.append("\tother: ");
        if(signPolExtensions != null)
            sb.append(signPolExtensions.toString());
        else
            sb.append("null");

        return sb.toString();
    }

}
