/*
 * Builds, signs, optionally encrypts and inspects S/MIME e-mail using IAIK's S/MIME classes on top
 * of JavaMail. Parameter-based generation goes from the public overloads into generate, which
 * validates and fills in the sender, then generateSMimeInternal, which gets a multipart signed
 * body from createSignedContent, wraps it in triple-DES encryption when recipient certificates are
 * given, sets From, To and Subject, and writes the message. The generateSMimeFromMime overloads
 * instead parse an existing message, sign its body with signContent and keep its headers.
 * getSMimeInfo and verifySMime parse a message and read or check its signature. Both writing paths
 * flush and close the caller's output stream.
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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Implementacja interfejsu obluguj¹cego wiadomoœci S/MIME.
 */
class UniSMimeImpl implements UniSMime {
	
	private static final Logger log = LoggerFactory.getLogger(UniSMimeImpl.class);
	
	// Inicjalizacja domyslnej mapy komend
	static {
		// Runs once when the class is first initialized, so it happens before any message here is
		// built or parsed.
		CommandMap.initDefaultCommandMap();
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#generateSMime(pl.pelritec.procertum.smime.SMimeGenerationParams, java.security.cert.X509Certificate, java.security.PrivateKey, java.io.OutputStream)
	 */
	@Override
	public void generateSMime(SMimeGenerationParams params, X509Certificate cert, 
	                          PrivateKey privateKey, OutputStream os)
	throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException {
		generate(params, cert, privateKey, null, os, true);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#generateSMime(pl.pelritec.procertum.smime.SMimeGenerationParams, java.security.cert.X509Certificate, java.security.PrivateKey, java.util.List, java.io.OutputStream)
	 */
	@Override
	public void generateSMime(SMimeGenerationParams params, X509Certificate cert, 
	        				  PrivateKey privateKey, List<X509Certificate> recipients, OutputStream os)
	throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException {
		generate(params, cert, privateKey, recipients, os, true);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#generate(pl.pelritec.procertum.smime.SMimeGenerationParams, java.security.cert.X509Certificate, java.security.PrivateKey, java.io.OutputStream)
	 */
	@Override
	public void generate(SMimeGenerationParams params, X509Certificate cert, 
	                     PrivateKey privateKey, OutputStream os)
	throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException {
		// Delegates with no recipients, so the message is only signed, never encrypted.
		generateSMime(params, cert, privateKey, null, os);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#generateMime(pl.pelritec.procertum.smime.SMimeGenerationParams, java.io.OutputStream)
	 */
	@Override
	public void generateMime(SMimeGenerationParams params, OutputStream os) 
	throws NoSuchAlgorithmException, CertificateEncodingException, 
		   CertificateException, MessagingException, IOException {
		// Passes sign=false with no certificate or key, so params must already carry a sender; it
		// cannot be taken from a certificate here.
		generate(params, null, null, null, os, false);		
	}

	
	/**
	 * Metoda wywo³ywana przez metody generateSMime(...) oraz generateMime(...).
	 * Sprawdza parametry i generuje wiadomoœæ podpisan¹ (S/MIME) lub niepodpisan¹ (MIME).
	 * Jeœli nadawca nie jest ustawiony, pobiera go z adresu e-mail w certyfikacie podpisuj¹cego.
	 * 
	 * @param params
	 * @param cert
	 * @param privateKey
	 * @param recipients
	 *            certyfikaty odbiorców do zaszyfrowania wiadomoœci (mo¿e byæ null)
	 * @param os
	 * @param sign
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws MessagingException
	 * @throws IOException
	 */
	private void generate(SMimeGenerationParams params, X509Certificate cert, 
	                      PrivateKey privateKey, List<X509Certificate> recipients, OutputStream os,
	                      boolean sign)
	throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException {
	    // Certificate and key are required only when signing; the unsigned path accepts both as
	    // null.
	    if (null == cert && sign)
	        throw new IllegalArgumentException("cert is null");

	    if (null == privateKey && sign)
	        throw new IllegalArgumentException("privateKey is null");

	    // When no sender is set it is taken from the emailAddress attribute of the certificate
	    // subject; the value is written back into params, so the caller's object keeps it after
	    // the call.
	    if (null == params.getSender()) {
	    	if (null == cert)
	    		throw new IllegalArgumentException("sender param is null");
	    	String sender;
	    	log.info(cert.getSubjectDN().getName());
	    		sender = PrincipalUtils.getElementsValues(cert.getSubjectX500Principal(), ObjectID.emailAddress);
	    		// A missing, empty or whitespace-only address, for example "  ", is rejected with
	    		// the same message as a missing sender.
	    		if (sender == null || sender.trim().length() <= 0)
	                throw new IllegalArgumentException("sender param is null");
	    		params.setSender(sender);
	    }

	    // These checks run after the sender fallback and before anything is written, so invalid
	    // params never produce partial output on os.
	    if (null == params.getRecipient())
	        throw new IllegalArgumentException("recipient param is null");

	    if (null == params.getSubject())
	        throw new IllegalArgumentException("subject param is null");

	    if (null == params.getText())
	        throw new IllegalArgumentException("text param is null");

	    if (null == os)
	        throw new IllegalArgumentException("os is null");

		if (sign) {
			try {
				generateSMimeInternal(params, cert, privateKey, recipients, os);
			} catch (PKIException e) {
				// PKIException from signing or from the certification-path lookup is rewrapped
				// with its cause, so callers see only the exceptions declared here.
				throw new MessagingException("B\u0142\u0105d podczas generowania podpisanej wiadomo\u015bci", e);
			}
		} else {
            generateMimeInternal(params, os);
	    }
	}

	/**
	 * Metoda wywo³ywana przez
	 * {@linkplain UniSMimeImpl#generateMime(pl.pelritec.procertum.smime.SMimeGenerationParams, 
	 *                            				java.io.OutputStream)}.
	 * Implementuje generowanie MIME-a.
	 */
	private void generateMimeInternal(SMimeGenerationParams params, OutputStream os) {
		throw new RuntimeException("Metoda generateMimeInternal nie jest zaimplementowana");
	}
	
	
	/**
	 * Metoda wywo³ywana przez metody generateSMime(...).
	 * Implementuje domyslne generowanie wiadomoœci w formacie S/MIME.
	 * Dodaje œcie¿kê certyfikacji podpisuj¹cego do wygenerowanej wiadomoœci i, jeœli podano odbiorców, szyfruje wiadomoœæ. 
	 * 
	 * @param params
	 * @param cert 
	 *            certyfikat podpisuj¹cego
	 * @param privateKey 
	 *            klucz prywatny odpowiadaj¹cy certyfikatowi podpisuj¹cego
	 * @param recipients 
	 *            certyfikaty odbiorców (mo¿e byæ null)
	 * @param os
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 * @throws MessagingException
	 * @throws IOException
	 */
	private void generateSMimeInternal(SMimeGenerationParams params, X509Certificate cert, PrivateKey privateKey,List<X509Certificate> recipients, OutputStream os) 
	throws CertificateEncodingException, CertificateException, 
	       NoSuchAlgorithmException, MessagingException, IOException, 
	       PKIException {
	    // Converts the JCA certificate to IAIK's type by round-tripping its DER encoding, since
	    // createSignedContent takes the IAIK class.
	    iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
	    
	    Object content = null;
	    String contentType = null;
	    
	    // content and contentType start as the signed body and are replaced below only when
	    // encrypting.
	    SignedContent sc = createSignedContent(params, privateKey, iaikCert);
	    content = sc;
	    contentType = sc.getContentType();
        
	    // A null list and an empty list both mean sign only; a list of size 0 leaves content as
	    // sc.
	    final boolean doEncrypt = recipients != null && recipients.size() > 0;
	    if (doEncrypt) {
	    	// The encrypted content wraps the already signed content, giving sign-then-encrypt.
	    	EncryptedContent ec = new EncryptedContent(sc);
	    	for (X509Certificate recipientCert : recipients) {
	    		// Each recipient is added for RSA key transport; the algorithm constant is cloned
	    		// so each use gets its own instance instead of the shared static one.
	    		ec.addRecipient(ESSUtil.convertCertificate(recipientCert), (AlgorithmID) AlgorithmID.rsaEncryption.clone());
	    	}
	    	// Content encryption uses triple DES in CBC mode with a 192-bit key.
	    	ec.setEncryptionAlgorithm((AlgorithmID) AlgorithmID.des_EDE3_CBC.clone(), 192);
	    	content = ec;
	    	contentType = ec.getContentType();
	    }
	    
        Properties props = new Properties();
        // Session.getDefaultInstance returns one JVM-wide session once created, so these empty
        // properties only take effect on its first creation.
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage mimeMessage = new MimeMessage(session);
        // Headers from the signed content are copied first; setContent then sets the body and its
        // Content-Type to the signed or encrypted object.
        sc.setHeaders(mimeMessage);
        mimeMessage.setContent(content,contentType);
        mimeMessage.setFrom(new InternetAddress(params.getSender()));
        mimeMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(params.getRecipient()));
        // The subject is encoded as UTF-8 so non-ASCII subjects survive in the header.
        mimeMessage.setSubject(params.getSubject(), "UTF-8");
        // saveChanges makes JavaMail update derived headers such as MIME-Version and Message-ID
        // before writing.
        mimeMessage.saveChanges();
        mimeMessage.writeTo(os);
        os.flush();
        // The caller's stream is closed here, so it cannot be written to after this method
        // returns.
        os.close();
    }

	/**
	 * Builds explicit signed content: a UTF-8 text part plus one base64 part per attachment,
	 * signed with SHA-256 and RSA and carrying the signer's certification path. Being protected,
	 * it can be overridden in a subclass to change how the signed body is built.
	 */
	protected SignedContent createSignedContent(
			SMimeGenerationParams params, 
			PrivateKey privateKey, 
			iaik.x509.X509Certificate cert) 
	throws MessagingException, CertificateEncodingException, 
	       CertificateException, NoSuchAlgorithmException, 
	       UnsupportedEncodingException,
	       PKIException {
		
        // Falls back to text/plain when the params report no content type.
        String contentType = params.getContentType();
        if (contentType == null) {
            contentType = "text/plain";
        }
        // false requests explicit signing, where the content stays readable as the first part of
        // multipart/signed and the signature is a separate part.
        SignedContent sc = new SignedContent(false);
        // This is a static, process-wide switch in the IAIK library; setting it affects every
        // S/MIME object created afterwards in the JVM.
        SMimeParameters.useNewContentTypes(true);
        // Text is always encoded as UTF-8 to match the charset appended to the header below; for
        // example text/html becomes "text/html; charset=UTF-8".
        byte[] textBytes = params.getText().getBytes("UTF-8");
        DataSource dataSource = new ByteArrayDataSource(textBytes, contentType);
        DataHandler dataHandler = new DataHandler(dataSource);
        MimeBodyPart body = new SMimeBodyPart();
        body.setDataHandler(dataHandler);
        // base64 keeps the signed bytes unchanged in transit, since any re-encoding of a signed
        // part would break the signature.
        body.setHeader("Content-Transfer-Encoding","base64");
        body.setHeader("Content-Type", contentType + "; charset=UTF-8");
        body.setHeader("Content-Disposition", "inline;");
        Multipart mp = new SMimeMultipart();
        mp.addBodyPart(body);
        
        List<Attachment> attachments = params.getAttachments();
        // A null list means no attachments, and the text part is then the only part of the
        // multipart.
        if (attachments != null) {
	        Iterator<Attachment> iter = attachments.iterator();
	        while (iter.hasNext()) {
	            Attachment element = iter.next();
	            // Each attachment's bytes and parsed content type form a base64 part marked as an
	            // attachment with its file name.
	            DataSource ds  = new ByteArrayDataSource(element.getData(),element.getContentType());
	            DataHandler dh = new DataHandler(ds);
	            MimeBodyPart attach =  new SMimeBodyPart();
	            attach.setDataHandler(dh);
	            attach.setHeader("Content-Transfer-Encoding","base64");
	            attach.setHeader("Content-Type", element.getContentType());
	            attach.setHeader("Content-Disposition", "attachment; filename="+element.getFileName());
	            mp.addBodyPart(attach);
	            
	        }
        }
        // The multipart's own content type carries its boundary, so it is passed along with the
        // multipart.
        sc.setDataHandler(new DataHandler(mp,mp.getContentType()));
        // Signing uses a SHA-256 digest with RSA, so the private key must be an RSA key matching
        // cert.
        sc.addSigner(privateKey, cert, AlgorithmID.sha256, AlgorithmID.rsaEncryption);
        // The signer's certification path from the certificate store is embedded, so readers such
        // as getSMimeInfo can find the signer's certificate inside the message.
        final CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
        sc.setCertificates(CertificateUtils.convert(path.toArray()));
        return sc;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#generateSMimeFromMime(java.io.File, java.security.cert.X509Certificate, java.security.PrivateKey, java.io.OutputStream)
	 */
	@Override
	public void generateSMimeFromMime(File file, X509Certificate cert,
	        					  PrivateKey privateKey, OutputStream os)
	throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, 
			PKIException {
		generateSMimeFromMime(file, cert, privateKey, null, os);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#generateSMimeFromMime(java.io.File, java.security.cert.X509Certificate, java.security.PrivateKey, java.util.List, java.io.OutputStream)
	 */
	@Override
	public void generateSMimeFromMime(File file, X509Certificate cert,
	        					  PrivateKey privateKey, List<X509Certificate> recipients, OutputStream os)
	throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, 
			PKIException {

		// The file stream is closed in finally even when generation fails; the output stream is
		// closed by the inner overload only when it reaches its end.
		SharedFileInputStream is = new SharedFileInputStream(file);
		try {
			generateSMimeFromMime(is, cert, privateKey, recipients, os);
		} finally {
			is.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#generateSMimeFromMime(java.io.InputStream, java.security.cert.X509Certificate, java.security.PrivateKey, java.io.OutputStream)
	 */
	@Override
	public void generateSMimeFromMime(InputStream is, X509Certificate cert,
	        					  PrivateKey privateKey, OutputStream os)
	throws NoSuchAlgorithmException, CertificateException, IOException, 
			MessagingException, PKIException {
		generateSMimeFromMime(is, cert, privateKey, null, os);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#generateSMimeFromMime(java.io.InputStream, java.security.cert.X509Certificate, java.security.PrivateKey, java.util.List, java.io.OutputStream)
	 */
	@Override
	public void generateSMimeFromMime(InputStream is, X509Certificate cert,
	        					  PrivateKey privateKey, List<X509Certificate> recipients, OutputStream os)
	throws NoSuchAlgorithmException, CertificateException, IOException, 
			MessagingException, PKIException {
		log.debug("Generowanie S/MIME z MIME");
	    Object content = null;
	    String newContentType = null;
	    SignedContent sc = null;
        Properties props = new Properties();
        Session session = Session.getInstance(props);
        // The whole message is parsed from the stream; its headers such as From, To and Subject
        // are kept, since this same object is written out later.
        MimeMessage mimeMessage = new MimeMessage(session, is);
        String contentType = mimeMessage.getContentType();
        // Only four top-level types are accepted, matched as case-sensitive prefixes so parameters
        // still pass, e.g. "text/plain; charset=UTF-8"; anything else, such as "application/pdf",
        // is rejected before signing.
        if (!contentType.startsWith("text/plain")
           && !contentType.startsWith("text/html")
            && !contentType.startsWith("multipart/mixed")
            && !contentType.startsWith("multipart/related")) {
        	throw new IllegalArgumentException(
        	        	              "Obs\u0142ugiwane s\u0105 tylko wiadomo\u015bci w formacie text/plain, text/html lub multipart/mixed."
        	        	              + " ContentType: " + mimeMessage.getContentType());
        } else {
			sc = signContent(mimeMessage, privateKey, cert);
        }
        content = sc;
        newContentType = sc.getContentType();
        
	    // Same rule as parameter-based generation: encryption happens only for a non-empty
	    // recipient list, with RSA key transport per recipient and triple DES for the content.
	    final boolean doEncrypt = recipients != null && recipients.size() > 0;
	    if (doEncrypt) {
	    	EncryptedContent ec = new EncryptedContent(sc);
	    	for (X509Certificate recipientCert : recipients) {
	    		ec.addRecipient(ESSUtil.convertCertificate(recipientCert), (AlgorithmID) AlgorithmID.rsaEncryption.clone());
	    	}
	    	ec.setEncryptionAlgorithm((AlgorithmID) AlgorithmID.des_EDE3_CBC.clone(), 192);
	    	content = ec;
	    	newContentType = ec.getContentType();
	    }
        
        sc.setHeaders(mimeMessage);
        // Replaces only the body and its Content-Type; the original message headers stay in place.
        mimeMessage.setContent(content, newContentType);
        mimeMessage.saveChanges();
        mimeMessage.writeTo(os);
        os.flush();
        os.close();
		log.debug("Generowanie S/MIME z MIME zako\u0144czone");
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#signContent(javax.mail.internet.MimeMessage, java.security.PrivateKey, java.security.cert.X509Certificate)
	 */
	@Override
	public SignedContent signContent(MimeMessage mimeMessage,
		PrivateKey privateKey, X509Certificate cert)
	throws MessagingException, CertificateEncodingException, CertificateException,
		   NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException,
		   PKIException {

			log.debug("Signing MimeMessage...");
	        if (mimeMessage == null) {
	        	throw new IllegalArgumentException("mimeMessage is null");
	        }

			// Same process-wide IAIK switch as in createSignedContent, set again because this
			// public method can be called on its own.
			SMimeParameters.useNewContentTypes(true);

			SignedContent sc = new SignedContent(false);
	        log.debug("Getting MimeMessage content...");
			// getContent decodes the body, so a text body comes back as a String and a multipart
			// body as a MimeMultipart.
			Object content = mimeMessage.getContent();

	        log.debug("MimeMessage content type: {}", mimeMessage.getContentType());
	        log.debug("MimeMessage content value: {}", content);
	        log.debug("MimeMessage content class: {}", content.getClass().toString());
	        
			// Plain text is signed as-is under the message's own content type.
			if (content instanceof String) {
				log.debug("Podpisywana wiadomosc sklada sie tylko z tekstu");
				sc.setDataHandler(new DataHandler(content, mimeMessage.getContentType()));
			} else if (content instanceof MimeMultipart) {
				MimeMultipart mp = (MimeMultipart) content;
				// A multipart holding just one text part is signed as that part alone; e.g.
				// multipart/mixed with a single text/plain part yields a signed text/plain body
				// without the multipart wrapper.
				if (containsTextOnly(mp)) {
					BodyPart part = mp.getBodyPart(0);
					ContentType partContentType = new ContentType(part.getContentType());
					if ("text".equalsIgnoreCase(partContentType.getPrimaryType())) {
						log.debug("Podpisywana wiadomosc sklada sie tylko z tekstu zakodowanego jako multipart");
						sc.setDataHandler(part.getDataHandler());
					} else {
						// A single part that decodes to a String but whose primary type is not
						// text is handled like a mixed multipart.
						processMixedMultipart(mimeMessage, sc);
					}
				} else {
					processMixedMultipart(mimeMessage, sc);
				}
			} else {
				// Any other body class, such as a stream for a binary top-level type, is rejected.
				throw new IllegalArgumentException("Not supported message content class type: " + content.getClass().getSimpleName());
			}

				// Embeds the signer's certification path, as createSignedContent does.
				final CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
				sc.setCertificates(CertificateUtils.convert(path.toArray()));

				sc.addSigner(privateKey, ESSUtil.convertCertificate(cert), AlgorithmID.sha256, AlgorithmID.rsaEncryption);

				log.debug("Signing...");
				// Writes the signed content into a stream that discards all bytes; the signature
				// is produced by this write, so signing failures surface here rather than when the
				// caller writes the message.
				sc.writeTo(new NullOutputStream());
				log.debug("Signing OK");
				// Copies the signed content's headers onto the message so it is ready to take sc
				// as its body.
				sc.setHeaders(mimeMessage);

			return sc;

	}

	/**
	 * Handles bodies with several parts by signing the message's own multipart data source rather
	 * than a rebuilt multipart, so the parts are signed as they appear in the source.
	 */
	private void processMixedMultipart(MimeMessage mimeMessage, SignedContent sc)
	throws IOException, MessagingException {
		log.debug("Podpisywana wiadomosc sklada sie z wielu czesci multipart");
		mimeMessage.writeTo(new NullOutputStream());
		SMimeMultipart sMimeMultipart = new SMimeMultipart(mimeMessage.getDataHandler().getDataSource());
		sc.setDataHandler(new DataHandler(sMimeMultipart, sMimeMultipart.getContentType()));
	}

	/**
	 * True only for exactly one part whose decoded content is a String; zero parts, two or more
	 * parts, or a single binary part give false.
	 */
	private boolean containsTextOnly(MimeMultipart mp) throws MessagingException, IOException {
		int count = mp.getCount();
		if (count != 1) {
			return false;
		} else {
			BodyPart bodyPart = mp.getBodyPart(0);
			Object partContent = bodyPart.getContent();
			return partContent instanceof String;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#getSMimeInfo(java.io.File)
	 */
	@Override
	public SMimeInfo getSMimeInfo(File file) throws MessagingException, IOException {
		// The stream is closed in finally whether parsing succeeds or fails.
		SharedFileInputStream is = new SharedFileInputStream(file);
		try {
			return getSMimeInfo(is);
		} finally {
			is.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#getSMimeInfo(java.io.InputStream)
	 */
	@Override
	public SMimeInfo getSMimeInfo(InputStream is) throws MessagingException, IOException {
		log.debug("Pobieranie informacji o wiadomo\u015bci");

		// Collects From, all recipients and Subject straight from the headers, then the signer
		// certificates.
		SMimeInfo infos = new SMimeInfo();
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage mimeMessage = new MimeMessage(session, is);
        
        log.debug("Typ wiadomo\u015bci: {}",mimeMessage.getContentType());
        infos.setFrom(mimeMessage.getFrom());
        log.debug("Nadawca: {}",mimeMessage.getFrom());
        infos.setRecipients(mimeMessage.getAllRecipients());
        log.debug("Odbiorca: {} ",mimeMessage.getAllRecipients());
        infos.setSubject(mimeMessage.getSubject());
        log.debug("Temat: {}",mimeMessage.getSubject());
        
        Object content = mimeMessage.getContent();
        // Only signed bodies are accepted; any other body, including an unsigned one, raises
        // MessagingException. Signatures are not checked here; verifySMime does that.
        if(content instanceof SignedContent) {
	        SignedContent sc = (SignedContent) content;
	        log.debug("SMimeType: {}, ContentType: {}", sc.getSMimeType(), sc.getContentType());

	        log.debug("Pobieranie informacji o podpisuj\u0105cych");
	        
	        SignerInfo[] signerInfos = sc.getSignerInfos();
	        // Every signer must have its certificate inside the message; a lookup failure is
	        // logged and then reported as a missing certificate.
	        for (SignerInfo signerInfo : signerInfos) {
	        	
				String signerIdentifierStr = Util.fixString(signerInfo.getSignerIdentifier().toString());
	        	log.debug("Znaleziono podpisuj\u0105cego: {}", signerIdentifierStr);
	 
	        	iaik.x509.X509Certificate certificate = null;
				try {
				    certificate = sc.getCertificate(signerInfo.getSignerIdentifier());
				} catch (CMSException e) {
					log.error("B\u0142\u0105d podczas pobierania certyfikatu z wiadomo\u015bci", e);
				}
	        	if (certificate == null) {
	        		throw new MessagingException("Nie znaleziono certyfikatu we wiadomo\u015bci. Identyfikator podpisuj\u0105cego: " + signerIdentifierStr);
	        	}
	        	
	        	infos.getSigners().add(certificate);
			}
        } else {
        	throw new MessagingException("Przetwarzana wiadomo\u015b\u0107 nie jest podpisana");
        }

        log.debug("Pobieranie informacji o wiadomo\u015bci zako\u0144czone");
        
		return infos;
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.UniSMime#verifySMime(java.io.InputStream)
	 */
	@Override
	public void verifySMime(InputStream is) throws MessagingException, IOException {
		log.debug("Pobieranie informacji o wiadomo\u015bci");

        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage mimeMessage = new MimeMessage(session, is);
        
        log.debug("Typ wiadomo\u015bci: {}", mimeMessage.getContentType());
        log.debug("Nadawca: {}", mimeMessage.getFrom());
        log.debug("Odbiorca: {} ",mimeMessage.getAllRecipients());
        log.debug("Temat: {}", mimeMessage.getSubject());
        
        Object content = mimeMessage.getContent();
        if(content instanceof SignedContent) {
	        SignedContent sc = (SignedContent) content;
	        
	        // Any signer count other than one, including zero, is rejected before verification.
	        if(sc.getSignerInfos().length != 1) {
	        	throw new MessagingException("Message signed by multiple signers is not supported");
	        }
	        
	        iaik.x509.X509Certificate signer = null;
	        try {
				log.debug("Weryfikacja integralno\u015bci wiadomo\u015bci...");
		        // verify checks the signature against the content and returns the signer's
		        // certificate taken from the message.
		        signer = sc.verify();
	    		if (log.isDebugEnabled()) {
	    			log.debug("Wiadomo\u015b\u0107 poprawnie zweryfikowana");
	    		}
			} catch (CMSSignatureException e) {
				log.error("B\u0142\u0105d podczas weryfikacji integralno\u015bci wiadomo\u015bci", e);
				throw new MessagingException("B\u0142\u0105d podczas weryfikacji integralno\u015bci wiadomo\u015bci. Wiadomo\u015b\u0107 zosta\u0142a zmieniona");
			}

	        // After integrity, the signer's certificate chain is checked; any exception, checked
	        // or runtime, is rethrown as MessagingException with its cause, so a normal return
	        // means both checks passed.
	        try {
				final UniX509 x509 = UniX509Factory.getInstance();
				x509.verifyCertificationPath(signer, EnuRevReq.eitherCheck, EnuRevReq.eitherCheck, null, null);
			} catch (Exception e) {
				log.error("B\u0142\u0105d podczas weryfikacji \u015bcie\u017cki certyfikacji podpisuj\u0105cego wiadomo\u015b\u0107", e);
				throw new MessagingException("B\u0142\u0105d podczas weryfikacji \u015bcie\u017cki certyfikacji podpisuj\u0105cego wiadomo\u015b\u0107", e);
			}
        } else {
        	throw new MessagingException("Message is not signed");
        }
	}
}
