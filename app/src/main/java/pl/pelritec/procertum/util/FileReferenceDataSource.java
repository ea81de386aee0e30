/*
 * Wraps a file as a javax.activation data source that also carries a signature reference ID or
 * URI, an optional SignatureType, an elements-to-sign string and a binary flag. Shorter
 * constructors delegate to longer ones and pass a null SignatureType. The String-name and File
 * forms differ in which of ID and URI they fill. Callers read these values back through the
 * getters.
 */
package pl.pelritec.procertum.util;

import java.io.File;

import javax.activation.FileDataSource;

import pl.pelritec.procertum.xades.SignatureType;

public class FileReferenceDataSource extends FileDataSource implements ReferenceDataSource{

	private String referenceID = null;
	private String referenceURI = null;
	private SignatureType signatureType;
	/**
	 * No constructor sets this, so it is null until setElementsToSign is called.
	 */
	private String elementsToSign;

	
	
	public FileReferenceDataSource(String referenceID, String fileName, String referenceURI){
		this(referenceID, fileName, referenceURI, null);
	}
	
	/**
	 * Only this constructor accepts both an ID and a URI, and it requires at least one of them;
	 * the null checks come after super because Java demands the super call first.
	 */
	public FileReferenceDataSource(String referenceID, String fileName, String referenceURI, SignatureType signatureType){
		super(fileName);
		if(null == referenceID && null == referenceURI){
			throw new IllegalArgumentException("Parameters referenceID and referenceURI can not be null both");
		}	
		if(null == fileName){
			throw new IllegalArgumentException("Parameter fileName is null");
		}
		this.referenceID = referenceID;
		this.referenceURI = referenceURI;
		this.signatureType = signatureType;
	}
	
	
	public FileReferenceDataSource(String referenceID, String fileName){
		this(referenceID, fileName, (SignatureType)null);
	}
	
	/**
	 * Sets only the ID, so getReferenceURI returns null for sources built here.
	 */
	public FileReferenceDataSource(String referenceID, String fileName, SignatureType signatureType){
		super(fileName);
		if(null == referenceID){
			throw new IllegalArgumentException("Parameter referenceID is null");
		}			
		if(null == fileName){
			throw new IllegalArgumentException("Parameter fileName is null");
		}
		this.referenceID = referenceID;		
		this.signatureType = signatureType;
	}
	
	
	public FileReferenceDataSource(File file, String referenceURI){
		this(file, referenceURI, (SignatureType)null);
	}
	
	/**
	 * Sets only the URI, so the reference ID stays null.
	 */
	public FileReferenceDataSource(File file, String referenceURI, SignatureType signatureType){
		super(file);
		if(null == file){
			throw new IllegalArgumentException("Parameter file is null");
		}			
		if(null == referenceURI){
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}
		this.referenceURI = referenceURI;
		this.signatureType = signatureType;
	}
	
	public FileReferenceDataSource(String referenceID, File file){
		this(referenceID, file, (SignatureType)null);
	}
	
	/**
	 * Works like the File-and-URI form but fills the ID and leaves the URI null.
	 */
	public FileReferenceDataSource(String referenceID, File file, SignatureType signatureType){
		super(file);
		if(null == referenceID){
			throw new IllegalArgumentException("Parameter referenceID is null");
		}			
		if(null == file){
			throw new IllegalArgumentException("Parameter file is null");
		}
		this.referenceID = referenceID;
		this.signatureType = signatureType;
	}

	
	/**Zwraca typ danych referencji
	 */
	public Type getType() {
		return ReferenceDataSource.Type.FileDataSource;
	}
	
	
	public String getReferenceID(){
		return this.referenceID;
	}
	
	public String getReferenceURI(){
		return this.referenceURI;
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
