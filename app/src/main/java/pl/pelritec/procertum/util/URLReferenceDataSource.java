package pl.pelritec.procertum.util;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;

import javax.activation.URLDataSource;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Wrapper dla obiektu {@link javax.activation.URLDataSource}
 */
public class URLReferenceDataSource extends URLDataSource implements ReferenceDataSource {
 
	/**
	 * Protokoły internetowe
	 */
	private static final String[] supportedURIInternetProtocols = {
		"ftp",
		"http",
		"https"
	};	
	public static boolean supportsProtocol(String protocol) {
		// Binary search needs this array sorted ascending. "ftp" < "http" < "https" holds now, so
		// keep any new entry in order. Matching is case-sensitive, so "HTTP" is not found. A null
		// protocol throws NullPointerException.
		return Arrays.binarySearch(supportedURIInternetProtocols, protocol) >= 0;
	}
	
	public static boolean supportsProtocol(URI uri) {
		// A relative URI has no scheme and is reported as unsupported. A null uri throws
		// NullPointerException.
		if(null == uri.getScheme()) {
			return false;
		}
		return Arrays.binarySearch(supportedURIInternetProtocols, uri.getScheme()) >= 0;
	}
	
	/**
	 * Konstruktor URLReferenceDataSource
	 * 
	 * @param url 
	 * @param referenceURI Atrybut dla odnosnika URI="" zewnetrzny obiekt do podpisania
	 */
	public URLReferenceDataSource(URL url, String referenceURI) {
		this(url, referenceURI, (SignatureType)null);
	}
	
	/**
	 * Konstruktor URLReferenceDataSource
	 * 
	 * @param url 
	 * @param referenceURI Atrybut dla odnosnika URI="" zewnetrzny obiekt do podpisania
	 * @param signatureType 
	 */
	public URLReferenceDataSource(URL url, String referenceURI, SignatureType signatureType) {
		super(url);
		// Java requires super(url) to run first, so a null url is rejected only after the parent
		// constructor has received it.
		if(null == url) {
			throw new IllegalArgumentException("Parameter url is null");
		}
		if(null == referenceURI) {
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}				
		// This constructor leaves referenceID null, and the other pair leaves referenceURI null,
		// so each instance has exactly one of the two set.
		this.referenceURI = referenceURI;
		this.signatureType = signatureType;
	}
	
	/**
	 * Konstruktor URLReferenceDataSource
	 * 
	 * @param referenceID Atrybut dla odnosnika ID="" zewnetrzny  obiekt do podpisania muszą być zaktualizowane, odniesienie lokalne
	 * @param url 
	 */
	public URLReferenceDataSource(String referenceID, URL url) {
		this(referenceID, url, (SignatureType)null);
	}
	
	/**
	 * Konstruktor URLReferenceDataSource
	 * 
	 * @param referenceID Atrybut dla odnosnika ID="" zewnetrzny  obiekt do podpisania muszą być zaktualizowane, odniesienie lokalne
	 * @param url 
	 * @param signatureType 
	 */
	public URLReferenceDataSource(String referenceID, URL url, SignatureType signatureType) {
		super(url);
		if(null == referenceID) {
			throw new IllegalArgumentException("Parameter referenceID is null");
		}
		if(null == url) {
			throw new IllegalArgumentException("Parameter url is null");
		}
		this.referenceID = referenceID;		
		this.signatureType = signatureType;
	}

	private String referenceID;
	private String referenceURI;
	private SignatureType signatureType;	
	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.procertum.util.ReferenceDataSource#getType()
	 */
	public Type getType() {
		return Type.URLDataSource;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.procertum.util.ReferenceDataSource#getReferenceURI()
	 */
	public String getReferenceURI() {
		return referenceURI;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.procertum.util.ReferenceDataSource#getReferenceID()
	 */
	public String getReferenceID() {
		return referenceID;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.procertum.util.ReferenceDataSource#getSignatureType()
	 */
	public SignatureType getSignatureType() {
		return signatureType;
	}
	
	/**
	 * This stays null until setElementsToSign is called, just as binary stays false until
	 * setBinary is called.
	 */
	private String elementsToSign;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.procertum.util.ReferenceDataSource#setElementsToSign(java.lang.String)
	 */
	public void setElementsToSign(String elementsToSign) {
		this.elementsToSign = elementsToSign;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.procertum.util.ReferenceDataSource#getElementsToSign()
	 */
	public String getElementsToSign() {
		return elementsToSign;
	}
	
	private boolean binary;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.procertum.util.ReferenceDataSource#setBinary(boolean)
	 */
	public void setBinary(boolean binary) {
		this.binary = binary;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.procertum.util.ReferenceDataSource#isBinary()
	 */
	public boolean isBinary() {
		return binary;
	}
}
