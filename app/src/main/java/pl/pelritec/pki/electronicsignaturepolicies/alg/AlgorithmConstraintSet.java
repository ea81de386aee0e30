package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Holds up to five optional AlgorithmConstraints, each under its own context-specific tag: 0
 * signer, 1 eeCert, 2 caCert, 3 aaCert, 4 tsaCert. All are null until set or decoded.
 */
public class AlgorithmConstraintSet extends ParentStructure
{
    private AlgorithmConstraints signerAlgorithmConstraints = null;
    private AlgorithmConstraints eeCertAlgorithmConstraints = null;
    private AlgorithmConstraints caCertAlgorithmConstraints = null;
    private AlgorithmConstraints aaCertAlgorithmConstraints = null;
    private AlgorithmConstraints tsaCertAlgorithmConstraints = null;



    /**
     * Creates an instance of AlgorithmConstraintSet.
     */
    public AlgorithmConstraintSet()
    {
    }



    /**
     * Creates an instance of AlgorithmConstraintSet.
     *
     * Decodes the given data into an instance of this class.
     * This constructor is equivalent to creating an AlgorithmConstraintSet and
     * calling decode on it.
     *
     * @param a_algorithmConstraintSet an ASN1 object containing the data.
     *
     * @throws CodingException when the coding process was not successful.
     */
    public AlgorithmConstraintSet(ASN1Object a_algorithmConstraintSet) throws CodingException
    {
        decode(a_algorithmConstraintSet);
    }



    /**
        * Gets the algorithm constraint set for sign policies for signatures involving the signer.
        *
        * @return the algorithm constraint set for sign policies for signatures involving the signer
        */
    public AlgorithmConstraints getSignerAlgorithmConstraints()
    {
        return signerAlgorithmConstraints;
    }



    /**
        * Gets the algorithm constraint set for sign policies for signatures involving the end entity
        * certificates for signatures.
        *
        * @return the algorithm constraint set for sign policies for signatures involving the end entity
        *         certificates
        */
    public AlgorithmConstraints getEECertAlgorithmConstraints()
    {
        return eeCertAlgorithmConstraints;
    }



    /**
        * Gets the algorithm constraint set for sign policies for signatures involving
        * authority certificates
        *
        * @return the algorithm constraint set for sign policies for signatures involving
        *         authority certificates
        */
    public AlgorithmConstraints getCACertAlgorithmConstraints()
    {
        return caCertAlgorithmConstraints;
    }



    /**
        * Gets the algorithm constraint set for sign policies for signatures involving
        * the authorization certificates.
        *
        * @return the algorithm constraint set for sign policies for signatures involving
        *         the authorization certificates
        */
    public AlgorithmConstraints getAACertAlgorithmConstraints()
    {
        return aaCertAlgorithmConstraints;
    }



    /**
        * Gets the algorithm constraint set for sign policies for signatures involving
        * the time stamp authority certificates.
        *
        * @return the algorithm constraint set for sign policies for signatures involving
        *         the time stamp authority certificates
        */
    public AlgorithmConstraints getTSACertAlgorithmConstraints()
    {
        return tsaCertAlgorithmConstraints;
    }



    /**
        * Set the algorithm constraint set for sign policies for signatures involving the signer.
        *
        * @param a_signerAlgorithmConstraints algorithm constraint set
        */
    public void setSignerAlgorithmConstraints(AlgorithmConstraints a_signerAlgorithmConstraints)
    {
        signerAlgorithmConstraints = a_signerAlgorithmConstraints;
    }



    /**
        * Set the algorithm constraint set for sign policies for signatures involving the end entity certificate.
        *
        * @param a_eeCertAlgorithmConstraints algorithm constraint set
        */
    public void setEECertAlgorithmConstraints(AlgorithmConstraints a_eeCertAlgorithmConstraints)
    {
        eeCertAlgorithmConstraints = a_eeCertAlgorithmConstraints;
    }



    /**
        * Set the algorithm constraint set for sign policies for signatures involving the authority certificates.
        *
        * @param a_caCertAlgorithmConstraints algorithm constraint set
        */
    public void setCACertAlgorithmConstraints(AlgorithmConstraints a_caCertAlgorithmConstraints)
    {
        caCertAlgorithmConstraints = a_caCertAlgorithmConstraints;
    }



    /**
        * Set the algorithm constraint set for sign policies for signatures involving the authorization certificates.
        *
        * @param a_aaCertAlgorithmConstraints algorithm constraint set
        */
    public void setAACertAlgorithmConstraints(AlgorithmConstraints a_aaCertAlgorithmConstraints)
    {
        aaCertAlgorithmConstraints = a_aaCertAlgorithmConstraints;
    }



    /**
        * Set the algorithm constraint set for sign policies for signatures involving the time stamp authority certificates.
        *
        * @param a_tsaCertAlgorithmConstraints algorithm constraint set
        */
    public void setTSACertAlgorithmConstraints(AlgorithmConstraints a_tsaCertAlgorithmConstraints)
    {
        tsaCertAlgorithmConstraints = a_tsaCertAlgorithmConstraints;
    }



    /**
       * Decodes the Algorithm Constraint Set from the given ASN1Object.
       * <p>The data must be encoded according to RFC 3125.
       *
       * @param contents an ASN1Object containing DER encoded algorithm constraint set data.
       *
       * @throws CodingException `contents' does not contain a valid algorithm constraint set.
       */
    public void decode(ASN1Object contents) throws CodingException
    {
        // Decode sets only the fields whose tags are present. Fields already set on this instance
        // stay as they were.
        int sequenceCount = contents.countComponents();
        // Elements may come in any order and any subset. Each one is placed by its tag, not by its
        // position.
        for(int i = 0; i < sequenceCount; i++)
        {
            // Components that are not context-specific are skipped without error, and so are tags
            // above 4.
            if(contents.getComponentAt(i) instanceof CON_SPEC)
            {
                CON_SPEC con = (CON_SPEC) (contents.getComponentAt(i));
                // If a tag repeats, the later element replaces the earlier one. The tagged value
                // is cast to SEQUENCE; any other type throws ClassCastException.
                if(con.getAsnType().getTag() == 0)              // signerAlgorithmConstraints
                {
                    signerAlgorithmConstraints = new AlgorithmConstraints ( (SEQUENCE)con.getValue());
                }
                else if(con.getAsnType().getTag() == 1)           // eeCertAlgorithmConstraints
                {
                    eeCertAlgorithmConstraints = new AlgorithmConstraints ( (SEQUENCE)con.getValue());
                }
                else if(con.getAsnType().getTag() == 2)           // caCertAlgorithmConstraints
                {
                    caCertAlgorithmConstraints = new AlgorithmConstraints ( (SEQUENCE)con.getValue());
                }
                else if(con.getAsnType().getTag() == 3)           // aaCertAlgorithmConstraints
                {
                    aaCertAlgorithmConstraints = new AlgorithmConstraints ( (SEQUENCE)con.getValue());
                }
                else if(con.getAsnType().getTag() == 4)           // tsaCertAlgorithmConstraints
                {
                    tsaCertAlgorithmConstraints = new AlgorithmConstraints ( (SEQUENCE)con.getValue());
                }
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
        * @see #toByteArray()
        */
    public ASN1Object toASN1Object()
    {
        // Present constraints are written in ascending tag order and absent ones are left out. An
        // instance with nothing set encodes as an empty SEQUENCE.
        SEQUENCE retValue = new SEQUENCE();
        if(signerAlgorithmConstraints != null)
        {
            // The false argument makes the tag explicit, so the inner SEQUENCE stays whole inside
            // the tag. decode depends on this when it casts getValue to SEQUENCE.
            retValue.addComponent (new CON_SPEC(0, signerAlgorithmConstraints.toASN1Object(), false));
        }
        if(eeCertAlgorithmConstraints != null)
        {
            retValue.addComponent (new CON_SPEC(1, eeCertAlgorithmConstraints.toASN1Object(), false));
        }
        if(caCertAlgorithmConstraints != null)
        {
            retValue.addComponent (new CON_SPEC(2, caCertAlgorithmConstraints.toASN1Object(), false));
        }
        if(aaCertAlgorithmConstraints != null)
        {
            retValue.addComponent (new CON_SPEC(3, aaCertAlgorithmConstraints.toASN1Object(), false));
        }
        if(tsaCertAlgorithmConstraints != null)
        {
            retValue.addComponent (new CON_SPEC(4, tsaCertAlgorithmConstraints.toASN1Object(), false));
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
        // Each of the five fields gets its own line and prints "null" when absent.
        sb.append("\nAlgorithmConstraintSet: ");
        sb.append("\nsignerAlgorithmConstraints: ");
        if(signerAlgorithmConstraints != null)
            sb.append(signerAlgorithmConstraints.toString());
        else
            sb.append("null");
        sb.append("\neeCertAlgorithmConstraints: ");
        if(eeCertAlgorithmConstraints != null)
            sb.append(eeCertAlgorithmConstraints.toString());
        else
            sb.append("null");
        sb.append("\ncaCertAlgorithmConstraints: ");
        if(caCertAlgorithmConstraints != null)
            sb.append(caCertAlgorithmConstraints.toString());
        else
            sb.append("null");
        sb.append("\naaCertAlgorithmConstraints: ");
        if(aaCertAlgorithmConstraints != null)
            sb.append(aaCertAlgorithmConstraints.toString());
        else
            sb.append("null");
        sb.append("\ntsaCertAlgorithmConstraints: ");
        if(tsaCertAlgorithmConstraints != null)
            sb.append(tsaCertAlgorithmConstraints.toString());
        else
            sb.append("null");
        return sb.toString();
    }

}
