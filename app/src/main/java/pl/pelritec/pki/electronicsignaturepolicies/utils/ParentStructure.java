package pl.pelritec.pki.electronicsignaturepolicies.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;

import java.io.IOException;
import java.io.InputStream;

public abstract class ParentStructure implements ASN1Type {

	/**
	 * Decodes the structure from a DER encoded stream.
	 * 
	 * @param in
	 *          the InputStream to read from
	 * @throws CodingException
	 *           if the encoded input does not represent a valid DER encoded
	 *           ASN.1 object
	 * @throws java.io.IOException
	 *           if reading from the stream fails
	 */
	public void decode(InputStream in) throws CodingException, IOException {
		// Only plain streams are wrapped, so a DerInputStream passed in is read directly rather
		// than wrapped twice.
		if (!(in instanceof DerInputStream)) {
			in = new DerInputStream(in);
		}
		// Reads one DER object from the stream and hands it to the subclass decoder.
		decode(DerCoder.decode(in));
	}

	/**
	 * Decodes the structure from the given ASN1Object.
	 * 
	 * @param object
	 *          the ASN1Object to decode
	 */
	public abstract void decode(ASN1Object object) throws CodingException;

	/*
	 * ***************************************************************************
	 * Returns the encoded object as ASN1Object.
	 * 
	 */
	public abstract ASN1Object toASN1Object() throws CodingException;

	/*
	 * ***************************************************************************
	 * @return the encoded object as byte array representation.
	 * 
	 */
	public byte[] getEncoded() throws CodingException {
		// Builds the ASN.1 tree afresh on every call, so the bytes follow the current field
		// values.
		return DerCoder.encode(toASN1Object());
	}

	public abstract String toString();

}
