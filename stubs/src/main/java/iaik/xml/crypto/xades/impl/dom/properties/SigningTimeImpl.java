/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SigningTimeImpl (not served by any registry): xades:SigningTime (xsd:dateTime, UTC). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigningTime;

import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class SigningTimeImpl extends XAdESStructure implements SigningTime {

    private final Date date;

    public SigningTimeImpl(Date date) {
        this.date = new Date(date.getTime());
    }

    public SigningTimeImpl(Element e) {
        super(e);
        this.date = parseDate(e.getTextContent());
    }

    protected String getLocalName() {
        return "SigningTime";
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        e.appendChild(owner(e).createTextNode(formatDate(date)));
    }
}
