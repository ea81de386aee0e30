package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * A list of AlgAndLength entries, kept in a Vector in the order they were decoded or added.
 */
public class AlgorithmConstraints extends ParentStructure
{
    private Vector algorithmConstraints;


    /**
     * Creates an instance of AlgorithmConstraints.
     */
    public AlgorithmConstraints()
    {
        algorithmConstraints = new Vector();
    }



    /**
     * Creates an instance of AlgorithmConstraints.
     *
     * Decodes the given data into an instance of this class.
     * This constructor is equivalent to creating an AlgorithmConstraints and
     * calling decode on it.
     *
     * @param a_algorithmConstraints an ASN1 object containing algorithm constraints data.
     *
     * @throws CodingException when decoding process is not successful.
     */
    public AlgorithmConstraints(ASN1Object a_algorithmConstraints) throws CodingException
    {
        // The vector must exist before decode runs, because decode appends to it.
        algorithmConstraints = new Vector();
        decode(a_algorithmConstraints);
    }



    /**
        * Adds new algAndLength element to the vector of algorithm constraints.
        *
        * @param a_algAndLength AlgAndLength to add
        */
    public void addAlgAndLength(AlgAndLength a_algAndLength)
    {
        algorithmConstraints.add (a_algAndLength);
    }



    /**
        * Gets the vector of algorithm constraints.
        *
        * @return vector of algorithm constraints
        */
    public Vector getAlgorithmConstraints()
    {
        // This is the live vector, not a copy of it. Changes made through it show up in
        // toASN1Object and toString.
        return algorithmConstraints;
    }




    /**
       * Decodes the algorithm constraints from the given ASN1Object.
       * <p>The data must be encoded according to RFC 3125.
       *
       * @param contents an ASN1Object containing DER encoded algorithm constraint data.
       *
       * @throws CodingException `contents' does not contain a valid algorithm constraints.
       */
    public void decode(ASN1Object contents) throws CodingException
    {
        // Each element becomes one AlgAndLength, and entries are appended without clearing.
        // Decoding twice into one instance therefore holds both lists. An empty sequence leaves
        // the vector unchanged.
        int sequenceCount = contents.countComponents();
        for(int i = 0; i < sequenceCount; i++)
        {
            algorithmConstraints.add (new AlgAndLength ((ASN1Object)contents.getComponentAt(i)));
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
       * @see #toByteArray()
       */
    public ASN1Object toASN1Object()
    {
        SEQUENCE retValue = new SEQUENCE();
        // Every entry is cast to AlgAndLength. Anything else put in through the returned vector
        // throws ClassCastException here.
        for (AlgAndLength alg : (Vector<AlgAndLength>)algorithmConstraints) {
            retValue.addComponent (alg.toASN1Object());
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
        sb.append("\nAlgorithm constraints: ");
        Iterator it = algorithmConstraints.iterator();
        while(it.hasNext())
        {
            sb.append("\tAlgAndLength: ");
            sb.append( ((AlgAndLength)it.next()).toString());
        }
        return sb.toString();
    }

}
