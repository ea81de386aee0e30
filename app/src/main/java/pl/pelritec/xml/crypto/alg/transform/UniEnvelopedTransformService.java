package pl.pelritec.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.xml.filter.EnhancedEnvelopedFilter;

/**
 * Implementacja przekształcenia Enveloped dla transformacji Enveloped
 */
public class UniEnvelopedTransformService extends EnvelopedSignatureTransformService {
	private static final Logger log = LoggerFactory.getLogger(UniEnvelopedTransformService.class);

	/**
	 * Usuwa wszystkie elementy Signature z drzewa dokumentu niezależnie na
	 * którym poziomie się znajdują (niezgodnie ze specyfikacją).
	 * Element <ds:Transform Algorithm="http://www.w3.org/2000/09/xmldsig#enveloped-signature"/>
	 *
	 * @param data input data, an octet stream or a node-set
	 * @param context the <code>XMLCryptoContext</code>
	 * @return the filtered node-set
	 * @exception ClassCastException if the type of <code>data</code> is not a supported type
	 * @exception TransformException
	 */
	@Override
	public Data transform(Data data, XMLCryptoContext context) throws TransformException {

		Iterator iter;
		// Octet streams are parsed to a node set first, so the filter always receives DOM nodes.
		if (data instanceof OctetStreamData) {
			iter = super.parse((OctetStreamData)data);
		}
		else if (data instanceof NodeSetData) {
			iter = ((NodeSetData)data).iterator();
		}
		else {
			throw new ClassCastException("NodeSetData or OctetStreamData type expected");
		}

		// A null id removes every xmldsig Signature element and its contents, at any depth, not
		// only the signature that holds this reference.
		EnhancedEnvelopedFilter filter = new EnhancedEnvelopedFilter(iter, null);
		
		return new DOMNodeSetData(filter);
	}

	/**
	 * Installation method.
	 */
	public static void install() {
		String providerName = ((new XSecProvider()).getName());
		Provider provider = Security.getProvider(providerName);
		if (provider == null) {
			throw new IllegalStateException("Provider " + providerName
					+ " not installed");
		}
		// The XSec provider must already be registered. This overwrites its enveloped-signature
		// mapping, so later lookups of that URI get this class.
		provider.put("TransformService."
				+ "http://www.w3.org/2000/09/xmldsig#enveloped-signature",
				"pl.pelritec.xml.crypto.alg.transform.UniEnvelopedTransformService");
	}
}
