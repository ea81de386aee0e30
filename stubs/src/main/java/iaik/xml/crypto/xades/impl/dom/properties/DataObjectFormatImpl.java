/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.DataObjectFormatImpl (not served by any registry): xades:DataObjectFormat. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.ObjectIdentifier;

import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Element;

public class DataObjectFormatImpl extends XAdESStructure implements DataObjectFormat {

    private final String description;
    private final ObjectIdentifierImpl objectIdentifier;
    private final String mimeType;
    private final String encoding;
    private final String objectReference;

    public DataObjectFormatImpl(String description, ObjectIdentifier objectIdentifier, String mimeType,
            String encoding, String objectReference) {
        this.description = description;
        this.objectIdentifier = (ObjectIdentifierImpl) objectIdentifier;
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.objectReference = objectReference;
    }

    public DataObjectFormatImpl(Element e) {
        super(e);
        this.objectReference = attr(e, "ObjectReference");
        this.description = childText(e, NS, "Description");
        Element oid = child(e, NS, "ObjectIdentifier");
        this.objectIdentifier = oid == null ? null : new ObjectIdentifierImpl(oid);
        this.mimeType = childText(e, NS, "MimeType");
        this.encoding = childText(e, NS, "Encoding");
    }

    protected String getLocalName() {
        return "DataObjectFormat";
    }

    public String getDescription() {
        return description;
    }

    public ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    /** The ds:Reference this format describes; only its URI (the ObjectReference attribute) is known here. */
    public Reference getObjectReference() {
        return new UriReference(objectReference);
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        e.setAttributeNS(null, "ObjectReference", objectReference == null ? "" : objectReference);
        if (description != null) {
            text(context, e, NS, "Description", description);
        }
        if (objectIdentifier != null) {
            objectIdentifier.marshalAs("ObjectIdentifier", context, e);
        }
        if (mimeType != null) {
            text(context, e, NS, "MimeType", mimeType);
        }
        if (encoding != null) {
            text(context, e, NS, "Encoding", encoding);
        }
    }

    private static class UriReference implements Reference {

        private final String uri;

        UriReference(String uri) {
            this.uri = uri;
        }

        public String getURI() {
            return uri;
        }

        public String getType() {
            return null;
        }

        public List getTransforms() {
            return java.util.Collections.EMPTY_LIST;
        }

        public DigestMethod getDigestMethod() {
            return null;
        }

        public String getId() {
            return null;
        }

        public byte[] getDigestValue() {
            return null;
        }

        public byte[] getCalculatedDigestValue() {
            return null;
        }

        /**
         * Always gives false and ignores the context, even a null one; the
         * javax.xml.crypto.dsig.Reference contract instead throws NullPointerException for a null
         * context and, for a real reference, gives false only when the digest does not match.
         */
        public boolean validate(XMLValidateContext context) {
            return false;
        }

        public Data getDereferencedData() {
            return null;
        }

        public InputStream getDigestInputStream() {
            return null;
        }

        /**
         * Gives false for a null feature as well, whereas the XMLStructure contract throws
         * NullPointerException for null; IdentifierImpl in ObjectIdentifierImpl does throw.
         */
        public boolean isFeatureSupported(String feature) {
            return false;
        }
    }
}
