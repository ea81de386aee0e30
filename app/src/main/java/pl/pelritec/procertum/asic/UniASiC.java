/*
 * Declares the operations on an ASiC container: listing its signatures, returning the XAdES
 * signature bytes, validating it, verifying it with results written to an output stream, and
 * copying out the signed content. Each method takes the container as its own stream argument, so
 * no call depends on an earlier one having opened the container.
 */
package pl.pelritec.procertum.asic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xades.ValidationDataFormat;

/**
 * Odczyt i weryfikacja kontenerów ASiC. Implementację tworzy {@link UniASiCFactory}.
 */
public interface UniASiC {

	List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException;

	byte[] getXAdESSignature(InputStream signature) throws IOException, UniASiCException, PKIException;

	void validate(InputStream signature) throws IOException, UniASiCException, PKIException;

	/**
	 * Writes the verification result to os in the format chosen by vdf; verifyQualified takes the
	 * same arguments.
	 */
	void verify(InputStream signature, ValidationDataFormat vdf, OutputStream os) throws IOException, UniASiCException, PKIException;

	void verifyQualified(InputStream signature, ValidationDataFormat vdf, OutputStream os) throws IOException, UniASiCException,
			PKIException;

	void getContent(InputStream signature, OutputStream destination) throws IOException, PKIException;
}
