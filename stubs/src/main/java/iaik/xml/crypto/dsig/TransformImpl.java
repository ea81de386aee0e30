/* Stand-in for IAIK's iaik.xml.crypto.dsig.TransformImpl (not served by any registry): a Transform the
 * signature factory hands out, running its TransformService through Santuario's DOMTransform; node-set
 * results come back as DOMNodeSetData (SantuarioNodeSetData). Subclasses may wrap another TransformImpl. */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.SantuarioNodeSetData;

import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;

import org.apache.jcp.xml.dsig.internal.dom.DOMTransform;
import org.apache.jcp.xml.dsig.internal.dom.DOMUtils;
import org.w3c.dom.Node;

public class TransformImpl implements Transform {

    private final TransformService spi;
    private final DOMTransform domTransform;

    /**
     * The no-argument constructor leaves both the service and the DOMTransform null, so
     * getAlgorithm, getParameterSpec, transform and marshal on such an object throw
     * NullPointerException; only the package-private constructor used by the factory gives a
     * working transform.
     */
    public TransformImpl() {
        this(null);
    }

    TransformImpl(TransformService spi) {
        this.spi = spi;
        this.domTransform = spi == null ? null : new DOMTransform(spi);
    }

    public String getAlgorithm() {
        return spi.getAlgorithm();
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return spi.getParameterSpec();
    }

    public boolean isFeatureSupported(String feature) {
        if (feature == null) {
            throw new NullPointerException();
        }
        return false;
    }

    public String getLocalName() {
        return "Transform";
    }

    public String getNamespace() {
        return XMLSignature.XMLNS;
    }

    public TransformService getTransformService() {
        return spi;
    }

    public Data transform(Data data, XMLCryptoContext context) throws TransformException {
        return wrap(domTransform.transform(unwrap(data), context));
    }

    public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
        return wrap(domTransform.transform(unwrap(data), context, os));
    }

    /** Appends a ds:Transform element to parent (before nextSibling when given) and returns it. */
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        domTransform.marshal(parent, DOMUtils.getSignaturePrefix(context), context);
        Node created = parent.getLastChild();
        if (nextSibling != null) {
            parent.insertBefore(created, nextSibling);
        }
        return created;
    }

    private static Data wrap(Data data) {
        return SantuarioNodeSetData.wrap(data);
    }

    private static Data unwrap(Data data) {
        return SantuarioNodeSetData.unwrap(data);
    }

    /** Santuario's references take only its own DOMTransforms: this one runs a TransformImpl. */
    static Transform toDOM(final Transform transform) {
        if (!(transform instanceof TransformImpl)) {
            return transform;
        }
        final TransformImpl impl = (TransformImpl) transform;
        return new DOMTransform(impl.getTransformService()) {
            public void marshal(Node parent, String dsPrefix, DOMCryptoContext context) throws MarshalException {
                impl.marshal(context, parent, null);
            }

            public Data transform(Data data, XMLCryptoContext context) throws TransformException {
                return unwrap(impl.transform(data, context));
            }

            public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
                return unwrap(impl.transform(data, context, os));
            }
        };
    }
}
