/*
 * Represents a commitment type as an object identifier plus two optional texts, a field of
 * application and semantics, each held as a DirectoryString. decode takes component 0 as the
 * identifier and fills the texts from components tagged [0] and [1], accepting five string types.
 * toASN1Object writes the identifier first, then each text that is set, under its tag. The
 * identifier comes from a constructor or from decode; the texts are set afterwards.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;

import pl.pelritec.pki.electronicsignaturepolicies.string.DirectoryString;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * <pre>
 * CommitmentType ::= SEQUENCE {
 * 		identifier 	 CommitmentTypeIdentifier,
 * 		fieldOfApplication [0] DirectoryString OPTIONAL,
 * 		semantics [1] DirectoryString OPTIONAL
 * }
 * </pre>
 *
 */
public class CommitmentType extends ParentStructure {
	
	/**
	 * Required: toString dereferences it without a null check.
	 */
	private ObjectID identifier;
	private DirectoryString fieldOfApplication = null;
	private DirectoryString semantics = null;
	
	public CommitmentType (ObjectID id) {
		super();
		identifier = id;
	}
	
	public CommitmentType(ASN1Object obj) throws CodingException {
		super();
		decode(obj);
	}
	
	public ObjectID getIdentifier() {
		return identifier;
	}
	
	public DirectoryString getFieldOfApplication() {
		return fieldOfApplication;
	}
	
	public DirectoryString getSemantics() {
		return semantics;
	}
	
	public void setFieldOfApplication(DirectoryString fieldOfApplication) {
		this.fieldOfApplication = fieldOfApplication;
	}
	
	public void setSemantics(DirectoryString semantics) {
		this.semantics = semantics;
	}
	
	/**
	 * Component 0 is cast straight to ObjectID, so a SEQUENCE that starts with anything else fails
	 * with a ClassCastException. Later components must be CON_SPEC. A tag other than 0 or 1 is
	 * skipped, and a repeated tag overwrites the earlier text.
	 */
	public void decode(ASN1Object obj) throws CodingException {
		int countComponents = obj.countComponents();
		
		identifier = (ObjectID)obj.getComponentAt(0);
		
		for(int i = 1; i < countComponents; i++) {
			CON_SPEC component = (CON_SPEC)obj.getComponentAt(i);
			if(component.getAsnType().getTag() == 0) {
				Object directStringObj = component.getValue();
				// The unwrapped value is checked against the five string classes in turn. A value
				// of any other type leaves fieldOfApplication unchanged, which on a fresh decode
				// means it stays null.
				if(directStringObj instanceof T61String) {
					fieldOfApplication = new DirectoryString((T61String)directStringObj);
				} else if(directStringObj instanceof PrintableString) {
					fieldOfApplication = new DirectoryString((PrintableString)directStringObj);
				} else if(directStringObj instanceof UNIString) {
					fieldOfApplication = new DirectoryString((UNIString)directStringObj);
				} else if(directStringObj instanceof UTF8String) {
					fieldOfApplication = new DirectoryString((UTF8String)directStringObj);
				} else if(directStringObj instanceof BMPString) {
					fieldOfApplication = new DirectoryString((BMPString)directStringObj);
				}
			}
			else if (component.getAsnType().getTag() == 1) {
				Object directStringObj = component.getValue();
				// Same dispatch as for tag 0 but for semantics; a string type that matches none of
				// the five leaves semantics unchanged.
				if(directStringObj instanceof T61String) {
					semantics = new DirectoryString((T61String)directStringObj);
				} else if(directStringObj instanceof PrintableString) {
					semantics = new DirectoryString((PrintableString)directStringObj);
				} else if(directStringObj instanceof UNIString) {
					semantics = new DirectoryString((UNIString)directStringObj);
				} else if(directStringObj instanceof UTF8String) {
					semantics = new DirectoryString((UTF8String)directStringObj);
				} else if(directStringObj instanceof BMPString) {
					semantics = new DirectoryString((BMPString)directStringObj);
				}
			}
		}
	}


	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(identifier);
		if(fieldOfApplication != null) {
			// The result of getDirectoryString is cast to ASN1Object and wrapped in an explicit
			// tag, the form that decode unwraps with getValue.
			seq.addComponent(new CON_SPEC(0, (ASN1Object)fieldOfApplication.getDirectoryString(), false));
		}
		if(semantics != null) {
			seq.addComponent(new CON_SPEC(1, (ASN1Object)semantics.getDirectoryString(), false));
		}
		return seq;
	}

	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("\nidentifier: ");
		buff.append(identifier.toString());
		
		buff.append("\tfieldOfApplication: ");
		if(fieldOfApplication != null) 
			buff.append(fieldOfApplication.toString());
		else
			buff.append("null");
		
		buff.append("\tsemantics: ");
		if(semantics != null)
			buff.append(semantics.toString());
		else
			buff.append("null");
		
		return buff.toString();
	}

}
