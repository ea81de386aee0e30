/*
 * Implements UniSMime with the IAIK S/MIME classes and JavaMail. Generation runs from the public
 * overloads through generateMessage, which validates the parameters and can fill in a missing
 * sender from the certificate. It then calls generateSignedMessage, which has createSignedContent
 * build and sign a multipart of text and attachments, wraps it in Triple-DES encryption when
 * recipients are given, and writes a new MimeMessage. The FromMime overloads instead parse an
 * existing message, sign its body in signMimeMessage and encrypt it the same way. getSMimeInfo and
 * verifySMime parse a signed message and read or check its signers; the signing paths close the
 * output stream they are given.
 */
package pl.pelritec.procertum.smime;

import iaik.apps.util.passphrase.Util;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeBodyPart;
import iaik.smime.SMimeMultipart;
import iaik.smime.SMimeParameters;
import iaik.smime.SharedFileInputStream;
import iaik.smime.SignedContent;
import iaik.smime.ess.utils.ESSUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.principal.PrincipalUtils;

class SMimeGenerator implements UniSMime {

    private static final Logger logger = LoggerFactory.getLogger(SMimeGenerator.class);

    static {
        // Runs once when the class is loaded, so it takes effect before any instance builds or
        // parses a message.
        CommandMap.initDefaultCommandMap();
    }

	/**
	 * Signed only: the null recipient list makes generateSignedMessage skip the encryption layer.
	 */
	@Override
    public void generateSMime(SMimeGenerationParams smimeParams, X509Certificate senderCert, PrivateKey senderKey, OutputStream os) throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException {
		generateMessage(smimeParams, senderCert, senderKey, null, os, true);
	}

	@Override
    public void generateSMime(SMimeGenerationParams smimeParams, X509Certificate senderCert, PrivateKey senderKey, List<X509Certificate> recipientCerts, OutputStream os) throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException {
        generateMessage(smimeParams, senderCert, senderKey, recipientCerts, os, true);
	}
	
	/**
	 * Behaves exactly like the signed-only generateSMime overload, passing a null recipient list.
	 */
	@Override
    public void generate(SMimeGenerationParams smimeParams, X509Certificate senderCert, PrivateKey senderKey, OutputStream os) throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException {
        generateSMime(smimeParams, senderCert, senderKey, null, os);
	}

    @Override
    public void generateMime(SMimeGenerationParams smimeParams, OutputStream os) throws NoSuchAlgorithmException, CertificateEncodingException, CertificateException, MessagingException, IOException {
        generateMessage(smimeParams, null, null, null, os, false);

    }

    /**
     * Validates every input before any cryptographic work, then dispatches on isSmime. The
     * certificate and key are required only when isSmime is true. A null recipient, subject, text
     * or output stream raises IllegalArgumentException rather than failing later inside JavaMail.
     */
    private void generateMessage(SMimeGenerationParams smimeParams, X509Certificate senderCert, PrivateKey senderKey, List<X509Certificate> recipientCerts, OutputStream os, boolean isSmime) throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException {
        if (null == senderCert && isSmime) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == senderKey && isSmime) {
            throw new IllegalArgumentException("privateKey is null");
        }
        // With no sender set, the emailAddress attribute of the certificate subject is used and
        // written back into smimeParams, so the caller's object is changed; without a certificate
        // there is nothing to fall back on.
        if (null == smimeParams.getSender()) {
            if (null == senderCert) {
                throw new IllegalArgumentException("sender param is null");
            }
            logger.info(senderCert.getSubjectDN().getName());
            String senderEmail = PrincipalUtils.getElementsValues(senderCert.getSubjectX500Principal(), ObjectID.emailAddress);


            // An address that is absent or only whitespace counts as missing and is rejected with
            // the same message as a null sender.
            if(senderEmail != null && senderEmail.trim().length() > 0) {
                smimeParams.setSender(senderEmail);
            } else {
                throw new IllegalArgumentException("sender param is null");
            }
        }
        if (null == smimeParams.getRecipient()) {
            throw new IllegalArgumentException("recipient param is null");
        }
        if (null == smimeParams.getSubject()) {
            throw new IllegalArgumentException("subject param is null");
        }
        if (null == smimeParams.getText()) {
            throw new IllegalArgumentException("text param is null");
        }
        if (null == os) {
            throw new IllegalArgumentException("os is null");
        }


        if (isSmime) {
            try {
                generateSignedMessage(smimeParams, senderCert, senderKey, recipientCerts, os);
            } catch (PKIException e) {
                // PKIException from createSignedContent is wrapped as MessagingException, because
                // the public methods do not declare PKIException.
                throw new MessagingException("Błąd podczas generowania podpisanej wiadomości", e);
            }
        }
        else {
            generateMimeInternal(smimeParams, os);
        }
    }

    private void generateMimeInternal(SMimeGenerationParams smimeParams, OutputStream os) {
        throw new RuntimeException("Metoda generateMimeInternal nie jest zaimplementowana");
    }


    private void generateSignedMessage(SMimeGenerationParams smimeParams, X509Certificate senderCert, PrivateKey senderKey, List<X509Certificate> recipientCerts, OutputStream os) throws CertificateEncodingException, CertificateException, NoSuchAlgorithmException, MessagingException, IOException, PKIException {
        // The JCA certificate is rebuilt as an IAIK certificate from its DER encoding, since
        // createSignedContent and the IAIK signer calls take that type.
        iaik.x509.X509Certificate signedMessageCertificate = new iaik.x509.X509Certificate(senderCert.getEncoded());

        SignedContent signedContent = null;
        EncryptedContent encryptedContent = null;

        // The content is signed first; when recipients exist, the signed object becomes the
        // payload of the encryption, so a recipient decrypts and then verifies.
        signedContent = createSignedContent(smimeParams, senderKey, signedMessageCertificate);

        // smime and contentType always describe the outermost layer, the signed object or its
        // encrypted wrapper, which becomes the message body.
        Object smime = signedContent;
        String contentType = signedContent.getContentType();

        // A null or empty list means the message is signed only.
        boolean encrypt = recipientCerts != null && recipientCerts.size() > 0;
        if (encrypt) {
            // create encrypted data
            encryptedContent = new EncryptedContent(signedContent);

            // add recipients
            for (X509Certificate recipientCert : recipientCerts) {
                // Each recipient gets the content key wrapped for its RSA public key; every call
                // receives its own copy of the shared AlgorithmID constant.
                encryptedContent.addRecipient(ESSUtil.convertCertificate(recipientCert), (AlgorithmID) AlgorithmID.rsaEncryption.clone()); //NON-NLS
            }

            // The content is encrypted with Triple-DES in CBC mode; the key length is 24*8 = 192
            // bits, i.e. 24 key bytes.
            encryptedContent.setEncryptionAlgorithm((AlgorithmID) AlgorithmID.des_EDE3_CBC.clone(), 24*8); //NON-NLS

            smime = encryptedContent;
            contentType = encryptedContent.getContentType();
        }

        // The session is only used to construct the message; no mail transport is opened here.
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage msg = new MimeMessage(session);
        // Headers from signedContent are applied before setContent installs the signed or
        // encrypted object under the outer content type.
        signedContent.setHeaders(msg);

        msg.setContent(smime, contentType);
        msg.setFrom(new InternetAddress(smimeParams.getSender()));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(smimeParams.getRecipient()));
        msg.setSubject(smimeParams.getSubject(), "UTF-8");

        // saveChanges updates the derived headers before serialisation; afterwards os is flushed
        // and closed, so the caller cannot append to it.
        msg.saveChanges();
        msg.writeTo(os);
        os.flush();
        os.close();
    }


    /**
     * Builds the signed payload: a multipart whose first part is the UTF-8 text and whose
     * following parts are the attachments in list order, signed by senderKey with SHA-256 and RSA.
     * The content type defaults to text/plain and always gets "; charset=UTF-8" appended, matching
     * the UTF-8 bytes, so text/html becomes "text/html; charset=UTF-8". It is protected, so a
     * subclass can supply other signed content.
     */
    protected SignedContent createSignedContent(SMimeGenerationParams smimeParams, PrivateKey senderKey, iaik.x509.X509Certificate signedMessageCertificate) throws MessagingException, CertificateEncodingException, CertificateException,
			NoSuchAlgorithmException, UnsupportedEncodingException, PKIException {
		SignedContent signedContent;

        String contentType = smimeParams.getContentType();
        if (contentType == null) {
            contentType =  "text/plain";
        }
		
		signedContent = new SignedContent(true);
		SMimeParameters.useNewContentTypes(true);

        byte[] content = smimeParams.getText().getBytes("UTF-8"); //NON-NLS
		
			ByteArrayDataSource source = new ByteArrayDataSource(content, contentType);

				DataHandler dataHandler = new DataHandler(source);
        				
        		SMimeBodyPart bodyPart = new SMimeBodyPart();
        		bodyPart.setDataHandler(dataHandler);
        		// Text and attachments are sent base64-encoded, so non-ASCII and binary bytes pass
        		// unchanged through the signed structure.
        		bodyPart.setHeader("Content-Transfer-Encoding", "base64"); //NON-NLS
        		bodyPart.setHeader("Content-Type", contentType +"; charset=UTF-8");  //NON-NLS
        		bodyPart.setHeader("Content-Disposition", "inline;"); //NON-NLS

        		Multipart fullmp = new SMimeMultipart();
        		fullmp.addBodyPart(bodyPart);

        		List<Attachment> attachments = smimeParams.getAttachments();
        		// A null attachment list is allowed and leaves a multipart holding only the text
        		// part.
        		if (attachments != null) {
        		    for (Attachment attachment : attachments) {
    	                ByteArrayDataSource attachmentSource = new ByteArrayDataSource(attachment.getData(), attachment.getContentType());
    	                DataHandler attachmentHandler = new DataHandler(attachmentSource);
    	                
    	                SMimeBodyPart attachmentBodyPart = new SMimeBodyPart();
    	                attachmentBodyPart.setDataHandler(attachmentHandler);
    	                attachmentBodyPart.setHeader("Content-Transfer-Encoding", "base64"); //NON-NLS
    	                attachmentBodyPart.setHeader("Content-Type", attachment.getContentType());
    	                attachmentBodyPart.setHeader("Content-Disposition", "attachment; filename=" + attachment.getFileName());
    	                
    	                fullmp.addBodyPart(attachmentBodyPart);
                    }
        		}

        		// The whole multipart, under its own content type, becomes the data that is
        		// signed.
        		signedContent.setDataHandler(new DataHandler(fullmp, fullmp.getContentType()));

		signedContent.addSigner(senderKey, signedMessageCertificate, AlgorithmID.sha256, AlgorithmID.rsaEncryption);

        UniCertificateStoreManager manager = UniCertificateStoreManagerFactory.getInstance();
        // The signer's certification path from the certificate store manager is converted and
        // embedded, so the message carries the chain and not just the signer certificate; a
        // failure to build the path propagates out of this method.
        signedContent.setCertificates(CertificateUtils.convert(manager.getCertificationPath(signedMessageCertificate).toArray()));

        return signedContent;
	}
	
	@Override
    public void generateSMimeFromMime(File mimeMessageFile, X509Certificate senderCert, PrivateKey senderKey, OutputStream os) throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException {
    	// Delegates with a null list, giving a signed-only message.
    	generateSMimeFromMime(mimeMessageFile, senderCert, senderKey, null, os);
	}

	@Override
    public void generateSMimeFromMime(File mimeMessageFile, X509Certificate senderCert, PrivateKey senderKey, List<X509Certificate> recipientCerts, OutputStream os) throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException {
		// The file stream is closed in finally on success and on failure; os is closed by the
		// inner method when writing succeeds.
		SharedFileInputStream mimeIS = new SharedFileInputStream(mimeMessageFile);
		try {
			generateSMimeFromMime(mimeIS, senderCert, senderKey, recipientCerts, os);
		} finally {
			mimeIS.close();
		}
	}

	@Override
    public void generateSMimeFromMime(InputStream is, X509Certificate senderCert, PrivateKey senderKey, OutputStream os) throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException {
		generateSMimeFromMime(is, senderCert, senderKey, null, os);
	}
	
    /**
     * Re-signs an existing message in place: the parsed MimeMessage keeps its own headers, such as
     * From, To and Subject, and only its body is replaced by the signed, optionally encrypted
     * content. The input stream is parsed by the MimeMessage constructor and left open for the
     * caller.
     */
    @Override
    public void generateSMimeFromMime(InputStream mimeMessageIS, X509Certificate senderCert, PrivateKey senderKey, List<X509Certificate> recipientCerts, OutputStream os) throws NoSuchAlgorithmException, CertificateException,
            IOException, MessagingException {
		logger.debug("Generowanie S/MIME z MIME");				
		SignedContent signedContent = null;
		EncryptedContent encryptedContent = null;

		// senderCert must be non-null; it is converted to the IAIK type before the message is
		// parsed.
		iaik.x509.X509Certificate signedMessageCertificate = new iaik.x509.X509Certificate(senderCert.getEncoded());
		String mimeText = null;
		
		Session session = Session.getInstance(new Properties());
		MimeMessage mimeMessage = new MimeMessage(session, mimeMessageIS);
		String contentType = mimeMessage.getContentType();
		// The check is by prefix, so parameters after the type are allowed: "text/plain;
		// charset=UTF-8" passes, while "multipart/alternative" is rejected with
		// IllegalArgumentException.
		if (!contentType.startsWith("text/plain") && !contentType.startsWith("text/html") && !contentType.startsWith("multipart/mixed")) {
			throw new IllegalArgumentException("Obsługiwane są tylko wiadomości w formacie text/plain, text/html lub multipart/mixed. ContentType: " + mimeMessage.getContentType());
		}
		signedContent = signMimeMessage(mimeMessage, senderKey, signedMessageCertificate);
		
		Object smime = signedContent;
		String newContentType = signedContent.getContentType();
				
		// Encryption matches generateSignedMessage: RSA key transport for each recipient and
		// Triple-DES with a 192-bit key.
		boolean encrypt = recipientCerts != null && recipientCerts.size() > 0;
		if (encrypt) {
            // create encrypted data
            encryptedContent = new EncryptedContent(signedContent);
            // add recipients
            for (X509Certificate recipientCert : recipientCerts) {
                encryptedContent.addRecipient(ESSUtil.convertCertificate(recipientCert), (AlgorithmID) AlgorithmID.rsaEncryption.clone()); //NON-NLS
            }

            encryptedContent.setEncryptionAlgorithm((AlgorithmID) AlgorithmID.des_EDE3_CBC.clone(), 24*8); //NON-NLS

            smime = encryptedContent;
            newContentType = encryptedContent.getContentType();
        }

		// Headers from the signed content are applied to the parsed message first; setContent then
		// replaces its original body.
		signedContent.setHeaders(mimeMessage);
		mimeMessage.setContent(smime, newContentType);
        mimeMessage.saveChanges();
        mimeMessage.writeTo(os);
        os.flush();
        os.close();
        
        logger.debug("Generowanie S/MIME z MIME zakończone");
	}
    
    /**
     * Wraps the parsed message body in a single SMimeMultipart and signs it with SHA-256 and RSA.
     * Unlike createSignedContent, only the signer certificate is embedded, not its certification
     * path.
     */
    private SignedContent signMimeMessage(MimeMessage mimeMessage, PrivateKey senderKey, iaik.x509.X509Certificate signedMessageCertificate) throws MessagingException,
            CertificateEncodingException, CertificateException, NoSuchAlgorithmException, IOException {
        logger.debug("Signing MimeMessage...");
        if (mimeMessage == null) {
            throw new IllegalArgumentException("mimeMessage is null");
        }    

        SignedContent signedContent = new SignedContent(true);
        SMimeParameters.useNewContentTypes(true);
        
        logger.debug("Getting MimeMessage content...");
        Object ooContent = mimeMessage.getContent();
		logger.debug("MimeMessage content type: {}", mimeMessage.getContentType());
		logger.debug("MimeMessage content value: {}", ooContent);
		logger.debug("MimeMessage content class: {}", ooContent.getClass().toString());
		// A text/plain or text/html body arrives from JavaMail as a String and is wrapped as one
		// base64 inline part carrying the original content type.
		if (ooContent instanceof String) {
            String content = ooContent.toString();

            ByteArrayDataSource source = new ByteArrayDataSource(content, mimeMessage.getContentType());

            DataHandler dataHandler = new DataHandler(source);

            SMimeBodyPart bodyPart = new SMimeBodyPart();
            bodyPart.setDataHandler(dataHandler);
            bodyPart.setHeader("Content-Transfer-Encoding", "base64"); //NON-NLS
            bodyPart.setHeader("Content-Type", mimeMessage.getContentType());  //NON-NLS
            bodyPart.setHeader("Content-Disposition", "inline;"); //NON-NLS

            Multipart fullmp = new SMimeMultipart();
            fullmp.addBodyPart(bodyPart);
            signedContent.setDataHandler(new DataHandler(fullmp, fullmp.getContentType()));

        } else if (ooContent instanceof MimeMultipart) {
            // the whole multipart is wrapped as a single body part
            MimeMultipart mimeBodyParts = (MimeMultipart) ooContent;
            // A multipart/mixed message, accepted by the caller's type check, ends up here with
            // its original parts nested unchanged.
            SMimeMultipart multipart = new SMimeMultipart();

            SMimeBodyPart attachmentPart = new SMimeBodyPart();
            attachmentPart.setContent(mimeBodyParts);

            multipart.addBodyPart(attachmentPart);
            signedContent.setDataHandler(new DataHandler(multipart, multipart.getContentType()));

        } else {
            // Any other content class is refused with IllegalArgumentException.
            throw new IllegalArgumentException("Not supported message content class type: " + ooContent.getClass().getSimpleName());
        }
        
        // A fresh copy of the signer certificate is made from its encoding and serves both as the
        // embedded certificate and as the signer's certificate.
        iaik.x509.X509Certificate[] signerCerts = new iaik.x509.X509Certificate[1];
        signerCerts[0] = new iaik.x509.X509Certificate(signedMessageCertificate.getEncoded());
        
        signedContent.setCertificates(signerCerts);
        signedContent.addSigner(senderKey, signerCerts[0], AlgorithmID.sha256, AlgorithmID.rsaEncryption);
        
        logger.debug("Signing...");
        // Writing to a stream that discards everything makes the signing happen here, so problems
        // with the key or certificate are raised inside this method.
        signedContent.writeTo(new NullOutputStream());
        logger.debug("Signing OK");

        return signedContent;
	}
	
	@Override
    public SMimeInfo getSMimeInfo(File sMimeFile) throws MessagingException, IOException {
		// Closed in finally, because getSMimeInfo(InputStream) does not close the stream it reads.
		SharedFileInputStream sMimeIS = new SharedFileInputStream(sMimeFile);
		try {
			return getSMimeInfo(sMimeIS);
		} finally {
			sMimeIS.close();
		}
	}
	
    @Override
    public SMimeInfo getSMimeInfo(InputStream smimeIS) throws MessagingException, IOException {
		logger.debug("Pobieranie informacji o wiadomości");
		SMimeInfo sMimeInfo = new SMimeInfo();

		Properties props = new Properties();
		Session session = Session.getDefaultInstance(props, null);
		MimeMessage msg = new MimeMessage(session, smimeIS);

		logger.debug("Typ wiadomości: {}", msg.getContentType());
		
		sMimeInfo.setFrom(msg.getFrom());
		logger.debug("Nadawca: {}", msg.getFrom());
		sMimeInfo.setRecipients(msg.getAllRecipients());
		logger.debug("Odbiorca: {} ", msg.getAllRecipients());
		sMimeInfo.setSubject(msg.getSubject());
		logger.debug("Temat: {}", msg.getSubject());
		
		Object sMimeContent = msg.getContent();		
		
		if (sMimeContent instanceof SignedContent) {
			SignedContent signedContent = (SignedContent) sMimeContent;
			logger.debug("SMimeType: {}, ContentType: {}", signedContent.getSMimeType(), signedContent.getContentType());
			logger.debug("Pobieranie informacji o podpisujących");
			
			for (SignerInfo signerInfo : signedContent.getSignerInfos()) {
				
				String signer = Util.fixString(signerInfo.getSignerIdentifier().toString());
				logger.debug("Znaleziono podpisującego: {}", signer);
				
				iaik.x509.X509Certificate signCert = null;
				// A CMSException is only logged; the certificate then stays null, so a lookup
				// error and a missing certificate both end in the MessagingException below.
				try {
					signCert = signedContent.getCertificate(signerInfo.getSignerIdentifier());
                } catch (CMSException e) {
                    logger.error("Błąd podczas pobierania certyfikatu z wiadomości", e);
                }
				if (signCert == null) {
					throw new MessagingException("Nie znaleziono certyfikatu we wiadomości. Identyfikator podpisującego: " + signer);
				}

				sMimeInfo.getSigners().add(signCert); 
			}			
		} else {
			throw new MessagingException("Przetwarzana wiadomość nie jest podpisana");
		}
		
		logger.debug("Pobieranie informacji o wiadomości zakończone");
		
		return sMimeInfo;
	}

	@Override
    public void verifySMime(InputStream smimeIS) throws MessagingException, IOException {
		logger.debug("Pobieranie informacji o wiadomości");
		Properties props = new Properties();
		Session session = Session.getDefaultInstance(props, null);
		MimeMessage msg = new MimeMessage(session, smimeIS);

		logger.debug("Typ wiadomości: {}", msg.getContentType());
		logger.debug("Nadawca: {}", msg.getFrom());
		logger.debug("Odbiorca: {} ", msg.getAllRecipients());
		logger.debug("Temat: {}", msg.getSubject());
		
		Object sMimeContent = msg.getContent();		
		
		if (sMimeContent instanceof SignedContent) {
			SignedContent signedContent = (SignedContent) sMimeContent;
			if (signedContent.getSignerInfos().length!=1) {
				throw new MessagingException("Message signed by multiple signers is not supported");
			}
			iaik.x509.X509Certificate clientCert = null;
			try {
				logger.debug("Weryfikacja wiadomości...");
				clientCert = signedContent.verify();
				logger.debug("Wiadomość poprawnie zweryfikowana");
			} catch (CMSSignatureException e) {
				logger.error("Błąd podczas weryfikacji wiadomości", e);
				throw new MessagingException("Błąd podczas weryfikacji wiadomości. Wiadomość została zmieniona");
			}

			// The certification path is built only to show that one exists; its value is
			// discarded, and a failure of any type is turned into MessagingException.
			UniCertificateStoreManager storeManager = UniCertificateStoreManagerFactory.getInstance();
			try {
				storeManager.getCertificationPath(clientCert);
            } catch (Exception e) {
                logger.error("Błąd podczas budowania ścieżki certyfikacji podpisującego wiadomość", e);
                throw new MessagingException("Błąd podczas budowania ścieżki certyfikacji podpisującego wiadomość", e);
            }
			
		} else {
			throw new MessagingException("Message is not signed");
		}		
	}
}
