package pl.pelritec.procertum.util;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTFactory;

public class TimestampUtils {
	
	public static final String[] TIMESTAMP_FILE_EXTS = new String[]{"tsr"};

	/**
	 * Pobiera znacznik czasu (token znacznika czasu) dla skrótu (podanego jako bajty).
	 * 
	 * Adres urzędu znaczników czasu jest brany z klucza <code>pl.pelritec.procertum.tst.tsaServerAddress</code>,
	 * domyślnie jest to Certum (http://time.certum.pl).
	 * 
	 * Dodatkowo istnieje możliwość wymuszenia użycia odpowiedniego certyfikatu Clide do autentykacji w TSA
	 * poprzez podanie struktury <code>X509Certificate</code> w kluczu <code>pl.pelritec.procertum.tst.clide.certificate</code>
	 * oraz odpowiadającego mu klucza prywatnego w <code>pl.pelritec.procertum.tst.clide.privateKey</code>.
	 */
	public static byte[] getTimestampTokenFromHash(byte[] hash, BaseProperties properties) 
	throws IOException, PKIException	{
    	byte[] timeStampTokenBytes = null;
    	UniTST uniTST = UniTSTFactory.getInstance();
    	
    	X509Certificate cert = null; 
		PrivateKey privateKey = null;

		// The property overrides the built-in default TSA address.
		String tsaServerAddress = properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress", "http://time.certum.pl");
		uniTST.setTSAURL(tsaServerAddress);
		
		// sprawdzamy czy nie nalezy ustawic certyfikatu Clide wybranego przez uzytkownika
    	cert = (X509Certificate) properties.get("pl.pelritec.procertum.tst.clide.certificate");
    	// A value of another type under either key fails the cast with ClassCastException.
    	privateKey = (PrivateKey) properties.get("pl.pelritec.procertum.tst.clide.privateKey");
    	// Both keys absent means the request is sent without authentication.
    	if(cert == null && privateKey == null) {
    		// wszystko jest nullem - bez autentykacji
    		timeStampTokenBytes = uniTST.getTimeStampFromHash(hash);
    	} else {
    		// Exactly one of certificate and key set is rejected rather than falling back to
    		// unauthenticated requests.
    		if(cert != null && privateKey != null) {
    			// przekazany jest certyfikat - uzyj autentykacji
    			timeStampTokenBytes = uniTST.getTimeStampTokenFromHashAuth(hash, cert, privateKey);
    		} else throw new IllegalArgumentException("Nie ustawiono parametrów " +
    				"pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
    	}
    		
    	return timeStampTokenBytes;
    }
	
}
