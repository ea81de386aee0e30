/*
 * Declares the time-stamp client operations. Tokens can be obtained for data given as a stream, a
 * byte array or a precomputed hash, either plainly or with a certificate and private key for an
 * authenticated request. A token can be checked on its own or against data or a hash. The TSA URL
 * and policy ID are set through setters whose checked exceptions let an implementation reject a
 * value when it is set.
 */
package pl.pelritec.procertum.tst;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Znaczniki czasu (RFC 3161): pobieranie z serwera TSA i weryfikacja. Implementację tworzy {@link UniTSTFactory}.
 */
public interface UniTST {

	byte[] getTimeStamp(InputStream is) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;

	byte[] getTimeStamp(byte[] data) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;

	/**
	 * The certificate-and-key variants declare IOException and PKIException but not
	 * UniTSTException. signTimeStampRequest is the exception: it declares UniTSTException instead
	 * of PKIException.
	 */
	byte[] getTimeStampTokenAuth(InputStream is, X509Certificate certificate, PrivateKey key) throws IOException, PKIException;

	byte[] getTimeStampResponseFromHashAuth(byte[] hash, X509Certificate certificate, PrivateKey key) throws IOException, PKIException;

	byte[] signTimeStampRequest(byte[] timeStampReq, X509Certificate certificate, PrivateKey key) throws IOException, UniTSTException;

	byte[] getTimeStampTokenFromHashAuth(byte[] hash, X509Certificate certificate, PrivateKey key) throws IOException, PKIException;

	byte[] getTimeStampFromHash(byte[] hash) throws UniTSTException, PKIException, IOException;

	void verifyTimeStamp(byte[] tsaToken, InputStream is) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;

	/**
	 * Takes the token alone, with no data or hash to compare it against.
	 */
	void verifyTimeStamp(byte[] tsaToken) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;

	void verifyTimeStamp(byte[] tsaToken, byte[] data) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;

	void verifyTimeStampHash(byte[] tsaToken, byte[] hash) throws UniTSTException, PKIException, IOException;

	/**
	 * Because MalformedURLException is declared, an unparsable address can be rejected here rather
	 * than at request time.
	 */
	void setTSAURL(String url) throws MalformedURLException, PKIException;

	String getTSAURL();

	String getTSAPolicyID();

	void setTSAPolicyID(String policyID) throws PKIException;
}
