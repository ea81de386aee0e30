package pl.pelritec.procertum.xades;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import org.apache.commons.io.IOUtils;

/**
 * Dereferencer URI używany podczas weryfikacji: referencje DETACHED wskazują dane ze źródeł
 * przekazanych do weryfikacji (jak w <code>SignURIDereferencer</code>). Dane binarne są
 * czytane raz i zapamiętywane, bo ten sam URI jest rozwiązywany w kontekście walidacji
 * i w kontekście ekstensji, a strumień źródła danych można przeczytać tylko raz.
 */
class ValidateURIDereferencer extends SignURIDereferencer {

	private Map<String, byte[]> dereferencedData = new HashMap<String, byte[]>();

	@Override
	public Data dereference(URIReference uri, XMLCryptoContext cryptoContext) throws URIReferenceException {
		byte[] content = dereferencedData.get(uri.getURI());
		if (null == content) {
			Data data = super.dereference(uri, cryptoContext);
			if (!(data instanceof OctetStreamData)) {
				return data;
			}
			try {
				content = IOUtils.toByteArray(((OctetStreamData) data).getOctetStream());
			} catch (IOException e) {
				throw new URIReferenceException(e);
			}
			dereferencedData.put(uri.getURI(), content);
		}
		return new OctetStreamData(new ByteArrayInputStream(content), uri.getURI(), null);
	}
}
