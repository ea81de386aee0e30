/*
 * Decodes a certificate extension value into a template OID and two INTEGER version numbers, read
 * by position in init and exposed through getters that turn them into a name and BigIntegers.
 */
package pl.pelritec.procertum.x509.extensions.ms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

public class CertificateTemplate extends V3Extension {
	public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.21.7", "certificateTemplate");;
	
	@Override
	public ObjectID getObjectID() {
		return oid;
	}
	
	@Override
	public int hashCode() {
		return oid.hashCode();
	}
	
	private ObjectID templateID;
	private INTEGER templateMajorVersion;
	private INTEGER templateMinorVersion;
	
	/**
	 * Components are read in fixed order: index 0 the template OID, 1 the major version, 2 the
	 * minor; a CodingException is rethrown as X509ExtensionException carrying only its message.
	 */
	public void init(ASN1Object obj) throws X509ExtensionException {
		try {
			templateID = (ObjectID) obj.getComponentAt(0);
			templateMajorVersion = (INTEGER) obj.getComponentAt(1);
			templateMinorVersion = (INTEGER) obj.getComponentAt(2);
		} catch (CodingException ce) {
			throw new X509ExtensionException(ce.getMessage());
		}
	}

	@Override
	public ASN1Object toASN1Object() throws X509ExtensionException {
		throw new X509ExtensionException("Coding not implemented");
	}

	/**
	 * The getters need init to have run first, since these fields start null.
	 */
	public String getID() {
		return templateID.getName();
	}
	
	public BigInteger getMajorVersion() {
		return (BigInteger) templateMajorVersion.getValue();
	}
	
	public BigInteger getMinorVersion() {
		return (BigInteger) templateMinorVersion.getValue();
	}
}
