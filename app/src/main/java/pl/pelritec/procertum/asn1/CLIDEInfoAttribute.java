package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Attribute;

/**
 * Atrybut ASN.1 CLIDE Info.
 *
 */
public class CLIDEInfoAttribute extends Attribute {

	/**
	 * Tworzy nowy atrybut CLIDE Info.
	 * @param clideInfo Informacje o CLIDE.
	 */
	public CLIDEInfoAttribute(CLIDEInfo clideInfo) {
		// The attribute carries exactly one value: the encoded CLIDEInfo under its object
		// identifier.
		super(CLIDEInfo.objectID, new ASN1Object[] {clideInfo.toASN1Object()});
	}
}
