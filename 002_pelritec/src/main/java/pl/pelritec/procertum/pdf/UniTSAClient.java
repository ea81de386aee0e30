package pl.pelritec.procertum.pdf;

import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.TSAClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTFactory;

/**
 * TSAClient for PDF signing. It fetches a time-stamp token for a hash from the TSA server at the
 * configured address.
 */
public class UniTSAClient implements TSAClient {

	private static final Logger log = LoggerFactory.getLogger(UniTSAClient.class);

	/**
	 * Domyślny adres usługi TSA Certum
	 */
	private final String defaultTsaAddress = "http://time.certum.pl";

	/**PL: adres serwera TSA*/
	private String tsaAddress;

	/**PL: certyfikat klienta do uwierzytelnienia w usłudze TSA*/
	private X509Certificate clideCertificate;
	/**PL: klucz prywatny klienta do uwierzytelnienia w usłudze TSA*/
	private PrivateKey clidePrivateKey;

	/**PL: szacunkowa wielkość tokena TST - początkowo 4k, potem wielkość ostatnio pobranego tokena*/
	private int tokenSizeEstimate = 4096;
	
	/**
	 * Konstruktor - wywołanie alternatywne. tworzy klienta na podstawie 
	 * adresu usługi TSA Certum
	 */
	public UniTSAClient() {
		// Null properties mean no client credentials and the default address.
		this(null);
	}
	
	
	public UniTSAClient(SignProperties signProperties) {
		if (signProperties != null) {
		clideCertificate = (X509Certificate) signProperties.get("pl.pelritec.procertum.tst.clide.certificate");
		clidePrivateKey = (PrivateKey) signProperties.get("pl.pelritec.procertum.tst.clide.privateKey");
		
		tsaAddress = signProperties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
		}
		
		// An address that is missing, empty or only whitespace falls back to the default, even
		// when properties were given.
		if (StringUtils.isBlank(tsaAddress)) {
			log.debug("Using default TSA address: " + defaultTsaAddress);
			tsaAddress = defaultTsaAddress;
		}
	}

		/**
		 * Any error, including a half-set credential pair, is logged and reported as a
		 * TSAClientException.
		 */
		public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint) throws TSAClientException {
		byte[] resp = null;
		try {
			
			UniTST unitst = UniTSTFactory.getInstance();
			unitst.setTSAURL(tsaAddress);
			
			// If both credentials are absent, the request is anonymous. If both are present, it is
			// authenticated. If only one is set, the request is rejected.
			if (clideCertificate == null && clidePrivateKey == null) {
				resp = unitst.getTimeStampFromHash(imprint);
			} else if (clideCertificate != null && clidePrivateKey != null) {
				resp = unitst.getTimeStampTokenFromHashAuth(imprint, clideCertificate, clidePrivateKey);
			} else {
				throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
			}
			
			// The next estimate equals this token's length, so a 3,210-byte token makes it 3210. A
			// failed request keeps the previous value.
			tokenSizeEstimate = resp.length;
			
			
		} catch (Exception e) {
			log.error("Błąd podczas pobierania znacznika czasu", e);
			throw new TSAClientException(e);
		}
		return resp;
	}

	/**
	 * Metoda umożliwia pobranie szacunkowej wielkości tokena znacznika czasu
	 * @return int
	 */
	public int getTokenSizeEstimate() {
		return tokenSizeEstimate;
	}
}
