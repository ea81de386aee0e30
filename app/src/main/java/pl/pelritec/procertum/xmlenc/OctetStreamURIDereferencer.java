/*
 * Resolves URI references during XML crypto processing: empty or "#" fragment URIs go to the
 * inherited dereferencer, and every other URI gets the stream given at construction.
 */
package pl.pelritec.procertum.xmlenc;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.InputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import pl.pelritec.procertum.exception.PKIException;

class OctetStreamURIDereferencer extends URIDereferencerImpl {

	private InputStream dataStream;

	public OctetStreamURIDereferencer(InputStream dataStream)
			throws PKIException {
		this.dataStream = dataStream;
	}

	@Override
	public Data dereference(URIReference uriReference, XMLCryptoContext context)
			throws URIReferenceException {
		if ((uriReference.getURI().trim().equals("")
				|| uriReference.getURI().startsWith("#"))) {
			return super.dereference(uriReference, context);
		} else {
			// Every non-local URI shares this one stream, so a later reference reads from wherever
			// an earlier read stopped.
			return new OctetStreamData(dataStream);
		}
	}

}
