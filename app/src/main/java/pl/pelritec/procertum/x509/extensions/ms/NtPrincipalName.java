/*
 * Models an otherName entry typed by TYPE_ID whose value is a principal-name string: the
 * constructor presets typeId, decoding keeps the text, encoding writes it back and getValue
 * returns it.
 */
package pl.pelritec.procertum.x509.extensions.ms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.OtherName;

/**
 * Nazwa główna użytkownika Windows (UPN) zapisana w alternatywnej nazwie podmiotu jako otherName.
 */
public class NtPrincipalName extends OtherName {

	public static final ObjectID TYPE_ID = new ObjectID("1.3.6.1.4.1.311.20.2.3", "ntPrincipalName");

	private String principalName;

	public NtPrincipalName() {
		typeId = TYPE_ID;
	}

	@Override
	protected void decodeValue(ASN1Object v) throws CodingException {
		super.decodeValue(v);
		// ASN.1 string types give their text, any other value falls back to String.valueOf, yet
		// toValueASN1Object always produces a UTF8String.
		principalName = v instanceof ASN1String ? ((ASN1String) v).getValue() : String.valueOf(v.getValue());
	}

	@Override
	protected ASN1Object toValueASN1Object() throws CodingException {
		return new UTF8String(principalName);
	}

	public String getValue() {
		return principalName;
	}
}
