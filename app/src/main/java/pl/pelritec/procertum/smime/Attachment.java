/*
 * Holds one e-mail attachment: its bytes, a parsed MIME content type and a file name, which
 * createSignedContent turns into a base64 part of a signed message. The JavaMail ContentType is
 * kept transient and serialized as its string form through writeObject and readObject.
 */
package pl.pelritec.procertum.smime;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class Attachment implements Serializable {

	/**
	 * Wartość zawartości załącznika
	 */
	private byte[] data;
	
	/**
	 * Typ zawartości załącznika
	 */
	private transient ContentType contentType;
	
	/**
	 * Nazwa pliku załącznika
	 */
	private String fileName;

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * An empty attachment defaults to zero bytes typed as application/octet-stream.
	 */
	public Attachment() {
		this.data = new byte[0];
		try {
			// The literal always parses, so the ignored exception cannot occur here.
			this.contentType = new ContentType("application/octet-stream");
		} catch (ParseException ignored) {}
	}
	
	public Attachment(byte[] data, String contentType) throws ParseException {
		this.data = data;
		setContentType(contentType);		
	}

	public String getContentType() {
		return this.contentType.toString();
	}
	
	/**
	 * Any exception from parsing becomes a ParseException, and the previous content type is then
	 * left unchanged.
	 */
	public void setContentType(String contentType) throws ParseException {
		try {
			ContentType ct = new ContentType(contentType);
			this.contentType = ct;
		} catch (Exception e) {
			throw new ParseException("Wrong content type: " + contentType);
		}
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Written after the default fields and read back in the same order in readObject; a null
		// type is stored as null.
		out.writeObject(contentType == null ? null : contentType.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String ct = (String) in.readObject();
		if (ct != null) {
			try {
				this.contentType = new ContentType(ct);
			} catch (ParseException e) {
				// A malformed stored type fails deserialization instead of leaving a partly built
				// object.
				throw new InvalidObjectException(e.getMessage());
			}
		}
	}
}
