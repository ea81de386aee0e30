/*
 * Resolves signature reference URIs first against data sources registered in this object, and
 * otherwise through the inherited dereferencer. A source must be added with addDereference before
 * dereference is called for its URI.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import pl.pelritec.procertum.util.ReferenceDataSource;

/**
 * Klasa SignURIDereferencer rozszerza obsługę <code>URIDereferencerImpl</code>
 * o dodawanie statycznych źródeł danych podpisywanych (plików).
 */

class SignURIDereferencer extends URIDereferencerImpl {
    
	private HashMap<String, ReferenceDataSource> dereferences = new HashMap<String, ReferenceDataSource>(); 
	
	public SignURIDereferencer() {
		
	}
	
	public void addDereference(String uri, ReferenceDataSource dataSource)
	{
		// A repeated URI throws instead of replacing, so the first registered source stays in use.
		if (dereferences.containsKey(uri)) {
			throw new IllegalArgumentException("Duplicated reference URI in ReferenceDataSource collection. URI: " + uri);
		}
			
		dereferences.put(uri, dataSource);
	}
		
	@Override
	public Data dereference(URIReference uri, XMLCryptoContext cryptoContext) throws URIReferenceException {
				
		// Matching uses the exact URI string. A null URI or any unregistered string falls through
		// to the default resolution below.
		ReferenceDataSource dataSource = dereferences.get(uri.getURI());
		
		if (null == dataSource) {
			return super.dereference(uri, cryptoContext);
		}

		try {
			return new OctetStreamData(dataSource.getInputStream()); 		
		} catch (IOException e) {
			// An IOException from opening the source's stream surfaces as the checked
			// URIReferenceException that the interface allows.
			throw new URIReferenceException(e);
		}				
	}
}
