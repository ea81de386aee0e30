package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralNames;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.string.DirectoryString;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Holds the policy information body: identifier, issue date, issuer names, field of application,
 * validation policy and optional extensions. They keep the fixed element order that decode reads
 * and toASN1Object writes.
 */
public class SignPolicyInfo extends ParentStructure
{
    private ObjectID signPolicyIdentifier;
    private GeneralizedTime dateOfIssue;
    private GeneralNames policyIssuerName;
    private DirectoryString fieldOfApplication;
    private SignatureValidationPolicy signatureValidationPolicy;
    private SignPolExtensions signPolExtensions = null;





    /**
     * Creates an instance of SignPolicyInfo.
     */
    public SignPolicyInfo(ObjectID a_signPolicyIdentifier, GeneralizedTime a_dateOfIssue, GeneralNames a_policyIssuerName, DirectoryString a_fieldOfApplication, SignatureValidationPolicy a_signatureValidationPolicy)
    {
        // Extensions are not taken here and stay null until setSignPolExtensions is called. Until
        // then toASN1Object emits five elements.
        signPolicyIdentifier = a_signPolicyIdentifier;
        dateOfIssue = a_dateOfIssue;
        policyIssuerName = a_policyIssuerName;
        fieldOfApplication = a_fieldOfApplication;
        signatureValidationPolicy = a_signatureValidationPolicy;
    }



    /**
     * Creates an instance of SignPolicyInfo.
     *
     * Decodes the given data into an instance of this class.
     * This constructor is equivalent to creating an SignPolicyInfo and
     * calling decode on it.
     *
     * @param a_signPolicyInfo an ASN1 object containing the encoded SignPolicyInfo.
     *
     * @throws CodingException when encoded data is not a valid SignPolicyInfo
     */
    public SignPolicyInfo(ASN1Object a_signPolicyInfo) throws CodingException
    {
        decode(a_signPolicyInfo);
    }



    /**
        * Gets the sign policy identifier.
        *
        * @return the sign policy identifier
        */
    public ObjectID getSignPolicyIdentifier()
    {
        return signPolicyIdentifier;
    }



    /**
        * Gets the date of issue of the policy.
        *
        * @return the date of issue of the policy
        */
    public GeneralizedTime getDateOfIssue()
    {
        return dateOfIssue;
    }



    /**
        * Gets the authority's name issuing the policy.
        *
        * @return the authority's name issuing the policy
        */
    public GeneralNames getPolicyIssuerName()
    {
        return policyIssuerName;
    }



    /**
        * Gets the field of application of the policy.
        *
        * @return the field of application of the policy
        */
    public DirectoryString getFiledOfApplication()
    {
        return fieldOfApplication;
    }



    /**
        * Gets the signature validation policy.
        *
        * @return the signature validation policy
        */
    public SignatureValidationPolicy getSignatureValidationPolicy()
    {
        return signatureValidationPolicy;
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
        * Decodes the signpolicyinfo from the given ASN1Object.
        * <p>The data must be encoded according to RFC 3125.
        *
        * @param contents an ASN1Object containing DER encoded signpolicyinfo data.
        *
        * @throws CodingException `contents' does not contain a valid signpolicyinfo.
        */
    public void decode(ASN1Object contents) throws CodingException
    {
        // Elements are read by fixed position: 0 identifier, 1 issue time, 2 issuer names, 3 field
        // of application, 4 validation policy, 5 extensions. An element of another type than
        // expected throws ClassCastException in the casts below.
        int sequenceCount = contents.countComponents();
        signPolicyIdentifier = (ObjectID) contents.getComponentAt(0);
        dateOfIssue = (GeneralizedTime) contents.getComponentAt(1);
        policyIssuerName = new GeneralNames(contents.getComponentAt(2));
        
        // The field of application may be any of these five string types, each wrapped by its own
        // DirectoryString constructor. toASN1Object writes it back through getDirectoryString.
        ASN1Object aobj = contents.getComponentAt(3);
        if(aobj instanceof T61String)
            fieldOfApplication = new DirectoryString((T61String)aobj);
        else if(aobj instanceof PrintableString)
            fieldOfApplication = new DirectoryString((PrintableString)aobj);
        else if(aobj instanceof UNIString)
            fieldOfApplication = new DirectoryString((UNIString)aobj);
        else if(aobj instanceof UTF8String)
            fieldOfApplication = new DirectoryString((UTF8String)aobj);
        else if(aobj instanceof BMPString)
            fieldOfApplication = new DirectoryString((BMPString)aobj);
        
        signatureValidationPolicy = new SignatureValidationPolicy (contents.getComponentAt(4));
        // Extensions are read only when there are exactly six elements. Any other count leaves
        // signPolExtensions as it was.
        if(sequenceCount == 6)               //mamy rozszerzenia
        {
            signPolExtensions = new SignPolExtensions(contents.getComponentAt(5));
        }
    }



    /**
        * Changes the SignPolicyInfo object in ANS1 to make it suitable
        * for encoding with toByteArray.
        * <em>Please note</em> that this does <em>not</em> return a byte
        * array, but an ASN1Object; the name of this function is merely
        * meant to indicate that the return value is part of an ASN.1
        * structure.
        *
        * @return the SignPolicyInfo object as ASN.1 object.
        *
        * @throws CodingException when the encoding fails
        *
        * @see #toByteArray()
        */
    public ASN1Object toASN1Object() throws CodingException
    {
        // The addComponent order must match the positions decode reads. Extensions go last and are
        // left out when null, so the result has five or six elements.
        SEQUENCE retValue = new SEQUENCE();
        retValue.addComponent (signPolicyIdentifier);
        retValue.addComponent (dateOfIssue);
        retValue.addComponent (policyIssuerName.toASN1Object());
        // getDirectoryString is cast to ASN1Object so the stored string element goes straight into
        // the sequence.
        retValue.addComponent ( (ASN1Object) fieldOfApplication.getDirectoryString());
        retValue.addComponent (signatureValidationPolicy.toASN1Object());
        if(signPolExtensions != null)
        {
            retValue.addComponent(signPolExtensions.toASN1Object());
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
        // Mandatory fields are not null-checked here, so an unset one throws NullPointerException.
        // Only the extensions print as "null".
        StringBuffer sb = new StringBuffer();
        sb.append("\nsignPolicyIdentifier: "); sb.append(signPolicyIdentifier.toString());
        sb.append("\ndateOfIssue: "); sb.append(dateOfIssue.toString());
        sb.append("\npolicyIssuerName: "); sb.append(policyIssuerName.toString());
        sb.append("\nfieldOfApplication: "); sb.append(fieldOfApplication.toString());
        sb.append("\nsignatureValidationPolicy: "); sb.append(signatureValidationPolicy.toString());
        sb.append("\nsignPolExtenstions: ");
        if(signPolExtensions != null)
            sb.append(signPolExtensions.toString());
        else
            sb.append("null");
        return sb.toString();
    }

}
