/*
 * Declares the operations for building signed, and optionally encrypted, S/MIME e-mail and for
 * reading and checking signed messages. Generation takes either a parameter object or an already
 * formed MIME message, plus the sender's certificate and private key, and writes the result to a
 * caller-supplied output stream. Reading takes a stream or a file holding a whole message. The
 * overloads without a recipient list produce signed-only output, while those with a list can also
 * encrypt for the listed recipients.
 */
package pl.pelritec.procertum.smime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.mail.MessagingException;

public interface UniSMime { //interfejs obsługi wiadomości e-mail
	/**
	 * Signs with senderKey and encrypts for every certificate in recipientCerts; in SMimeGenerator
	 * a null or empty list gives a signed-only message, and os is closed once the message is
	 * written.
	 */
	public void generateSMime(SMimeGenerationParams smimeParams ,
							  X509Certificate senderCert, 
							  PrivateKey senderKey, 
							  List<X509Certificate> recipientCerts,
                              OutputStream os) throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException;
	public void generateSMime(SMimeGenerationParams smimeParams , 
							  X509Certificate senderCert, 
							  PrivateKey senderKey, 
							  OutputStream os) throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException;
	public void generate(SMimeGenerationParams smimeParams,
						 X509Certificate senderCert,
						 PrivateKey senderKey,
                         OutputStream os) throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException;
    public void generateMime(SMimeGenerationParams smimeParams, OutputStream os) throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException;
    /**
     * Parses a complete MIME message from the stream and signs its body while keeping the
     * message's own headers; in SMimeGenerator this stream is read but not closed.
     */
    public void generateSMimeFromMime(InputStream mimeMessageIS,
                              X509Certificate senderCert, 
                              PrivateKey senderKey,
                              OutputStream os) throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException;
    public void generateSMimeFromMime(InputStream mimeMessageIS,
                              X509Certificate senderCert, 
                              PrivateKey senderKey,
                              List<X509Certificate> recipientCerts,
                              OutputStream os) throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException;
    public void generateSMimeFromMime(File file, 
                              X509Certificate senderCert, 
                              PrivateKey senderKey,
                              OutputStream os) throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException;
    public void generateSMimeFromMime(File file,
                              X509Certificate senderCert,
                              PrivateKey senderKey,
                              List<X509Certificate> recipientCerts,
                              OutputStream os) throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException;	
	/**
	 * Returns sender, recipients, subject and signer certificates of a signed message; the
	 * signature itself is not checked here, that is what verifySMime does.
	 */
	public SMimeInfo getSMimeInfo(InputStream smimeIS) throws MessagingException, IOException;
	public SMimeInfo getSMimeInfo(File sMimeFile) throws MessagingException, IOException;
	/**
	 * Returns normally only when the message has one signer, its signature checks out and a
	 * certification path for that signer can be built.
	 */
	public void verifySMime(InputStream smimeIS) throws MessagingException, IOException;
}
