/*
 * Resolves references met during XML encryption. An empty URI or a same-document fragment goes to
 * the library's default dereferencer, and every other URI is answered with the stream given at
 * construction instead of being fetched.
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


class EncryptURIDereferencer extends URIDereferencerImpl {
	private InputStream inputStream;

	public EncryptURIDereferencer(InputStream inputStream) throws PKIException {
		this.inputStream = inputStream;
	} 	

	@Override
	public Data dereference(URIReference uri, XMLCryptoContext context) throws URIReferenceException {
		// Only the empty test trims, so " #id" with a leading space is not treated as a fragment
		// and gets the stream; every such URI receives the same InputStream object.
		if ( (uri.getURI().trim().equals("")) || uri.getURI().startsWith("#")) {
			return super.dereference(uri, context);
		} 
		else 
			return new OctetStreamData(inputStream);		
	}    
}
