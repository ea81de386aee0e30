/*
 * Holds a caller-supplied OutputStream as a signature reference target, with a reference ID or
 * URI, an optional SignatureType, an elements-to-sign string and a binary flag. Every constructor
 * path requires the stream, and getOutputStream hands it back unchanged, while the input stream,
 * content type and name are reported as null. Constructors that take a URI leave the ID null, and
 * those that take an ID leave the URI null.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Implementacja referencji uzywajaca jako zrodla referencji obiektu OutputStream.
 */
public class OutputStreamReferenceDataSource implements ReferenceDataSource {
	
	/**
	 * @see {@link #getReferenceURI()}
	 */
	private String referenceURI = null;
	
	/**
	 * @see {@link #getReferenceID()}
	 */
	private String referenceID = null;

	/**
	 * Strumień wyjściowy
	 */
	private OutputStream stream;
	SignatureType signatureType;
		/**
		 * No constructor sets this, so it is null until setElementsToSign is called.
		 */
		private String elementsToSign;
	
	
	public OutputStreamReferenceDataSource(OutputStream stream, String referenceURI) throws IOException {
		// The bare null resolves to the OutputStream-first three-argument constructor, because the
		// stream argument cannot match a String parameter.
		this(stream, referenceURI, null);
	}
	
	public OutputStreamReferenceDataSource(OutputStream stream, String referenceURI, SignatureType signatureType) throws IOException {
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
	
	public OutputStreamReferenceDataSource(OutputStream stream) throws IOException{
		// Delegates with an empty-string ID, so getReferenceID returns "" and getReferenceURI
		// returns null.
		this("", stream);
	}
	
	
	public OutputStreamReferenceDataSource(String referenceID, OutputStream stream) throws IOException{
		// Here the String-first three-argument constructor is chosen, because referenceID is a
		// String and stream is an OutputStream.
		this(referenceID, stream, null);		
	}
	
	public OutputStreamReferenceDataSource(String referenceID, OutputStream stream, SignatureType signatureType) throws IOException{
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

	public InputStream getInputStream() throws IOException {		
		return null;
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
		return stream;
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
