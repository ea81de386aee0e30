/*
 * Holds an ordered list of object identifiers and converts it to and from an ASN.1 SEQUENCE of
 * OIDs, keeping the order in both directions.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CMSAttrs extends ParentStructure {
	/**
	 * Filled by addCMSAttr and decode and read by the encoder; getObjectsIDs returns this same
	 * Vector, so a caller that changes it changes this object.
	 */
	private Vector objectIds = new Vector();

	public CMSAttrs() {
		super();
	}

	public void addCMSAttr(ObjectID obID) {
		objectIds.add(obID);
	}

	public CMSAttrs(ASN1Object seq) throws CodingException {
		decode(seq);
	}

	public Vector getObjectsIDs() {
		return objectIds;
	}

	/**
	 * Appends to the list without clearing it first; every component must be an ObjectID, or the
	 * cast throws ClassCastException.
	 */
	public void decode(ASN1Object seq) throws CodingException {
		int i = seq.countComponents();
		for (int j = 0; j < i; j++) {
			objectIds.add((ObjectID) seq.getComponentAt(j));
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		Iterator iter = objectIds.iterator();
		while (iter.hasNext()) {
			seq.addComponent((ObjectID) iter.next());
		}
		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nCMSAttrs: ");
		Iterator iter = objectIds.iterator();
		while (iter.hasNext()) {
			sb.append("\tobject identifier: ");
			sb.append(((ObjectID) iter.next()).toString());
		}
		return sb.toString();

	}

}
