/*
 * Reads one parsed XAdES signature into a SignatureInfo snapshot: identifier, signature algorithm
 * URI, DER-encoded signature and archive time stamps, nested counter-signatures, signing time,
 * OCSP responses, the signer certificate and the signed data references. All extraction happens in
 * the constructor, which recurses for each counter-signature. The getters then return the
 * collected fields, and the lists they return are the internal instances rather than copies.
 */
package pl.pelritec.procertum.xades;

import iaik.utils.Util;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.internet.MIMEUtils;

class XAdESSignatureInfo implements SignatureInfo {

	private final static Logger log = LoggerFactory.getLogger(XAdESSignatureInfo.class);

    String id;

    /**
     * Null when the signature has no SigningTime signed property.
     */
    Date signingTime = null;

    /**
     * Null when no KeyInfo X509Data element yields a certificate, either directly or through the
     * certificate store.
     */
    private X509Certificate certificate = null;

    private List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();

    private List<SignedDataReference> signedDataReferences = new ArrayList<SignedDataReference>();

    private List<byte[]> ocspValues = new ArrayList<byte[]>();

    private List<byte[]> signatureTimeStamps =  new ArrayList<byte[]>();

	private List<byte[]> archiveTimestamps = new ArrayList<byte[]>();

	private String signatureAlgorithm;

	public XAdESSignatureInfo(XAdESSignature signature) throws PKIException, IOException {
        this.id = signature.getId();
        this.signatureAlgorithm = signature.getSignedInfo().getSignatureMethod().getAlgorithm();

		// Only tokens implemented by TSPTimeStampTokenImpl are kept, as their DER encoding. Other
		// token types are skipped without notice, and an encoding failure aborts the whole
		// construction with PKIException.
		List<SignatureTimeStamp> signatureTimeStamps = SignatureUtil.getUnsignedProperty(signature, ObjectID.timeStampToken);
		for (SignatureTimeStamp signatureTimeStamp : signatureTimeStamps) {
			TimeStampToken timeStampToken = signatureTimeStamp.getTimeStampToken();
			if (timeStampToken instanceof TSPTimeStampTokenImpl) {
				try {
					this.signatureTimeStamps.add(((TSPTimeStampTokenImpl)timeStampToken).getDEREncoded());
				} catch (TimeStampTokenException e) {
					throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e
							.getClass().getName());
				}
			}
		}

		List<ArchiveTimeStamp> archiveTimeStamps = SignatureUtil.getUnsignedProperty(signature, ObjectID.id_aa_ets_archiveTimestamp);
		for (ArchiveTimeStamp archiveTimeStamp : archiveTimeStamps) {
			TimeStampToken timeStampToken = archiveTimeStamp.getTimeStampToken();
			if (timeStampToken instanceof TSPTimeStampTokenImpl) {
				try {
					this.archiveTimestamps.add(((TSPTimeStampTokenImpl)timeStampToken).getDEREncoded());
				} catch (TimeStampTokenException e) {
					throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
				}
			}
		}

		List<CounterSignature> counterSignatures = SignatureUtil.getUnsignedProperty(signature, ObjectID.countersignature);
		for (CounterSignature counterSignature : counterSignatures) {
			// Each counter-signature becomes its own XAdESSignatureInfo, so nested
			// counter-signatures are read recursively and any failure in them aborts this
			// constructor too.
			this.counterSignatures.add(new XAdESSignatureInfo((XAdESSignature)counterSignature.getSignature()));
		}

        SigningTime signingTime = (SigningTime)SignatureUtil.getSignedProperty(signature, ObjectID.signingTime);
        if (null != signingTime) {
            this.signingTime = signingTime.getDate();
        }

        // Only the first RevocationValues property is read. A missing list, an empty list or null
        // OCSP values leave ocspValues empty.
        List<RevocationValues> revocationValues = SignatureUtil.getUnsignedProperty(signature, ObjectID.id_aa_ets_revocationValues);
        if (null != revocationValues && revocationValues.size() > 0) {
            List<EncapsulatedOCSPValue> ocspValues = revocationValues.get(0).getOCSPValues();
            if (null != ocspValues) {
                for (EncapsulatedOCSPValue ocspValue : ocspValues) {
                    this.ocspValues.add(ocspValue.getOCSPResponse());
                }
            }
        }

        // find signer's id certificate stored in KeyInfo
        for (Object keyInfoElement : signature.getKeyInfo().getContent()) {
            if (keyInfoElement instanceof X509Data) {
            	// Candidates are collected per X509Data element. Embedded certificates are taken
            	// as they are, issuer-serial references are looked up in the certificate store,
            	// and unresolved references are dropped.
            	List<X509Certificate> certificates = new ArrayList<X509Certificate>();
            	UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();

                for (Object x509DataElement : ((X509Data)keyInfoElement).getContent()) {
                    // X509Certificate type element
                    if (x509DataElement instanceof X509Certificate) {
                    	certificates.add((X509Certificate)x509DataElement);
                    // X509IssuerSerial type element
                    } else if (x509DataElement instanceof X509IssuerSerial) {
                        X509Certificate referencedCertificate = csm.getCertificate(
                            new X500Principal(((X509IssuerSerial)x509DataElement).getIssuerName()),
                                ((X509IssuerSerial)x509DataElement).getSerialNumber());

                        if (null != referencedCertificate) {
                        	certificates.add(referencedCertificate);
                        }
                    }
                }
                // With one candidate it is used directly. With several, they are converted to IAIK
                // certificates and passed to Util.arrangeCertificateChain, and the first element
                // of the arranged chain is taken.
                if (certificates.size() == 1) {
                	this.certificate = certificates.get(0);
                } else if (certificates.size() > 1) {
					try {
						iaik.x509.X509Certificate[] iaikCertificates = CertificateUtils.convert(certificates.toArray(new X509Certificate[0]));
						iaik.x509.X509Certificate[] chain = Util.arrangeCertificateChain(iaikCertificates, false);
                		this.certificate = chain[0];
					} catch (CertificateException e) {
						log.error("Błąd podczas budowania ścieżki certyfikacji na "
								+ "podstawie certyfikatów znajdujących się w podpisie", e);
					}
                	// If arranging the chain failed, the first collected candidate is used, so a
                	// non-empty candidate list always yields a certificate.
                	if (this.certificate  == null) {
						this.certificate = certificates.get(0);
                	}
                }
            }

            // Stops at the first KeyInfo element that produced a certificate, so later X509Data
            // elements are never consulted.
            if (null != certificate) {
                break;
            }
        }

        List<DataObjectFormat> dataObjectFormats = SignatureUtil.getDataObjectFormats(signature);
        List<javax.xml.crypto.dsig.Reference> references = signature.getSignedInfo().getReferences();

        try {
            if (null != references) {
	            for (javax.xml.crypto.dsig.Reference reference : references) {
	                String uriString = reference.getURI();
					// Only references that have a URI and whose Type is absent, the Object type or
					// the enveloped-signature type become signed data references. Others, such as
					// the SignedProperties reference, are skipped.
					if ((null == reference.getType() || reference.getType().equals("http://www.w3.org/2000/09/xmldsig#Object") ||
							reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) && null != uriString) {

						DataObjectFormat foundDataObjectFormat = null;

	                    // A DataObjectFormat is matched when its ObjectReference equals '#' plus
	                    // the reference Id. For example, a reference with Id r1 matches an
	                    // ObjectReference of #r1, and only the first match is used.
	                    for (DataObjectFormat dataObjectFormat : dataObjectFormats) {
	                        String objectReference = dataObjectFormat.getObjectReference().getURI();
	                        
	                        if (null != objectReference && objectReference.equals("#" + reference.getId())) {
	                            foundDataObjectFormat = dataObjectFormat;
	                            break;
	                        }
	                    }

	                    SignedDataReference sdr = null;
	                    // When a format matched, the file name is derived from its Description
	                    // through MIMEUtils.getContentDispositionFilename. Otherwise the
	                    // three-argument constructor is used without a name.
	                    if (null != foundDataObjectFormat) {
	                        sdr = new SignedDataReference(new URI(uriString), 
	                        		reference.getDigestValue(), 
									reference.getId(),
									MIMEUtils.getContentDispositionFilename(foundDataObjectFormat.getDescription()));
	                    } else {
	                        sdr = new SignedDataReference(new URI(uriString), 
	                        		reference.getDigestValue(), 
									reference.getId());
	                    }
	                    
	                    sdr.setTransforms(reference.getTransforms());
	                    this.signedDataReferences.add(sdr);
	                }
	            }
            }
        } catch (URISyntaxException e) {
            // A malformed reference URI aborts the whole construction rather than skipping just
            // that reference.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e
                    .getClass().getName());
        }
    }

	public String getId() {
		return this.id;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	public List<SignatureInfo> getCounterSignatures() {
        return this.counterSignatures;
    }

	public Date getSigningTime() {
		return this.signingTime;
	}

	public List<SignedDataReference> getSignedDataReferences() {
		return this.signedDataReferences;
	}
	
	public List<byte[]> getOCSPValues() {
		return this.ocspValues;
	}
	
	public List<byte[]> getSignatureTimeStamps() {
		return this.signatureTimeStamps;
	}

	/**
	 * Returns the first signature time stamp in DER form, or null when the signature has none.
	 */
	public byte[] getFirstTimeStamp() {
		if (this.signatureTimeStamps.size() > 0)
			return this.signatureTimeStamps.get(0);
		return null;
	}

	/**
	 * Returns the first reference URI that is neither empty nor an internal fragment. For example,
	 * with references #obj1 and doc.xml it returns doc.xml, and it returns null if all are
	 * internal.
	 */
	public URI getURI() {
        for (SignedDataReference reference : signedDataReferences) {
            String uriString = reference.getURI().toString();
            
            // nie bierzemy URI do wewnetrznych referencji
            if (null != uriString && !uriString.equals("") && !uriString.startsWith("#")) return reference.getURI();
        }

        return null;
    }

	public String toString() {
		if (this.getId() != null) {
			// With an id present, shows the signer's subject and serial number followed by the id
			// in parentheses. Without one, it falls back to Object.toString.
			return "" + CertificateInfoUtil.getSubjectAndSerialNumberString(this.getCertificate()) + " (" + this.getId() + ")";
		} else {
			return super.toString();
		}
	}

	@Override
	public String getContentFileName() {
		// Always null; file names are carried per reference in signedDataReferences instead.
		return null;
	}

	@Override
	public List<byte[]> getArchiveTimeStamps() {
		return this.archiveTimestamps;
	}

	@Override
	public List<Integer> getAnnotations() {
		// XAdES signatures carry no annotations here, so an immutable empty list is returned.
		return Collections.emptyList();
	}

	@Override
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
}
