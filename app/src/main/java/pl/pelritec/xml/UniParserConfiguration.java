/*
 * Reports the load-external-dtd feature as off whenever it is queried, and passes every other
 * feature name to the XInclude-aware configuration.
 */
package pl.pelritec.xml;

import org.apache.xerces.parsers.XIncludeAwareParserConfiguration;
import org.apache.xerces.xni.parser.XMLConfigurationException;

/**
 * Classes overrides Xerces methods
 */
public class UniParserConfiguration  extends XIncludeAwareParserConfiguration
{
	@Override
	public boolean getFeature(String name) throws XMLConfigurationException {
		// The name must match exactly, and a null name throws NullPointerException here.
		if (name.equals("http://apache.org/xml/features/nonvalidating/load-external-dtd")) {
			return false;
		}	
		else {
			return super.getFeature(name);
		}
	}
}
