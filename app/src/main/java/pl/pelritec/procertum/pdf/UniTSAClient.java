/*
 * Supplies timestamp tokens to iText's signing code through its TSAClient interface, delegating
 * each request to a fresh UniTST instance. The constructor reads the TSA address and an optional
 * client certificate and private key from BaseProperties, falling back to a built-in address when
 * the configured one is blank. getTimeStampToken chooses a plain or an authenticated request
 * depending on which credentials are set, and records the size of each token it receives.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.TSAClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTFactory;

public class UniTSAClient implements TSAClient {

	private static final Logger log = LoggerFactory.getLogger(UniTSAClient.class);

	private final String DEFAULT_TSA_ADDRESS = "http://time.certum.pl";
	
	private String tsaAddress;
	private X509Certificate authCertificate;
	private PrivateKey privateKey;
	/**
	 * This starting value is reported until the first token is fetched; after that it holds the
	 * length of the most recent token.
	 */
	private int tokenSizeEstimate = 4096;

	/**
	 * Without properties no credentials are set, so requests are unauthenticated and go to the
	 * default address.
	 */
	public UniTSAClient() {
		this(null);
	}

	public UniTSAClient(BaseProperties properties) {
		if (properties != null) {
			authCertificate = (X509Certificate)properties.get("pl.pelritec.procertum.tst.clide.certificate");
			privateKey = (PrivateKey)properties.get("pl.pelritec.procertum.tst.clide.privateKey");
			tsaAddress = properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
		}

		if (StringUtils.isBlank(tsaAddress)) {
			log.debug("Using default TSA address: " + DEFAULT_TSA_ADDRESS);
			tsaAddress = DEFAULT_TSA_ADDRESS;
		}
	}

	
	@SuppressWarnings("deprecation")
	@Override
	public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint) throws TSAClientException {
		byte[] token = null;

		try {
			UniTST tst = UniTSTFactory.getInstance();
			tst.setTSAURL(tsaAddress);
			// With both credentials absent the request is plain, and with both present it is
			// authenticated. Exactly one of them set is rejected with an IllegalArgumentException,
			// which is then wrapped like any other failure.
			if (authCertificate == null && privateKey == null) {
				token = tst.getTimeStampFromHash(imprint);
			} else if (authCertificate != null && privateKey != null){
				token = tst.getTimeStampTokenFromHashAuth(imprint, authCertificate, privateKey);
			} else throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
			// Only a successful request updates the estimate; a failure leaves the previous value
			// in place.
			tokenSizeEstimate = token.length;

		} catch (Exception e) {
			log.error("Błąd podczas pobierania znacznika czasu", e);
			// Every failure, including bad configuration, is logged and rethrown as
			// TSAClientException, the only checked exception iText expects here.
			throw new TSAClientException(e);
		}

		return token;
	}

	@Override
	public int getTokenSizeEstimate() {
		return tokenSizeEstimate;
	}
}
