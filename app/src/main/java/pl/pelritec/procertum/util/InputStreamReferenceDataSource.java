/*
 * Holds a caller-supplied InputStream as a signature reference source, together with a reference
 * ID or URI, an optional SignatureType, an elements-to-sign string and a binary flag. Constructors
 * that take a URI leave the ID null, and those that take an ID leave the URI null. Every
 * constructor path requires the stream. Content type, name and output stream are reported as null.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Implementacja referencji uzywajaca jako zrodla referencji obiektu InputStream.
 */
public class InputStreamReferenceDataSource implements ReferenceDataSource {
	
	/**
	 * @see {@link #getReferenceURI()}
	 */
	private String referenceURI = null;
	
	/**
	 * @see {@link #getReferenceID()}
	 */
	private String referenceID = null;

	/**
	 * Strumień wejściowy
	 */
	private InputStream stream;
	SignatureType signatureType;
		/**
		 * No constructor sets this, so it is null until setElementsToSign is called.
		 */
		private String elementsToSign;
	
	
	public InputStreamReferenceDataSource(InputStream stream, String referenceURI) throws IOException {
		this(stream, referenceURI, (SignatureType)null);
	}
	
	/**
	 * Requires both the stream and the URI; a null for either throws IllegalArgumentException
	 * before any field is set.
	 */
	public InputStreamReferenceDataSource(InputStream stream, String referenceURI, SignatureType signatureType) throws IOException {
		super();
		if(null == stream){
			throw new IllegalArgumentException("Parameter stream is null");
		}			
		if(null == referenceURI){
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}
		this.referenceURI = referenceURI;

		this.stream = stream;
		this.signatureType = signatureType;
	}
	
	/**
	 * Delegates to the ID constructor with an empty string, so getReferenceID returns "" rather
	 * than null and the URI stays null.
	 */
	public InputStreamReferenceDataSource(InputStream stream) throws IOException{
		this("", stream);
	}
	
	
	public InputStreamReferenceDataSource(String referenceID, InputStream stream) throws IOException{
		this(referenceID, stream, (SignatureType)null);		
	}
	
	public InputStreamReferenceDataSource(String referenceID, InputStream stream, SignatureType signatureType) throws IOException{
		super();
		if(null == referenceID){
			throw new IllegalArgumentException("Parameter referenceID is null");
		}			
		if(null == stream){
			throw new IllegalArgumentException("Parameter stream is null");
		}
		
		this.referenceID = referenceID;
		this.stream = stream;
		this.signatureType = signatureType;
	}	
	
	public String getContentType() {		
		return null;
	}

	/**
	 * Returns the stored stream itself rather than a fresh one, so whatever one reader consumes is
	 * gone for the next.
	 */
	public InputStream getInputStream() throws IOException {		
		return stream;
	}

	public String getName() {
		return null;
	}

	/**Zwraca typ danych referencji
	 */
	public Type getType() {
		return ReferenceDataSource.Type.InputStreamDataSource;
	}
	
	public OutputStream getOutputStream() throws IOException {
		return null;
	}
	
	/**Zwraca ID referencji. Null jesli ID-ka nie zostala nadana.
	 */
	public String getReferenceID(){
		return referenceID;
	}
	
	public String getReferenceURI(){
		return referenceURI;
	}	
	
	public SignatureType getSignatureType(){
		return signatureType;
	}
	
	public void setElementsToSign(String elementsToSign){
		this.elementsToSign = elementsToSign;
	}
	
	public String getElementsToSign(){
		return this.elementsToSign;
	}
	
	/**
	 * Starts true for every constructor, and only setBinary changes it.
	 */
	private boolean binary = true;

	public void setBinary(boolean binary) {
		this.binary = binary;
	}
	public boolean isBinary(){
		return this.binary;
	}
}
