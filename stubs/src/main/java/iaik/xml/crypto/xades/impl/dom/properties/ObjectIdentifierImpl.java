/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.ObjectIdentifierImpl (not served by any registry): an ObjectIdentifierType element (xades:ObjectIdentifier, CommitmentTypeId, SigPolicyId). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class ObjectIdentifierImpl extends XAdESStructure implements ObjectIdentifier {

    private String localName = "ObjectIdentifier";
    private final IdentifierImpl identifier;
    private final String description;
    private final List<String> documentationReferences;

    public ObjectIdentifierImpl(String uri, Identifier.Qualifier qualifier, String description, List<String> docRefs) {
        this.identifier = new IdentifierImpl(uri, qualifier);
        this.description = description;
        this.documentationReferences = docRefs == null ? null : new ArrayList<String>(docRefs);
    }

    public ObjectIdentifierImpl(Element e) {
        super(e);
        this.localName = e.getLocalName();
        Element i = child(e, NS, "Identifier");
        this.identifier = new IdentifierImpl(i.getTextContent().trim(), Identifier.Qualifier.fromString(attr(i, "Qualifier")));
        this.description = childText(e, NS, "Description");
        Element refs = child(e, NS, "DocumentationReferences");
        if (refs == null) {
            this.documentationReferences = null;
        } else {
            this.documentationReferences = new ArrayList<String>();
            for (Element r : children(refs, NS, "DocumentationReference")) {
                documentationReferences.add(r.getTextContent().trim());
            }
        }
    }

    /** Marshals this identifier under another element name (CommitmentTypeId, SigPolicyId). */
    Element marshalAs(String name, DOMCryptoContext context, Element parent) throws MarshalException {
        this.localName = name;
        return marshal(context, parent, null);
    }

    protected String getLocalName() {
        return localName;
    }

    public Identifier getIdentifer() {
        return identifier;
    }

    public Identifier.Qualifier getQualifier() {
        return identifier.getQualifier();
    }

    public String getDescription() {
        return description;
    }

    public List getDocumentationReferences() {
        return documentationReferences;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        Element i = text(context, e, NS, "Identifier", identifier.getURI());
        if (identifier.getQualifier() != null) {
            i.setAttributeNS(null, "Qualifier", identifier.getQualifier().toString());
        }
        if (description != null) {
            text(context, e, NS, "Description", description);
        }
        if (documentationReferences != null && !documentationReferences.isEmpty()) {
            Element refs = create(context, e, null, NS, "DocumentationReferences");
            for (String r : documentationReferences) {
                text(context, refs, NS, "DocumentationReference", r);
            }
        }
    }

    static class IdentifierImpl implements Identifier {

        private final String uri;
        private final Qualifier qualifier;

        IdentifierImpl(String uri, Qualifier qualifier) {
            this.uri = uri;
            this.qualifier = qualifier;
        }

        public String getURI() {
            return uri;
        }

        public Qualifier getQualifier() {
            return qualifier;
        }

        public boolean isFeatureSupported(String feature) {
            if (feature == null) {
                throw new NullPointerException();
            }
            return false;
        }
    }
}
