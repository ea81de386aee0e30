/*
 * Parses a CMS SignedData and gives a string id to each signature and, recursively, to each
 * countersignature beneath it. getSignatureInfos turns a parse failure into
 * UNI_ETSI_SIGNATURE_NOT_SIGNED. getIdSignaturesMap walks the signers depth-first and numbers them
 * by map size. getSignature combines both steps to fetch one signature by its id.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import pl.pelritec.procertum.exception.PKIErrorCode;

class SignatureEnumerator {


	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	static SignerInfo[] getSignatureInfos(InputStream signature) throws UniETSIException, IOException {

		SignedData sd;
		try {
			// A CMSParsingException is reported as UNI_ETSI_SIGNATURE_NOT_SIGNED, while an
			// IOException from the stream propagates unchanged.
			sd = new SignedData(signature);
		} catch (CMSParsingException e) {
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}

		return sd.getSignerInfos();
	}

	/**
	 * Uwzględnia również kontrasygnaty. Id są kolejnymi numerami nadawanymi w kolejności
	 * przechodzenia w głąb: najpierw podpis, potem rekursywnie jego kontrasygnaty.
	 *
	 * @param signerInfos
	 * @return
	 */
    static Map<String, Object> getIdSignaturesMap(SignerInfo[] signerInfos) throws UniETSIException {
        Map<String, Object> res = new HashMap<String,Object>();

        // Dodać signerInfosy do signaturesMap
		for (SignerInfo signerInfo : signerInfos) {
			addSigAndCountersigs(res, signerInfo);
		}

        return res;
    }

    /**
     * dodaje '<idOfSig>' => 'signature' oraz rekursywnie idąc przez getUnsignedAttributes - czyli kontrasygnatury
     * 
     * @param idSignaturesMap
     * @param signature
     * @throws UniETSIException
     */
    static void addSigAndCountersigs(Map<String, Object> idSignaturesMap, Object signature) throws UniETSIException {
        // The id is the current map size, so ids run "0", "1", "2" in depth-first pre-order.
        // Example: S1 with countersignature C1, C1 with C2, then S2 gives S1 "0", C1 "1", C2 "2"
        // and S2 "3". This depends on the map starting empty and never losing entries.
        idSignaturesMap.put("" + idSignaturesMap.size(), signature);

        Attribute[] counterSigAttrs = null;
        if (signature instanceof SignerInfo) {
            counterSigAttrs = ((SignerInfo)signature).getUnsignedAttributes(ObjectID.countersignature);
        } else if (signature instanceof CounterSignature) {
            counterSigAttrs = ((CounterSignature)signature).getUnsignedAttributes(ObjectID.countersignature);
        } else {
            throw new IllegalArgumentException("'signature' is neither SignerInfo nor CounterSignature");
        }
		// Each attribute is decoded again into a CounterSignature from its ASN.1 form, and a
		// decoding failure becomes CODING_ERROR. Recursing before the next sibling is what gives
		// the depth-first numbering.
		for (Attribute attr : counterSigAttrs) {
			try {
				CounterSignature counterSignature = new CounterSignature(attr.toASN1Object());
				addSigAndCountersigs(idSignaturesMap, counterSignature);
			} catch (CodingException e) {
				throw new UniETSIException(PKIErrorCode.CODING_ERROR, e.toString());
			}
		}
    }
    
    /**
     * getIdSignaturesMap() + get by signatureId
     * 
     * @param signature
     * @param signatureId
     * @return
     * @throws UniETSIException
     * @throws IOException
     */
    static Object getSignature(InputStream signature, String signatureId)  throws UniETSIException, IOException {
        // Parses the stream and rebuilds the whole map on every call; an unknown id gives null
        // from the map lookup.
        return getIdSignaturesMap(getSignatureInfos(signature)).get(signatureId);
    }

}
