/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignedDataObjectPropertiesImpl (not served by any registry): xades:SignedDataObjectProperties. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignedDataObjectProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class SignedDataObjectPropertiesImpl extends XAdESStructure implements SignedDataObjectProperties {

    private final List<Object> dataObjectFormats = new ArrayList<Object>();
    private final List<Object> commitmentTypeIndications = new ArrayList<Object>();
    private final List<Object> allDataObjectsTimeStamps = new ArrayList<Object>();
    private final List<Object> individualDataObjectsTimeStamps = new ArrayList<Object>();

    public SignedDataObjectPropertiesImpl(List<?> dataObjectFormats, List<?> commitmentTypeIndications,
            List<?> allDataObjectsTimeStamps, List<?> individualDataObjectsTimeStamps, String id) {
        addAll(this.dataObjectFormats, dataObjectFormats);
        addAll(this.commitmentTypeIndications, commitmentTypeIndications);
        addAll(this.allDataObjectsTimeStamps, allDataObjectsTimeStamps);
        addAll(this.individualDataObjectsTimeStamps, individualDataObjectsTimeStamps);
        this.id = id;
    }

    public SignedDataObjectPropertiesImpl(Element e) {
        super(e);
        for (Element c : children(e)) {
            String n = c.getLocalName();
            if ("DataObjectFormat".equals(n)) {
                dataObjectFormats.add(new DataObjectFormatImpl(c));
            } else if ("CommitmentTypeIndication".equals(n)) {
                commitmentTypeIndications.add(new CommitmentTypeIndicationImpl(c));
            } else if ("AllDataObjectsTimeStamp".equals(n)) {
                allDataObjectsTimeStamps.add(XAdESTimeStampImpl.unmarshal(c));
            } else if ("IndividualDataObjectsTimeStamp".equals(n)) {
                individualDataObjectsTimeStamps.add(XAdESTimeStampImpl.unmarshal(c));
            }
        }
    }

    private static void addAll(List<Object> to, List<?> from) {
        if (from != null) {
            to.addAll(from);
        }
    }

    protected String getLocalName() {
        return "SignedDataObjectProperties";
    }

    public List getDataObjectFormats() {
        return dataObjectFormats;
    }

    public List getCommitmentTypeIndications() {
        return commitmentTypeIndications;
    }

    public List getAllDataObjectsTimeStamps() {
        return allDataObjectsTimeStamps;
    }

    public List getIndividualDataObjectsTimeStamps() {
        return individualDataObjectsTimeStamps;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        List<Object> all = new ArrayList<Object>(dataObjectFormats);
        all.addAll(commitmentTypeIndications);
        all.addAll(allDataObjectsTimeStamps);
        all.addAll(individualDataObjectsTimeStamps);
        for (Object o : all) {
            ((XAdESStructure) o).marshal(context, e, null);
        }
    }
}
