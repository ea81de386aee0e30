/*
 * Writes the XAdES signing-time property as an element whose text is the signing date in UTC with
 * a trailing Z. marshalElement creates the element with the namespace prefix the context gives,
 * and addUTCDateTimeToElement fills it from the date held by the superclass.
 */
package pl.pelritec.procertum.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.impl.dom.properties.SigningTimeImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.apache.commons.lang.time.DateFormatUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SigningTimeUTC extends SigningTimeImpl {

  public SigningTimeUTC(Date time) {
    super(time);
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Document ownerDoc = DOMUtils.getOwnerDocument(parent);
    String localName    = getQualifiedName(context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix()));

    // The element goes before nextSibling under parent; a null nextSibling appends it as the last
    // child, as DOM insertBefore defines.
    Element elementSigningTime = (Element)parent.insertBefore(ownerDoc.createElementNS(getNamespace(), localName), nextSibling);
    addUTCDateTimeToElement(elementSigningTime, getDate());

    return elementSigningTime;
  }

  private void addUTCDateTimeToElement(Element element, Date time) {
    StringBuffer sb = new StringBuffer();
    Calendar cal = Calendar.getInstance();
    cal.setTime(time);

    SimpleDateFormat sdf = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_FORMAT.getPattern());
    // Forcing UTC makes the formatter convert from the JVM's zone, so a local 14:30:00 at UTC+2 is
    // written as 12:30:00; without it the appended Z would mislabel local time.
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    sb.append(sdf.format(cal.getTime())).append("Z");

    DOMUtils.addTextToElement(element, sb.toString());
  }
}
