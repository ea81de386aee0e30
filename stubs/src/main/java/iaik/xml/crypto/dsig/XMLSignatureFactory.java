/* Stand-in for IAIK's iaik.xml.crypto.dsig.XMLSignatureFactory (not served by any registry): hands on to
 * Santuario's DOM XMLSignatureFactory, looking transforms up on the installed XSecProvider first (so the
 * project's own registered transform services are used), handing out TransformImpls and taking them
 * back in references; signatures are made and unmarshalled as XAdESSignatureImpls. */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.jcp.xml.dsig.internal.dom.DOMXMLSignatureFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSignatureFactory extends javax.xml.crypto.dsig.XMLSignatureFactory {

    private static final String SECURE_VALIDATION = "org.apache.jcp.xml.dsig.secureValidation";

    private Bridge bridge;
    private javax.xml.crypto.dsig.XMLSignatureFactory santuario;

    /** Serves Santuario's factory; every other service comes from the installed XSecProvider, else ours. */
    private static final class Bridge extends Provider {
        private static final long serialVersionUID = 1L;
        private final Provider xsec;
        private final Service factory;

        Bridge(Provider xsec) {
            super("XSec-DOM", "1.0", "Santuario DOM over XSec services");
            this.xsec = xsec != null ? xsec : new XSecProvider();
            this.factory = new Service(this, "XMLSignatureFactory", "DOM", DOMXMLSignatureFactory.class.getName(),
                    null, null);
        }

        public Service getService(String type, String algorithm) {
            if ("XMLSignatureFactory".equals(type)) {
                return "DOM".equals(algorithm) ? factory : null;
            }
            // For every type except XMLSignatureFactory, a provider installed under the same name
            // as xsec is asked first, and the xsec instance held here answers only when that
            // provider is absent or has no such service.
            Provider installed = Security.getProvider(xsec.getName());
            Service service = installed != null ? installed.getService(type, algorithm) : null;
            return service != null ? service : xsec.getService(type, algorithm);
        }
    }

    private javax.xml.crypto.dsig.XMLSignatureFactory santuario() {
        if (santuario == null) {
            bridge = new Bridge(getProvider());
            santuario = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM", bridge);
        }
        return santuario;
    }

    private static List<Transform> toDOM(List<? extends Transform> transforms) {
        if (transforms == null) {
            return null;
        }
        List<Transform> result = new ArrayList<Transform>(transforms.size());
        for (Transform t : transforms) {
            result.add(TransformImpl.toDOM(t));
        }
        return result;
    }

    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
        return new XAdESSignatureImpl(santuario().newXMLSignature(si, ki));
    }

    @SuppressWarnings("rawtypes")
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id, String signatureValueId) {
        return new XAdESSignatureImpl(santuario().newXMLSignature(si, ki, objects, id, signatureValueId));
    }

    public Reference newReference(String uri, DigestMethod dm) {
        return santuario().newReference(uri, dm);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
        return santuario().newReference(uri, dm, toDOM(transforms), type, id);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id,
            byte[] digestValue) {
        return santuario().newReference(uri, dm, toDOM(transforms), type, id, digestValue);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result,
            List transforms, String type, String id) {
        return santuario().newReference(uri, dm, toDOM(appliedTransforms), result, toDOM(transforms), type, id);
    }

    @SuppressWarnings("rawtypes")
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
        return santuario().newSignedInfo(cm, sm, references);
    }

    @SuppressWarnings("rawtypes")
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
        return santuario().newSignedInfo(cm, sm, references, id);
    }

    @SuppressWarnings("rawtypes")
    public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
        return santuario().newXMLObject(content, id, mimeType, encoding);
    }

    @SuppressWarnings("rawtypes")
    public Manifest newManifest(List references) {
        return santuario().newManifest(references);
    }

    @SuppressWarnings("rawtypes")
    public Manifest newManifest(List references, String id) {
        return santuario().newManifest(references, id);
    }

    @SuppressWarnings("rawtypes")
    public SignatureProperty newSignatureProperty(List content, String target, String id) {
        return santuario().newSignatureProperty(content, target, id);
    }

    @SuppressWarnings("rawtypes")
    public SignatureProperties newSignatureProperties(List properties, String id) {
        return santuario().newSignatureProperties(properties, id);
    }

    public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return santuario().newDigestMethod(algorithm, params);
    }

    public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return santuario().newSignatureMethod(algorithm, params);
    }

    private TransformService transformService(String algorithm) throws NoSuchAlgorithmException {
        santuario();
        try {
            // When the bridge offers no transform service for the algorithm, any installed
            // provider's DOM service is taken instead.
            return TransformService.getInstance(algorithm, "DOM", bridge);
        } catch (NoSuchAlgorithmException e) {
            return TransformService.getInstance(algorithm, "DOM");
        }
    }

    public Transform newTransform(String algorithm, TransformParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        TransformService spi = transformService(algorithm);
        spi.init(params);
        return new TransformImpl(spi);
    }

    public Transform newTransform(String algorithm, XMLStructure params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        TransformService spi = transformService(algorithm);
        if (params == null) {
            spi.init(null);
        } else {
            spi.init(params, null);
        }
        return new TransformImpl(spi);
    }

    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return santuario().newCanonicalizationMethod(algorithm, params);
    }

    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return santuario().newCanonicalizationMethod(algorithm, params);
    }

    public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
        // Unless the caller has set it, secure validation is switched off on the context passed in
        // before unmarshalling, so the caller's context is changed.
        if (context.getProperty(SECURE_VALIDATION) == null) {
            context.setProperty(SECURE_VALIDATION, Boolean.FALSE);
        }
        XMLSignature signature = santuario().unmarshalXMLSignature(context);
        Node node = context instanceof DOMValidateContext ? ((DOMValidateContext) context).getNode() : null;
        return new XAdESSignatureImpl(signature, (Element) node);
    }

    public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
        XMLSignature signature = santuario().unmarshalXMLSignature(xmlStructure);
        return new XAdESSignatureImpl(signature, (Element) ((DOMStructure) xmlStructure).getNode());
    }

    public boolean isFeatureSupported(String feature) {
        return santuario().isFeatureSupported(feature);
    }

    /**
     * Each call returns a new URIDereferencerImpl, not the dereferencer held by the Santuario
     * factory; it forwards to Santuario's own dereferencer after turning secure validation off
     * when it is unset.
     */
    public URIDereferencer getURIDereferencer() {
        return new URIDereferencerImpl();
    }
}
