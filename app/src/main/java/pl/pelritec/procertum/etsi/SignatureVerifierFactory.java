/*
 * Picks a verifier for a validation data format and returns a new instance on each call. A null
 * format yields an IntegrityVerifier. ES up to the ES-X Long type 1 and 2 forms build an
 * ETSI_X_LVerifier with a final argument of true, plain ES_X_LONG builds one with false, ES_A
 * builds an ETSI_AVerifier, and any other value throws IllegalArgumentException.
 */
package pl.pelritec.procertum.etsi;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

class SignatureVerifierFactory
{
	public static SignatureVerifier getInstance(ValidationDataFormat format,
			VerifyProperties verifyProperties,
			boolean verifyQualified) throws IOException, PKIException, NoSuchAlgorithmException
	{
		if (null == format) {
			return new IntegrityVerifier(verifyQualified);
		} else {
			switch (format) {
			case ES:
			case ES_T:
			case ES_C:
			case ES_X_TYPE_1:
			case ES_X_TYPE_2:
			case ES_X_LONG_TYPE_1:
			case ES_X_LONG_TYPE_2:
				return new ETSI_X_LVerifier(verifyQualified, verifyProperties, format, true);
			case ES_X_LONG:
				return new ETSI_X_LVerifier(verifyQualified, verifyProperties, format, false);
			case ES_A:
				return new ETSI_AVerifier(verifyQualified, verifyProperties);
			default:
				throw new IllegalArgumentException("Incorrect format parameter value");
			}
		}
	}


}
