/*
 * Declares the S/MIME operations: building a MIME message from SMimeGenerationParams, signing
 * either that message or existing MIME read from a stream or file with a certificate and private
 * key, reading a summary of a message, and verifying one. Most generating methods write their
 * result to a caller-supplied OutputStream rather than returning it. Several operations come in
 * pairs whose only difference is an added list of certificates for the chain.
 */
package pl.pelritec.procertum.smime;

import iaik.smime.SignedContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public interface UniSMime {

	public void generateSMime(SMimeGenerationParams params, X509Certificate cert, PrivateKey key,
	        OutputStream osOutput) throws NoSuchAlgorithmException, CertificateException,
	        MessagingException, IOException;

	public void generateSMime(SMimeGenerationParams params, X509Certificate cert, PrivateKey key,
	        List<X509Certificate> certChain, OutputStream osOutput)
	        throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException;

	public void generate(SMimeGenerationParams params, X509Certificate cert,

	PrivateKey key, OutputStream osOutput) throws NoSuchAlgorithmException, CertificateException,
	        MessagingException, IOException;

	/**
	 * Takes no certificate or key, so the caller supplies no signing material for this output.
	 */
	public void generateMime(SMimeGenerationParams params, OutputStream osOutput)
	        throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException;

	public void generateSMimeFromMime(InputStream mimeInput, X509Certificate cert, PrivateKey key,
	        OutputStream smimeOutput) throws NoSuchAlgorithmException, CertificateException,
	        IOException, MessagingException;

	/**
	 * Same as the overload above, with the caller also passing a certificate chain.
	 */
	public void generateSMimeFromMime(InputStream mimeInput, X509Certificate cert, PrivateKey key,
	        List<X509Certificate> certChain, OutputStream smimeOutput)
	        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException;

	public void generateSMimeFromMime(File mimeInput, X509Certificate cert, PrivateKey key,
	        OutputStream smimeOutput) throws NoSuchAlgorithmException, CertificateException,
	        IOException, MessagingException;

	public void generateSMimeFromMime(File mimeInput, X509Certificate cert, PrivateKey key,
	        List<X509Certificate> certChain, OutputStream smimeOutput)
	        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException;

	public SMimeInfo getSMimeInfo(InputStream mimeInput) throws MessagingException, IOException;

	public SMimeInfo getSMimeInfo(File smimeInput) throws MessagingException, IOException;

	/**
	 * Returns nothing, so the outcome shows only as a normal return or one of the declared
	 * exceptions.
	 */
	public void verifySMime(InputStream smimeIs) throws MessagingException, IOException;

	/**
	 * Works on an in-memory MimeMessage and returns the IAIK SignedContent object instead of
	 * writing to a stream.
	 */
	public SignedContent signContent(MimeMessage msg, PrivateKey signKey,
			X509Certificate signCert) throws MessagingException,
			CertificateEncodingException, CertificateException,
			NoSuchAlgorithmException, IOException;
}
