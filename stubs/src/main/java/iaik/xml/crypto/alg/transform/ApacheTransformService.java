/* Stand-in helper for IAIK's transform services in iaik.xml.crypto.alg.transform (not served by any
 * registry): hands a transform on to Santuario's service for the same algorithm; when the transform
 * is used on its own (never marshalled into a signature), it gets a scratch ds:Transform element.
 * Node-set results come back as DOMNodeSetData. */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.SantuarioNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApacheTransformService extends TransformService {

    static final Provider SANTUARIO = new XMLDSigRI();

    private final String fixedAlgorithm;
    private TransformService delegate;
    private boolean placed;

    public ApacheTransformService() {
        this(null);
    }

    protected ApacheTransformService(String algorithm) {
        this.fixedAlgorithm = algorithm;
    }

    private TransformService delegate() {
        if (delegate == null) {
            String algorithm = getAlgorithm() != null ? getAlgorithm() : fixedAlgorithm;
            try {
                delegate = TransformService.getInstance(algorithm, "DOM", SANTUARIO);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return delegate;
    }

    public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
        delegate().init(params);
    }

    public void init(XMLStructure parent, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
        delegate().init(parent, context);
        placed = true;
    }

    public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
        delegate().marshalParams(parent, context);
        placed = true;
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return delegate().getParameterSpec();
    }

    public boolean isFeatureSupported(String feature) {
        return delegate().isFeatureSupported(feature);
    }

    public Data transform(Data data, XMLCryptoContext context) throws TransformException {
        place(context);
        return SantuarioNodeSetData.wrap(delegate().transform(SantuarioNodeSetData.unwrap(data), context));
    }

    public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
        place(context);
        return SantuarioNodeSetData.wrap(delegate().transform(SantuarioNodeSetData.unwrap(data), context, os));
    }

    /** Parses an octet stream into the node-set of its document (comments left out). */
    protected Iterator parse(OctetStreamData data) throws TransformException {
        try {
            return new Traverser(DOMUtils.parse(data.getOctetStream()), false, true);
        } catch (Exception e) {
            throw new TransformException(e);
        }
    }

    /**
     * Santuario's own transform service, when used without first being initialised or marshalled
     * against a parent element, has no owner document and throws "transform must be marshalled",
     * so a scratch ds:Transform is marshalled once before the first transform.
     */
    private void place(XMLCryptoContext context) throws TransformException {
        if (placed) {
            return;
        }
        try {
            Document doc = DOMUtils.newDocument(true, false, false);
            Element transform = doc.createElementNS(XMLSignature.XMLNS, "ds:Transform");
            transform.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", XMLSignature.XMLNS);
            transform.setAttributeNS(null, "Algorithm", delegate().getAlgorithm());
            doc.appendChild(transform);
            DOMCryptoContext domContext = context instanceof DOMCryptoContext ? (DOMCryptoContext) context
                    : new DOMCryptoContext() { };
            delegate().marshalParams(new DOMStructure(transform), domContext);
            placed = true;
        } catch (Exception e) {
            throw new TransformException(e);
        }
    }
}
