/*
 * Builds the sets of CMS attribute object identifiers that the ETSI signature code accepts, one
 * for signed attributes and one for unsigned attributes, both held in fields of the
 * SignatureAttrSupport base. The constructor creates each set as a synchronized HashSet and fills
 * it from a static initializer before returning, so a new instance is ready to query. Because they
 * are sets, an identifier listed twice would be stored once.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ObjectID;
import iaik.smime.ess.SigningCertificateV2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.pelritec.procertum.util.SignatureAttrSupport;

public class ETSISignatureAttrSupport extends SignatureAttrSupport<ObjectID> {

	public ETSISignatureAttrSupport()
	{
		super();
		// Collections.synchronizedSet locks single calls such as contains or add, but iterating
		// over the set still needs a manual lock on it.
		this.supportedSignedAttributes = Collections.synchronizedSet (
				new HashSet<ObjectID>());
		initSupportedSignedAttributes(this.supportedSignedAttributes);
		this.supportedUnsignedAttributes = Collections.synchronizedSet (
				new HashSet<ObjectID>());
		
		initSupportedUnsignedAttributes(this.supportedUnsignedAttributes);
		
	}
	
	private static void initSupportedUnsignedAttributes(Set<ObjectID> supportedUnsignedAttributes) 
	{
		
		// Unsigned attributes cover the countersignature, the signature timestamp, three archive
		// timestamp identifiers, and the ETSI certificate and revocation references, values and
		// timestamps added after signing.
		ObjectID[] attrs = new ObjectID[] {
				ObjectID.countersignature,
				ObjectID.timeStampToken,
				pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp,
				pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp2,
				pl.pelritec.procertum.ObjectID.archiveTimestamp3,				
				pl.pelritec.procertum.ObjectID.id_aa_ets_certCRLTimestamp,
				pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs,
				pl.pelritec.procertum.ObjectID.id_aa_ets_certValues,
				pl.pelritec.procertum.ObjectID.id_aa_ets_escTimeStamp,
				pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs,
				pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues
		};
		
		supportedUnsignedAttributes.addAll(Arrays.asList(attrs));
	}

	private static void initSupportedSignedAttributes(Set<ObjectID> supportedSignedAttributes) {
	
		// Signed attributes cover the basic CMS content type, digest and signing time, both
		// signing certificate forms, and the ETSI content timestamp, location, commitment and
		// signer attributes.
		ObjectID[] attrs = new ObjectID[] {
				ObjectID.contentType,
				ObjectID.messageDigest,	
				ObjectID.signingTime,
				ObjectID.signingCertificate,
                
                SigningCertificateV2.oid,
                pl.pelritec.procertum.ObjectID.experimentalIssuerAndSerialNumber,
				pl.pelritec.procertum.ObjectID.signedFilename,				
				pl.pelritec.procertum.ObjectID.policyId,
				ObjectID.contentHint,
				ObjectID.contentIdentifier,
				
				pl.pelritec.procertum.ObjectID.id_aa_ets_contentTimestamp,
				pl.pelritec.procertum.ObjectID.id_aa_ets_signerLocation,
				pl.pelritec.procertum.ObjectID.id_aa_ets_commitmentType,
				pl.pelritec.procertum.ObjectID.id_aa_ets_signerAttr,
				pl.pelritec.procertum.ObjectID.revocationInfoArchival
		};
		
		supportedSignedAttributes.addAll(Arrays.asList(attrs));
	}

}
