/* Stand-in for javax.xml.crypto.enc.XMLEncryptionFactory of the XML Encryption API (JSR 106, shipped by
 * no JDK, served by no registry): makes and unmarshals the DOM EncryptedData/EncryptedKey structures;
 * obtained from a provider registering "XMLEncryptionFactory.DOM" (iaik.xml.crypto.XSecProvider). */
package javax.xml.crypto.enc;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLEncryptionFactory {

    private Provider provider;

    public static XMLEncryptionFactory getInstance(String mechanismType, Provider provider) {
        Provider.Service service = provider.getService("XMLEncryptionFactory", mechanismType);
        if (service == null) {
            throw new NoSuchMechanismException("Mechanism " + mechanismType + " not available from " + provider.getName());
        }
        try {
            XMLEncryptionFactory factory = (XMLEncryptionFactory) service.newInstance(null);
            factory.provider = provider;
            return factory;
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchMechanismException(e);
        }
    }

    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return XMLSignatureFactory.getInstance("DOM", provider).newCanonicalizationMethod(algorithm, params);
    }

    /**
     * In this stub the keySize and params arguments are ignored: only the algorithm URI goes into
     * the EncryptionMethod, and an unsupported URI throws before anything is made.
     */
    public EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize, AlgorithmParameterSpec params)
            throws NoSuchAlgorithmException {
        if (!DOMEncryptedType.isSupported(algorithm)) {
            throw new NoSuchAlgorithmException("Unsupported encryption algorithm: " + algorithm);
        }
        return new DOMEncryptedType.DOMEncryptionMethod(algorithm);
    }

    @SuppressWarnings("rawtypes")
    public CipherReference newCipherReference(String uri, List transforms) {
        // The transforms list is ignored in this stub, so the CipherReference holds the URI alone.
        return new DOMEncryptedType.DOMCipherReference(uri);
    }

    @SuppressWarnings("rawtypes")
    public EncryptedData newEncryptedData(ToBeEncrypted data, EncryptionMethod method, KeyInfo keyInfo,
            List properties, String id) {
        // The properties list is ignored in this stub and no CipherReference is set.
        return new DOMEncryptedType.DOMEncryptedData(data, method, keyInfo, id, null);
    }

    @SuppressWarnings("rawtypes")
    public EncryptedData newEncryptedData(ToBeEncrypted data, EncryptionMethod method, KeyInfo keyInfo,
            List properties, String id, CipherReference reference) {
        return new DOMEncryptedType.DOMEncryptedData(data, method, keyInfo, id, reference);
    }

    @SuppressWarnings("rawtypes")
    public EncryptedKey newEncryptedKey(ToBeEncryptedKey key, EncryptionMethod method, KeyInfo keyInfo,
            List properties, List references, String id, String carriedKeyName, String recipient) {
        // In this stub properties, references and carriedKeyName are ignored: only the id and
        // recipient reach the EncryptedKey.
        return new DOMEncryptedType.DOMEncryptedKey(key, method, keyInfo, id, recipient);
    }

    /** Unmarshals the xenc:EncryptedData or xenc:EncryptedKey element the context names. */
    public EncryptedType unmarshalEncryptedType(DOMDecryptContext context) throws MarshalException {
        Node node = context.getNode();
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            node = ((org.w3c.dom.Document) node).getDocumentElement();
        }
        if (!(node instanceof Element)) {
            throw new MarshalException("No element to unmarshal");
        }
        return DOMEncryptedType.unmarshal((Element) node);
    }
}
