/**
 * Puts this package's XML elements in the ppzp namespace, qualifying local elements unless an
 * element names its own namespace.
 */
@XmlSchema(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.gov.fenvoro.xml.schematy.ppzp;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
