package pl.pelritec.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.XPathTransformService;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.xml.filter.EnhancedEnvelopedFilter;

public class UniXPathTransformService extends XPathTransformService {
	private static final Logger log = LoggerFactory.getLogger(UniXPathTransformService.class);
	public final static String ENHANCED_ENVELOPED_TRANSFORM_1 = "not(ancestor-or-self::ds:Signature)";
	public final static String ENHANCED_ENVELOPED_TRANSFORM_2_REGEX = "not\\(ancestor-or-self::ds:Signature\\[@Id=\\'(.*?)\\'\\]\\)";

	private static class EnhancedEnvelopedTransformContext {

		private String id = null;
		private String xPath = null;

		public EnhancedEnvelopedTransformContext(String xPath, String id) {
			this.id = id;
			this.xPath = xPath;
		}

		public String getXPath() {
			return xPath;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * XPath transform. Enhanced-enveloped expressions are handled by filtering
	 * out Signature elements; any other expression is passed to the
	 * standard XPath transform.
	 * 
	 * @param data
	 *          input data, an octet stream or a node-set
	 * @param context
	 *          the <code>XMLCryptoContext</code>
	 * @return never <code>null</code>
	 * @exception ClassCastException
	 *              if the type of <code>data</code> is not a supported type
	 * @exception TransformException
	 *              if transform expression cannot be processed
	 */
	@Override
	public Data transform(Data data, XMLCryptoContext context)
			throws TransformException {
		XPathFilterParameterSpec spec = (XPathFilterParameterSpec) getParameterSpec();
		String xPath = spec.getXPath();
		//Sprawdzamy czy nie jest to enhanced-envelope
		EnhancedEnvelopedTransformContext ctx = getEnhancedEnvelopedTransformContext(xPath);
		// A matched expression is never evaluated as XPath. Nodes are tested by the xmldsig
		// namespace URI, so the binding of the ds prefix plays no part.
		if (ctx != null) {
			log.debug("Enhanced enveloped transform detected. XPath: {}, Id: {}", ctx.getXPath(), ctx.getId());
			Iterator iter;
			if (data instanceof OctetStreamData) {
				iter = super.parse((OctetStreamData) data);
			} else if (data instanceof NodeSetData) {
				iter = ((NodeSetData) data).iterator();
			} else {
				throw new ClassCastException(
						"NodeSetData or OctetStreamData type expected");
			}
			EnhancedEnvelopedFilter filter = new EnhancedEnvelopedFilter(iter, ctx.getId());
			return new DOMNodeSetData(filter);
		}
		// Any other expression, including whitespace variants of the ones above, goes to the
		// standard XPath transform.
		return super.transform(data, context);
	}

	/**
	 * Check if the given xPath is enhanced-enveloped transform
	 * 
	 * @param xPath
	 * @return EnhancedEnvelopedTransformContext O ile xPath pasuje do wyrażeń:
	 *         "not(ancestor-or-self::ds:Signature)" lub "not(ancestor-or-self::ds:Signature[@Id='id-podpisu'])"
	 */
	private EnhancedEnvelopedTransformContext getEnhancedEnvelopedTransformContext(String xPath) {
		// Exact comparison. This form filters every Signature element.
		if (ENHANCED_ENVELOPED_TRANSFORM_1.equals(xPath)) {
			return new EnhancedEnvelopedTransformContext(xPath, null);
		}
		
		// matches() requires the whole expression to fit the pattern, in exact letter case.
		// An empty Id, as in [@Id=''], gives "" rather than null, and the filter
		// then treats it like a blank id and removes all signatures.
		Pattern p = Pattern.compile(ENHANCED_ENVELOPED_TRANSFORM_2_REGEX);
		Matcher m = p.matcher(xPath);
		String id = null;

		if (m.matches()) {
			id = m.group(1);
		}
		if (id != null) {
			return new EnhancedEnvelopedTransformContext(xPath, id);
		}
		return null;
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
		// Same precondition as the enveloped install: this overwrites the provider's XPath
		// transform mapping.
		provider.put("TransformService."
				+ "http://www.w3.org/TR/1999/REC-xpath-19991116",
				"pl.pelritec.xml.crypto.alg.transform.UniXPathTransformService");
	}
}
