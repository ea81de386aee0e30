/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignatureProductionPlaceImpl (not served by any registry): xades:SignatureProductionPlace. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignatureProductionPlace;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class SignatureProductionPlaceImpl extends XAdESStructure implements SignatureProductionPlace {

    private final String[] values;
    private static final String[] NAMES = {"City", "StateOrProvince", "PostalCode", "CountryName"};

    public SignatureProductionPlaceImpl(String city, String stateOrProvince, String postalCode, String countryName) {
        this.values = new String[] {city, stateOrProvince, postalCode, countryName};
    }

    public SignatureProductionPlaceImpl(Element e) {
        super(e);
        this.values = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            values[i] = childText(e, NS, NAMES[i]);
        }
    }

    protected String getLocalName() {
        return "SignatureProductionPlace";
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        for (int i = 0; i < NAMES.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text(context, e, NS, NAMES[i], values[i]);
            }
        }
    }
}
