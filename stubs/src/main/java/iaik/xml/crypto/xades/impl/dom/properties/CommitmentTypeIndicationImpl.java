/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeIndicationImpl (not served by any registry): xades:CommitmentTypeIndication. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CommitmentTypeId;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class CommitmentTypeIndicationImpl extends XAdESStructure implements CommitmentTypeIndication {

    private final ObjectIdentifierImpl commitmentTypeId;
    private final List<String> objectReferences = new ArrayList<String>();

    public CommitmentTypeIndicationImpl(ObjectIdentifier commitmentTypeId, List<String> objectReferences) {
        this.commitmentTypeId = (ObjectIdentifierImpl) commitmentTypeId;
        if (objectReferences != null) {
            this.objectReferences.addAll(objectReferences);
        }
    }

    public CommitmentTypeIndicationImpl(Element e) {
        super(e);
        this.commitmentTypeId = new ObjectIdentifierImpl(child(e, NS, "CommitmentTypeId"));
        for (Element r : children(e, NS, "ObjectReference")) {
            objectReferences.add(r.getTextContent().trim());
        }
    }

    protected String getLocalName() {
        return "CommitmentTypeIndication";
    }

    public CommitmentTypeId getCommitmentTypeId() {
        return new CommitmentTypeId(commitmentTypeId);
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        commitmentTypeId.marshalAs("CommitmentTypeId", context, e);
        if (objectReferences.isEmpty()) {
            create(context, e, null, NS, "AllSignedDataObjects");
        }
        for (String r : objectReferences) {
            text(context, e, NS, "ObjectReference", r);
        }
    }
}
