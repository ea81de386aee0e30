/*
 * Holds one signed reference: its URI, digest bytes, id, optional content file name and list of
 * XML-DSig Transforms. Values are set at construction, and only the transforms can be replaced
 * later.
 */
package pl.pelritec.procertum;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Transform;

public class SignedDataReference {
	
	private URI uri;

	private byte[] digest;
	
	private String id;
	
	private String contentFileName;
	
	/**
	 * Starts as an empty list, so getTransforms is non-null unless setTransforms is given null.
	 */
	private List<Transform> transforms = new ArrayList<Transform>();

	public SignedDataReference(URI uri, byte[] digest, String id) {
		this(uri, digest, id, null);
	}

	public SignedDataReference(URI uri, byte[] digest, String id, String contentFileName) {
		this.uri = uri;
		this.digest = digest;
		this.id = id;
		this.contentFileName = contentFileName;
	}

	/**
	 * This form leaves uri, id and contentFileName null.
	 */
	public SignedDataReference(byte[] digest) {
		this.digest = digest;
	}

	public URI getURI() {
		return uri;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller affect this object.
	 */
	public byte[] getDigest() {
		return digest;
	}

	public String getId() {
		return id;
	}

	public String getContentFileName() {
		return contentFileName;
	}
	
	public List<Transform> getTransforms() {
		return transforms;
	}

	public void setTransforms(List<Transform> transforms) {
		this.transforms = transforms;
	}
	
}
