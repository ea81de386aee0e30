/*
 * Builds a read-only summary of a parsed EncryptedData for the EncryptedDataInfo interface. The
 * constructor copies the id and algorithm, records whether the ciphertext is inline, and creates
 * one recipient entry per EncryptedKey found in the KeyInfo. Each recipient entry captures its own
 * id, algorithm, inline wrapped-key bytes and the first X509Data of its KeyInfo.
 */
package pl.pelritec.procertum.xmlenc;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.CipherValue;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;


public class UniXMLEncEncryptedDataInfo implements EncryptedDataInfo {
	private String id;

	private static class UniXMLEncEncryptedDataRecipientInfo implements EncryptedDataRecipientInfo {
		private String id;
		private String algorithm;
		private X509Data x509Data = null;
		private byte[] encryptedKey;

		/**
		 * The algorithm stays null without an EncryptionMethod, the key bytes stay null unless the
		 * cipher data is a CipherValue, and x509Data stays null without KeyInfo or X509Data; only
		 * the first X509Data is kept.
		 */
		UniXMLEncEncryptedDataRecipientInfo(EncryptedKey encryptedKey) {
			this.id = encryptedKey.getId();
			algorithm = null == encryptedKey.getEncryptionMethod() ? null : encryptedKey.getEncryptionMethod().getAlgorithm();
			CipherData cData = encryptedKey.getCipherData();
			if(cData instanceof CipherValue) 
				this.encryptedKey = ((CipherValue)cData).getValue();
			KeyInfo kInfo = encryptedKey.getKeyInfo();
			if(null == kInfo)
				return;
			List kiContent = kInfo.getContent();
			for (Object contentItem : kiContent) {
				XMLStructure s = (XMLStructure) contentItem;
				if(s instanceof X509Data) {
					x509Data = (X509Data)s;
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

		/**
		 * Scans the kept X509Data and returns its first X509Certificate, skipping other content
		 * such as subject names; null when nothing qualifies.
		 */
		public X509Certificate getX509Certificate() {
			if(null == x509Data)
				return null;
			List content = x509Data.getContent();
			for (Object object : content) {
				if(object instanceof X509Certificate)
					return (X509Certificate)object;
			}
			return null;
		}

		public byte[] getEncryptedKey() {
			return encryptedKey;
		}
	}

	private String format = "XMLEnc";
	private String algorithm;
	private boolean inclusive;
	private List<EncryptedDataRecipientInfo> recipientInfos;

	public UniXMLEncEncryptedDataInfo(EncryptedData encryptedData) {
		recipientInfos = new ArrayList<EncryptedDataRecipientInfo>();
		id = encryptedData.getId();
		algorithm = null == encryptedData.getEncryptionMethod() ? null : encryptedData.getEncryptionMethod().getAlgorithm();
		CipherData cData = encryptedData.getCipherData();
		// True only when the ciphertext is carried inline as a CipherValue; any other kind of
		// CipherData makes it false.
		inclusive = cData instanceof CipherValue;
		KeyInfo kInfo = encryptedData.getKeyInfo();
		// Without KeyInfo the recipient list stays empty, never null.
		if(null == kInfo)
			return;
		List kiContent = kInfo.getContent();
		for (Object contentItem : kiContent) {
			XMLStructure s = (XMLStructure) contentItem;
			// Other KeyInfo items are ignored, and recipients keep the order of their EncryptedKey
			// entries.
			if(s instanceof EncryptedKey) {
				recipientInfos.add(new UniXMLEncEncryptedDataRecipientInfo((EncryptedKey)s));
			}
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

	/**
	 * Returns the list held by this object itself, so changes made through it are seen by later
	 * callers.
	 */
	public List<EncryptedDataRecipientInfo> getRecipientInfos() {
		return recipientInfos;
	}
}
