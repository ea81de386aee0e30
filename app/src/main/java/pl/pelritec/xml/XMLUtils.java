package pl.pelritec.xml;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class XMLUtils {
	private static final Logger log = LoggerFactory.getLogger(XMLUtils.class);

	private XMLUtils() {
	}

	/**
	 * Sprawdza czy podany strumień jest poprawnym dokumentem XML.
	 * 
	 * @param is
	 * @return
	 */
	public static Boolean canSignAsXML(InputStream is) throws IOException {
		// True only when the stream parses and references no external entity or external DTD.
		return isXML(is);
	}

	/**
	 * Wykrywa czy strumien zawiera dokument XML bez zewnetrznych encji.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	@Deprecated
	public static Boolean isXML(InputStream is) throws IOException {
		XMLReader parser = getXMLReader();
		try {
			DetectExternalEntitiesHandler handler = new DetectExternalEntitiesHandler();
			parser.setContentHandler(handler);
			parser.setDTDHandler(handler);
			parser.setEntityResolver(handler);
			parser.setErrorHandler(handler);
			parser.parse(new InputSource(is));
			// Parsing succeeded here, but any external reference seen during it still rejects the
			// stream.
			if (handler.hasExternalEntities()) {
				return false;
			}
		} catch (SAXException e) {
			log.debug("", e);
			return false;
		} catch(CharConversionException e) {
			log.debug("", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns XML Reader, preferring
	 * com.sun.org.apache.xerces.internal.parsers.SAXParser and falling back
	 * to the default SAX driver.
	 * 
	 * @return
	 */
	public static XMLReader getXMLReader() {
		XMLReader parser = null;
		try {
			parser = XMLReaderFactory.createXMLReader();
		} catch (Exception e) {
			log.debug("", e);
		}
		// If this class loads, it replaces the default reader, so the default reader is only a
		// fallback.
		try {
			parser = XMLReaderFactory
					.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
		} catch (Exception e) {
			log.debug("", e);
		}
		if (parser == null) {
			throw new RuntimeException(
					"Can't create XMLReader. No SAX driver found.");
		}
		return parser;
	}

	/**
	 * Records any external entity reference and resolves it to empty content.
	 */
	static class DetectExternalEntitiesHandler extends DefaultHandler {

		private boolean hasExternalEntities = false;

		public boolean hasExternalEntities() {
			return hasExternalEntities;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws SAXException, IOException {
			hasExternalEntities = true;
			// Empty content lets parsing go on without fetching the referenced resource.
			return new InputSource(IOUtils.toInputStream(""));
		}
	}
}
