package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Validation rules of a policy: signing period, common rules, commitment rules and optional
 * extensions. They are kept in the fixed order used by decode and toASN1Object.
 */
public class SignatureValidationPolicy extends ParentStructure
{
    private SigningPeriod signingPeriod;
    private CommonRules commonRules;
    private CommitmentRules commitmentRules;
    private SignPolExtensions signPolExtensions = null;



    /**
     * Creates an instance of SignatureValidationPolicy.
     */
    public SignatureValidationPolicy(SigningPeriod a_signingPeriod, CommonRules a_commonRules, CommitmentRules a_commitmentRules)
    {
        // Extensions are left null here; add them with setSignPolExtensions.
        signingPeriod = a_signingPeriod;
        commonRules = a_commonRules;
        commitmentRules = a_commitmentRules;
    }



    /**
     * Creates an instance of SignatureValidationPolicy.
     *
     * Decodes the given data into an instance of this class.
     * This constructor is equivalent to creating an SignatureValidationPolicy and
     * calling decode on it.
     *
     * @param a_signatureValidationPolicy an ASN1 object containing the encoded SignatureValidationPolicy.
     *
     * @throws CodingException when encoded data is not a valid SignatureValidationPolicy
     */
    public SignatureValidationPolicy(ASN1Object a_signatureValidationPolicy) throws CodingException
    {
        decode(a_signatureValidationPolicy);
    }



    /**
        * Gets the time duration of a signature policy.
        *
        * @return the time duration of signature policy
        */
    public SigningPeriod getSigningPeriod()
    {
        return signingPeriod;
    }



    /**
        * Gets the common validation rules applied to signature policy.
        *
        * @return common validation rules of signature policy
        */
    public CommonRules getCommonRules()
    {
        return commonRules;
    }



    /**
        * Gets the commitment validation rules applied to signature policy.
        *
        * @return commitment validation rules of signature policy
        */
    public CommitmentRules getCommitmentRules()
    {
        return commitmentRules;
    }



    /**
        * Gets the optional sign policy extensions.
        * <p>If there's no extenions, the method will return 'null'
        *
        * @return the structure encapsulatng sign policy extensions
        */
    public SignPolExtensions getSignPolExtensions()
    {
       return signPolExtensions;
    }



    /**
        * Set the optional sign policy extensions.
        *
        * @param asignPolExtensions the structure encapsulatng sign policy extensions
        */
    public void setSignPolExtensions(SignPolExtensions asignPolExtensions)
    {
        signPolExtensions = asignPolExtensions;
    }



    /**
       * Decodes the signature validation policy from the given ASN1Object.
       * <p>The data must be encoded according to RFC 3125.
       *
       * @param contents an ASN1Object containing DER encoded signature validation policy data.
       *
       * @throws CodingException `contents' does not contain a valid signature validation policy.
       */
    public void decode(ASN1Object contents) throws CodingException
    {
        // Positions are fixed: 0 signing period, 1 common rules, 2 commitment rules, 3 extensions.
        // Each nested constructor decodes its own element. A CodingException from one of them
        // stops this decode with the earlier fields already replaced.
        int sequenceCount = contents.countComponents();
        signingPeriod = new SigningPeriod ((ASN1Object)contents.getComponentAt(0));
        commonRules = new CommonRules (contents.getComponentAt(1));
        commitmentRules = new CommitmentRules (contents.getComponentAt(2));
        // Extensions are read only when the count is exactly four.
        if(sequenceCount == 4)               //mamy rozszerzenia
        {
            signPolExtensions = new SignPolExtensions(contents.getComponentAt(3));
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
        * @throws CodingException when the encoding fails
        *
        * @see #toByteArray()
        */
    public ASN1Object toASN1Object() throws CodingException
    {
        // This must write in the same order decode reads. Extensions are added only when non-null,
        // so the result has three or four elements.
        SEQUENCE retValue = new SEQUENCE();
        retValue.addComponent (signingPeriod.toASN1Object());
        retValue.addComponent (commonRules.toASN1Object());
        retValue.addComponent (commitmentRules.toASN1Object());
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

       // Mandatory fields are not null-checked here and throw NullPointerException if unset.
       sb.append("\nsigningPeriod: "); sb.append(signingPeriod.toString());
       sb.append("\ncommonRules: "); sb.append(commonRules.toString());
       sb.append("\ncommitmentRules: "); sb.append(commitmentRules.toString());
       sb.append("\nsignPolExtenstions: ");
       if(signPolExtensions != null)
           sb.append(signPolExtensions.toString());
       else
           sb.append("null");

       return sb.toString();
    }

}
