/**
 * Binds the generated TSL types to the ETSI trusted-list namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://uri.etsi.org/02231/v2#", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
