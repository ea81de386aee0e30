/*
 * Pairs a CRL with the key it was stored under and a deadline set MAX_TIME milliseconds (sixty
 * seconds) after construction, which CRLStoreFresh checks before reusing it.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

class CRLHolder{
	final X509CRL CRL;
	final String URL;
	final long expirationTime; 
	static final long MAX_TIME = 60000; 
	
	public CRLHolder(X509CRL crl, String url){
		this.CRL = crl;
		this.URL = url;
		this.expirationTime = System.currentTimeMillis() + MAX_TIME; 
	}
	
	public X509CRL getCRL(){
		return CRL;
	}
	
	public long getExpirationTime(){
		return expirationTime;
	}

	public String getURL() {
		return URL;
	}
}
