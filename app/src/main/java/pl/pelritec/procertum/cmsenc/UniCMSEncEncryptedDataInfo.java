/*
 * Builds a read-only summary of a parsed CMS EnvelopedData: the name of the content encryption
 * algorithm, whether the ciphertext is embedded, and one entry per recipient. The constructor
 * re-parses the originator certificates into IAIK form and hands them to each nested recipient
 * entry. Each entry records its key encryption algorithm, its encrypted key, and the first
 * originator certificate that one of its identifiers matches.
 */
package pl.pelritec.procertum.cmsenc;

import iaik.cms.CertificateIdentifier;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.EnvelopedData;
import iaik.cms.KEKRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;

public class UniCMSEncEncryptedDataInfo implements EncryptedDataInfo {

	private static class UniCMSEncEncryptedDataRecipientInfo implements EncryptedDataRecipientInfo {

		private String                 id             = "";
		private String                 algorithm;
		private X509Certificate        certificate    = null;
		private byte[]                 encryptedKey;

		private X509Certificate findIdentifiedCertificate(X509Certificate[] certificates,
				CertificateIdentifier certificateIdentifier) {
			for (X509Certificate certificate : certificates) {
				if (certificateIdentifier.identifiesCert(certificate))
					return certificate;
			}
			return null;
		}

		public UniCMSEncEncryptedDataRecipientInfo(RecipientInfo recipientInfo,
				X509Certificate[] certificates) {
			
			this.algorithm = recipientInfo.getKeyEncryptionAlgorithm().getName();

			if( RecipientInfo.KEY_TRANSPORT_RECIPIENT_INFO == recipientInfo.getRecipientInfoType() ) {
				// Only key-transport and KEK recipients supply an encrypted key; for any other
				// recipient type, getEncryptedKey returns null.
				this.encryptedKey = ((KeyTransRecipientInfo)recipientInfo).getEncryptedKey();
			} else
			if( RecipientInfo.KEK_RECIPIENT_INFO == recipientInfo.getRecipientInfoType() ) {
				this.encryptedKey = ((KEKRecipientInfo)recipientInfo).getEncryptedKey();
			}
				
			// Identifiers are tried in order and the first one that matches an originator
			// certificate wins; certificate stays null when none match.
			for (KeyIdentifier keyIdentifier : recipientInfo
					.getRecipientIdentifiers()) {
				if (keyIdentifier instanceof CertificateIdentifier) {
					CertificateIdentifier certificateIdentifier = (CertificateIdentifier) keyIdentifier;
					this.certificate = findIdentifiedCertificate(certificates,
							certificateIdentifier);
					if (null != this.certificate)
						break;
				}
			}
		}

		public String getId() {
			return id;
		}

		public String getAlgorithm() {
			return algorithm;
		}

		public java.security.cert.X509Certificate getX509Certificate() {
			return certificate;
		}

		public byte[] getEncryptedKey() {
			return encryptedKey;
		}
	}

	private String                         id               = "";
	/**
	 * The format is a fixed label, and id is never assigned, so it stays empty.
	 */
	private String                         format           = "CMSEnc";
	private String                         algorithm;
	private boolean                        inclusive;
	private List<EncryptedDataRecipientInfo> recipientInfos = new ArrayList<EncryptedDataRecipientInfo>();

	public UniCMSEncEncryptedDataInfo(EnvelopedData envelopedData)
			throws CertificateEncodingException, CertificateException {

		EncryptedContentInfoStream encryptedContentInfo = envelopedData.getEncryptedContentInfo();
		this.algorithm = encryptedContentInfo.getContentEncryptionAlgorithm().getAlgorithm().getName();
		// True when the ciphertext is embedded, which is the case UniCMSEnc classifies as
		// IMPLICIT.
		this.inclusive = encryptedContentInfo.hasContent();

		Certificate[] certificates;
		if (envelopedData.getOriginatorInfo() != null && envelopedData.getOriginatorInfo().containsCertificates()) {
			certificates = envelopedData.getOriginatorInfo().getCertificates();
		} else {
			certificates = new Certificate[0];
		}

		// The certificates are re-parsed from their encodings into IAIK form for matching against
		// CertificateIdentifier; an encoding or parse failure propagates out of the constructor.
		X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
		for (int i=0; i<certificates.length; i++) {
			x509Certificates[i] = 
				new X509Certificate(certificates[i].getEncoded());
		}
		
		RecipientInfo[] recipientInfos = envelopedData.getRecipientInfos();
		for (RecipientInfo recipientInfo : recipientInfos) {
			this.recipientInfos.add(new UniCMSEncEncryptedDataRecipientInfo(recipientInfo, x509Certificates));
		}

	}

	public String getId() {
		return id;
	}

	public String getFormat() {
		return format;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public boolean isInclusive() {
		return inclusive;
	}

	public List<EncryptedDataRecipientInfo> getRecipientInfos() {
		return recipientInfos;
	}
}
