/*
 * Returns a new UniXMLEncImpl on every call; nothing is cached.
 */
package pl.pelritec.procertum.xmlenc;


public class UniXMLEncFactory {

	public static UniXMLEnc getInstance()
	{
		return new UniXMLEncImpl();
	}
}
