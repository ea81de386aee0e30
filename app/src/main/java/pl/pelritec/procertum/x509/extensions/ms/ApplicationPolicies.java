/*
 * Models a certificate extension whose value is kept as the raw SEQUENCE handed to init and
 * returned as is by toASN1Object.
 */
package pl.pelritec.procertum.x509.extensions.ms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

public class ApplicationPolicies extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.21.10", "ApplicationPolicies");
	
	private SEQUENCE applicationPolicies;
	
	@Override
	public ASN1Object toASN1Object() {
		return applicationPolicies;
	}

	@Override
	public void init(ASN1Object obj) {	
		this.applicationPolicies = (SEQUENCE) obj;
	}

	/**
	 * The hash depends only on the fixed OID, so every instance hashes the same.
	 */
	@Override
	public int hashCode() {
		return oid.hashCode();
	}
	
	@Override
	public ObjectID getObjectID() {
		return oid;
	}
	
	/**
	 * Takes the first component of each sequence element, so a value of two elements each starting
	 * with an OID yields an array of two OIDs.
	 */
	public ObjectID [] getApplicationPolicies() 
		throws CodingException {
		List<ObjectID> oids = new ArrayList<ObjectID>();
		for (int i=0;i<applicationPolicies.countComponents();i++) {
			oids.add((ObjectID) applicationPolicies.getComponentAt(i).getComponentAt(0));
		}
		return oids.toArray(new ObjectID [0]);
	}
	
	@Override
	public String toString() {
		// Prints one OID name per line; a decoding failure comes back as the returned string
		// rather than an exception.
		try {
			ObjectID [] objs = getApplicationPolicies();
			StringBuilder sb = new StringBuilder();
			for (int i=0;i<objs.length;i++)
				sb.append(objs[i].getName()).append("\n");
			return sb.toString();
		} catch (CodingException ce) {
			return ce.getMessage();
		}
		
	}

}
