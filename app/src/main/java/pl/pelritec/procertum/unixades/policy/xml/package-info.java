/**
 * Typy JAXB formatu XML polityki podpisu ETSI TR 102 038 (tylko elementy czytane przez bibliotekę).
 */
@XmlSchema(namespace = "http://uri.etsi.org/102038/v1.1.1#", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
