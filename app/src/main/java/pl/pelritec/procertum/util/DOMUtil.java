package pl.pelritec.procertum.util;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * Klasa zawierająca pomocnicze metody operujące na obiektach biblioteki JAXP
 * (Document, Element itp.)
 *
 */
public abstract class DOMUtil
{
	
	private static final Logger log = LoggerFactory.getLogger(DOMUtil.class);
	
	/**
	 * Klasa zapewniająca poprawne mapowanie przestrzeni nazw na ich URI
	 *
	 */
	private static class DOMUtilNamespaceContext implements NamespaceContext
	{
		/**
		 * Mapa prefixów (kluczy) na URI (wartości).
		 */
		private HashMap<String, String> namespaceMap;
		
		public DOMUtilNamespaceContext(HashMap<String, String> namespaceMap)
		{
			// The map is kept by reference, not copied, so later changes to it show through this
			// context.
			this.namespaceMap = namespaceMap;
		}
		
		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String
		 * )
		 */
		public String getNamespaceURI(String prefix)
		{
			if ( null == prefix )
			{
				throw new IllegalArgumentException("Parameter prefix is null");
			}
			// The empty prefix maps to the empty URI, not to any default namespace. Unprefixed
			// names in an XPath expression therefore match only no-namespace elements.
			if ( "".equals(prefix) )
			{
				return "";
			}
			if ( "xml".equals(prefix) )
			{
				return XMLConstants.XML_NS_URI;
			}
			if ( "xmlns".equals(prefix) )
			{
				return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			}
			else
			{
				String namespaceUri = namespaceMap.get(prefix);
				// An unknown prefix returns the empty string rather than null, as the
				// NamespaceContext contract requires.
				if ( null == namespaceUri )
				{
					return "";
				}
				return namespaceUri;
			}
		}
		
		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
		 */
		public String getPrefix(String namespaceURI)
		{
			if ( null == namespaceURI )
			{
				throw new IllegalArgumentException("Parameter namespaceURI is null");
			}
			if ( XMLConstants.XML_NS_URI.equals(namespaceURI) )
			{
				return "xml";
			}
			if ( XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI) )
			{
				return "xmlns";
			}
			else
			{
				String prefix = null;
				// When several prefixes are bound to the same URI, the one returned depends on
				// HashMap iteration order and is not stable between maps.
				Iterator<String> iterator = namespaceMap.keySet().iterator();
				while (iterator.hasNext())
				{
					String iteratedPrefix = (String)iterator.next();
					if ( namespaceURI.equals(namespaceMap.get(iteratedPrefix)) )
					{
						prefix = iteratedPrefix;
						break;
					}
				}
				if ( null == prefix )
				{
					return null;
				}
				return prefix;
			}
		}
		
		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
		 */
		public Iterator<String> getPrefixes(String namespaceURI)
		{
			// Returns an iterator over a new list, which is empty when no prefix is bound to the
			// URI.
			List<String> resultPrefixes = new ArrayList<String>();
			
			if ( null == namespaceURI )
			{
				throw new IllegalArgumentException("Parameter namespaceURI is null");
			}
			if ( XMLConstants.XML_NS_URI.equals(namespaceURI) )
			{
				resultPrefixes.add("xml");
			}
			else if ( XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI) )
			{
				resultPrefixes.add("xmlns");
			}
			else
			{
				Iterator<String> iterator = namespaceMap.keySet().iterator();
				while (iterator.hasNext())
				{
					String iteratedPrefix = (String)iterator.next();
					if ( namespaceURI.equals(namespaceMap.get(iteratedPrefix)) )
					{
						resultPrefixes.add(iteratedPrefix);
					}
				}
			}
			return resultPrefixes.iterator();
		}
	}
	
	/**
	 * Zwraca mapę zawierającą zakodowane przestrzenie nazw w dokumencie XML.
	 * Np. dla przestrzeni nazwy "xmlns:S="http://www.w3.org/2003/05/soap-envelope"
	 * Kluczem będzie "S", a wartością "http://www.w3.org/2003/05/soap-envelope"
	 * @param element - element, dla którego chcemy wygenerować mapę.
	 * @return
	 */
	public static HashMap<String, String> getNameSpaceMap(Element element)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		// Only namespaces of elements are collected. Elements without a namespace add no entry,
		// and attribute namespaces and unused xmlns declarations are never recorded.
		if ( null != element.getNamespaceURI() )
		{
			String prefix = element.getPrefix();
			if ( null == prefix )
			{
				// An element with a namespace but no prefix is stored under the literal key
				// "DefaultPrefix", so XPath expressions must use that prefix to reach
				// default-namespace elements.
				prefix = "DefaultPrefix";
			}
			result.put(prefix, element.getNamespaceURI());
		}
		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			if ( childNodes.item(i).getNodeType() == Node.ELEMENT_NODE )
			{
				// Child maps are merged after the parent's entry, so when one prefix is bound to
				// different URIs, the element last in document order wins. For example, root S→a
				// with a child S→b leaves S→b.
				result.putAll(getNameSpaceMap((Element)childNodes.item(i)));
			}
		}
		return result;
	}
	
	/**
	 * Zwraca mapę zawierającą zakodowane przestrzenie nazw w dokumencie XML.
	 * Np. dla przestrzeni nazwy "xmlns:S="http://www.w3.org/2003/05/soap-envelope"
	 * Kluczem będzie "S", a wartością "http://www.w3.org/2003/05/soap-envelope"
	 * @param document - dokument, dla którego chcemy wygenerować mapę.
	 * @return
	 */
	public static HashMap<String, String> getNameSpaceMap(Document document)
	{
		Element element = document.getDocumentElement();
		return getNameSpaceMap(element);
	}
	
	/**
	 * Zwraca NamespaceContext dla obiektów JAXP korzystający z przestrzeni nazw zakodowych
	 * w przekazanym elemencie lub dokumencie.
	 * @param element
	 * @return
	 */
	public static NamespaceContext getNamespaceContext(Element element)
	{
		return new DOMUtilNamespaceContext(getNameSpaceMap(element));
	}
	
	/**
	 * Zwraca NamespaceContext dla obiektów JAXP korzystający z przestrzeni nazw zakodowych
	 * w przekazanym elemencie lub dokumencie.
	 * @param document
	 * @return
	 */
	public static NamespaceContext getNamespaceContext(Document document)
	{
		return new DOMUtilNamespaceContext(getNameSpaceMap(document));
	}
	
	/**
	 * Zwraca element o podanym identyfikatorze.
	 * @param element - element XML, który może zawierać szukany element.
	 * @param id - wartość atrybutu ID. Zakłada się, że tego atrybutu szukamy w bezprzestrzeni nazw
	 * (brak atrybutu xmlns lub xmlns=""); zakłada się również, że elementy nie mogą posiadać więcej,
	 * niż jednego atrybutu ID (żaden nie wyklucza się wzajemnie).
	 * @return - szukany element lub null jeśli nie znaleziono.
	 */
	public static Element getElementById(Element element, String id)
	{
		// Depth-first, pre-order search of descendants only. The element passed in is never tested
		// itself, so the Document overload cannot return the root element. Only an attribute named
		// exactly "Id" with no namespace counts, and the first match in document order is
		// returned.
		Element idElement;
		NodeList childNodes = element.getChildNodes();
		
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			if ( childNodes.item(i).getNodeType() == Node.ELEMENT_NODE )
			{
				idElement = (Element)childNodes.item(i);
				
				if ( idElement.hasAttributeNS(null, "Id") )
				{
					if ( idElement.getAttributeNS(null, "Id").equals(id) )
					{
						return idElement;
					}
				}
				
				idElement = getElementById(idElement, id);
				if ( null != idElement )
				{
					return idElement;
				}
			}
		}
		return null;
	}
	
	/**
	 * Zwraca element o podanym identyfikatorze z dokumentu XML.
	 * @param document - dokument XML, który może zawierać szukany element.
	 * @param id - wartość atrybutu ID. Zakłada się, że tego atrybutu szukamy w bezprzestrzeni nazw
	 * (brak atrybutu xmlns lub xmlns=""); zakłada się również, że elementy nie mogą posiadać więcej,
	 * niż jednego atrybutu ID (żaden nie wyklucza się wzajemnie).
	 * @return - szukany element lub null jeśli nie znaleziono.
	 */
	public static Element getElementById(Document document, String id)
	{
		Element element = document.getDocumentElement();
		return getElementById(element, id);
	}
	
	/**
	 * Zwraca element odpowiadający wzorcowi podanych atrbutów (przestrzeń nazw, nazwa elementu lub atrybut id)
	 *
	 * @param el - dokument w którym szukamy elementu,
	 * @param nameSpace - przestrzeń nazw.
	 * @param tag - nazwa szukanego taga.
	 * @param id - id szukanego elementu.
	 * @return lista znalezionych elementów.
	 */
	public static List<Element> getElement(Element el, String nameSpace, String tag, String id)
	{
		// A null criterion skips that check. The namespace check also passes when the element
		// itself has no namespace.
		List<Element> result = new ArrayList<Element>();
		boolean isOK = true;
		
		if ( nameSpace != null && el.getNamespaceURI() != null )
		{
			if ( !el.getNamespaceURI().equals(nameSpace) )
			{
				isOK = false;
			}
		}
		
		if ( tag != null && isOK )
		{
			// Matches either the plain or the prefixed name. For example, tag "Signature" matches
			// "Signature" and "ds:Signature".
			if ( !el.getNodeName().equals(tag) && !el.getNodeName().endsWith(":" + tag) )
			{
				isOK = false;
			}
		}
		
		if ( id != null && isOK )
		{
			// getAttribute returns an empty string when Id is absent, so an id of "" matches
			// elements that lack the attribute.
			if ( !el.getAttribute("Id").equals(id) )
			{
				isOK = false;
			}
		}
		
		// A matching element is returned without searching its descendants, so matches nested
		// inside a match are never reported.
		if ( isOK )
		{
			result.add(el);
		}
		else
		{
			NodeList ln = el.getChildNodes();
			if ( ln != null )
			{
				for (int i = 0; i < ln.getLength(); i++)
				{
					if ( ln.item(i).getNodeType() == Node.ELEMENT_NODE )
					{
						List<Element> res = getElement((Element)ln.item(i), nameSpace, tag, id);
						for (Element el1 : res)
						{
							result.add(el1);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Zwraca listę elementów podrzędnych (dzieci) elementu element, które
	 * mają nazwę tagName i przestrzeń nazw (URI) nameSpaceURI
	 * @param element - element z którego wyciągamy elementy podrzędne.
	 * @param nameSpaceURI - URI przestrzeń nazw szukanego elementu
	 * (szukany element musi mieć URI przestrzeni nazw równy nameSpaceURI)
	 * @param tagName - nazwa elementów, których szukamy
	 * (bez prefiksu przestrzeni nazw -> nameSpaceURI). Do pobrania wszystkich elementów
	 * podrzędnych niezależnie od ich nazwy należy użyć metody
	 * {@link #getChildElements(Element)}.
	 * @return lista elementów podrzędnych elementu element
	 * będących elementami o nazwie tagName i przestrzeni nazw
	 * nameSpaceURI.
	 */
	public static List<Element> getChildElements(Element element, String nameSpaceURI, String tagName)
	{
		// tagName and nameSpaceURI must not be null, because equals is called on them. Elements
		// without a namespace never match, and only direct children are examined.
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i=0;i<nodes.getLength();i++)
		{
			Node node = nodes.item(i);
			if ( node.getNodeType() == Node.ELEMENT_NODE )
			{
				if ( tagName.equals(node.getLocalName()) && nameSpaceURI.equals(node.getNamespaceURI()))
				{
					result.add((Element)node);
				}
			}
		}
		return result;
	}
	
	/**
	 * Zwraca listę atrybutów elementu element.
	 * @param element - element, z którego wyciągamy atrybuty.
	 * @param omitNS - lista przestrzeni nazw atrybutu, które powinny zostać pominięte
	 * @return lista atrybutów elementu element.
	 */
	public static List<Attr> getAttributes(Element element, String... omitNS) {
		// An attribute is dropped when its namespace equals any entry in omitNS, and a null entry
		// drops attributes with no namespace. The result keeps the NamedNodeMap order.
		List<Attr> result = new ArrayList<Attr>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i=0; i<attributes.getLength(); ++i) {
			Attr attr = (Attr)attributes.item(i);
			
			boolean omit = false;
			for(String ns : omitNS) {
				omit = StringUtils.equals(ns, attr.getNamespaceURI());
				if(omit) {
					break;
				}
			}
			
			if(!omit) {
				result.add(attr);
			}
		}
		return result;
	}
	
	/**
	 * Zwraca listę bezpośrednich elementów dziedzicznych (dzieci) elementu element.
	 * @param element - element, z którego pobieramy elementy dziedziczne.
	 * @return lista elementów dziedzicznych elementu.
	 */
	public static List<Element> getChildElements(Element element)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i=0;i<nodes.getLength();i++)
		{
			Node node = nodes.item(i);
			if ( node.getNodeType() == Node.ELEMENT_NODE )
			{
				result.add((Element)node);
			}
		}
		return result;
	}
	
	/**
	 * Zwraca pierwszy z elementów podrzędnych (dzieci) elementu element, który
	 * ma nazwę tagName i przestrzeń nazw (URI) nameSpaceURI
	 * @param element - element z którego wyciągamy element podrzędny.
	 * @param nameSpaceURI - URI przestrzeni nazw szukanego elementu
	 * (szukany element musi mieć URI przestrzeni nazw równy nameSpaceURI)
	 * @param tagName - nazwa tagów, których szukamy
	 * (bez prefiksu przestrzeni nazw -> nameSpaceURI).
	 * @return element podrzędny elementu element
	 * będący elementami o nazwie tagName i przestrzeni nazw
	 * nameSpaceURI lub null jeśli nie znaleziono.
	 */
	public static Element getChildElement(Element element, String nameSpaceURI, String tagName)
	{
		// Same matching rules as getChildElements; returns the first match among direct children
		// in document order.
		NodeList nodes = element.getChildNodes();
		for (int i=0;i<nodes.getLength();i++)
		{
			Node node = nodes.item(i);
			if ( node.getNodeType() == Node.ELEMENT_NODE )
			{
				if ( tagName.equals(node.getLocalName()) && nameSpaceURI.equals(node.getNamespaceURI()))
				{
					return (Element)node;
				}
			}
		}
		return null;
	}
	
	/**
	 * Zwraca listę wszystich węzłów dziedzicznych przekazanego węzła.
	 * @param node - węzeł którego potomków chcemy uzyskać.
	 * @return lista elementów dziedzicznych dla parametru node
	 */
	public static List<Node> getAllChildNodes(Node node)
	{
		// Pre-order list: each child, then that child's attributes, then its descendants. The node
		// itself and its own attributes are not included; canonizeNode adds them separately.
		List<Node> result = new ArrayList<Node>();
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			result.add(nodeList.item(i));
			NamedNodeMap attributes = nodeList.item(i).getAttributes();
			if ( null != attributes )
			{
				for (int j = 0; j < attributes.getLength(); j++)
				{
					result.add(attributes.item(j));
				}
			}
			result.addAll(getAllChildNodes(nodeList.item(i)));
		}
		return result;
	}
	
	/**
	 * Usuwa wszystkie węzły podrzędne elementu node, które mają przestrzeń nazw
	 * nameSpace i nazwę localName.
	 * @param node - element którego elementy podrzędne mają zostać usunięte
	 * @param nameSpace - przestrzeń nazw elementów podrzędnych, które mają zostać usunięte
	 * @param localName - nazwa żądanych elementów podrzędnych
	 */
	public static void removeNodes(Node node, String nameSpace, String localName)
	{		
		NodeList childNodes = node.getChildNodes();
		// Only direct children are checked; deeper descendants are left in place.
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node childNode = childNodes.item(i);
			String childNodeNameSpace = childNode.getNamespaceURI();
			String childNodeName = childNode.getLocalName();
			if ( StringUtils.equals(nameSpace, childNodeNameSpace) && StringUtils.equals(localName, childNodeName) )
			{
				node.removeChild(childNode);
				// lista węzłów jest aktywna - następny węzeł zajął bieżący indeks
				i--;
			}
		}
	}
	
	/**
	 * Serializuje wyszczególniony węzeł (element, komentarz itp.) wraz z elementami podrzędnymi lub
	 * cały dokument do wyszczególnionego strumienia.
	 * Metoda używa LSSerializer.
	 * @param node - węzeł do serializacji
	 * @param destination - strumień, do którego ma być zapisana serializacja wyszczególnionego węzła.
	 * @throws ParserConfigurationException - w przypadkach gdy parser DOM jest źle
	 * skonfigurowany.
	 */
	public static void serializeNodeToStreamLS(Node node, OutputStream destination) throws ParserConfigurationException
	{
		// A new DOM implementation is obtained on each call. The XML declaration is always left
		// out.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		DOMImplementationLS domLS = (DOMImplementationLS) docBuilder.getDOMImplementation().getFeature("LS", "3.0");
		LSSerializer serializer = domLS.createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
		LSOutput out = domLS.createLSOutput();
		// Only a Document node passes on its declared encoding, lowercased. Other nodes, and
		// documents without a declared encoding, use the serializer's default.
		if(node.getNodeType()==Node.DOCUMENT_NODE) {
			Document doc = (Document) node;
			String xmlEncoding = doc.getXmlEncoding();
			if(StringUtils.isNotBlank(xmlEncoding)) {
				out.setEncoding(xmlEncoding.toLowerCase());
			}
		}
		out.setByteStream(destination);
		// Tutaj nie zamykac strumienia.
		serializer.write(node, out);
		
	}
	
	/**
	 * Serializuje wyszczególniony węzeł (element, komentarz itp.) wraz z elementami podrzędnymi lub
	 * cały dokument do wyszczególnionego strumienia.
	 * @param node - węzeł do serializacji
	 * @param os - strumień, do którego ma być zapisana serializacja wyszczególnionego węzła.
	 * @param omitXMLDeclaration - czy z wygenerowanego tekstu XML ma zostać pominięta deklaracja XML.
	 * @throws TransformerException -\ w przypadkach gdy processor jest źle
	 * skonfigurowany.
	 */
	public static void serializeNodeToStream(Node node, OutputStream os, boolean omitXMLDeclaration) throws TransformerException {
		// Both arguments are checked up front, so a null fails before any transformer is built.
		if (node == null) {
			throw new IllegalArgumentException("node is null");
		}
		
		if (os == null) {
			throw new IllegalArgumentException("os is null");
		}
		
		TransformerFactory transformerfactory = TransformerFactory.newInstance();
		Transformer transformer = transformerfactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, BooleanUtils.toStringYesNo(omitXMLDeclaration));
		// Only a Document that declares an encoding passes it on. Elements and documents without
		// one use the transformer's default.
		if(node.getNodeType()==Node.DOCUMENT_NODE) {
			Document doc = (Document) node;
			String xmlEncoding = doc.getXmlEncoding();
			if(StringUtils.isNotBlank(xmlEncoding)) {
				transformer.setOutputProperty(OutputKeys.ENCODING, xmlEncoding.toLowerCase());
			}
		}
		StreamResult result = new StreamResult(os);
		transformer.transform(new DOMSource(node), result);
	}
	
	/**
	 * Serializuje wyszczególniony węzeł (element, komentarz itp.) wraz z elementami podrzędnymi lub
	 * cały dokument do wyszczególnionego strumienia.
	 * @param node - węzeł do serializacji
	 * @param os - strumień, do którego ma być zapisana serializacja wyszczególnionego węzła.
	 * @throws TransformerException -\ w przypadkach gdy processor jest źle
	 * skonfigurowany.
	 */
	public static void serializeNodeToStream(Node node, OutputStream os) throws TransformerException {
		serializeNodeToStream(node, os, false);
	}
	
	/**
	 * Serializuje wyszczególnioną listę węzłów do wyszczególnionego strumienia.
	 * @param childNodes - lista węzłów do serializacji.
	 * @param destination - strumień, do którego ma być zapisana serializacja wyszczególnionego węzła.
	 * @throws TransformerException -\ w przypadkach gdy processor jest źle
	 * skonfigurowany.
	 *
	 */
	public static void serializeNodeListToStream(NodeList childNodes,
			OutputStream destination) throws TransformerException {
		// The declaration is written once here, and each node below is serialized with its own
		// declaration omitted, so the output holds a single declaration. Nodes are written back to
		// back with no separator.
		try {
			destination.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes());
		} catch (IOException e) {
			throw new TransformerException(e.getMessage(), e);
		}
		
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);
			serializeNodeToStream(item, destination, true);
		}
	}
	
	/**
	 * Zwraca listę zawierającą element główny przekazanego dokumentu.
	 * @param document - dokument, którego element główny chcemy uzyskać.
	 * @return lista z elementem głównym dokumentu document
	 */
	public static List<Node> getAllNodes(Document document)
	{
		// Despite the name, the list holds only the root element, not its descendants.
		List<Node> result = new ArrayList<Node>();
		result.add(document.getDocumentElement());
		return result;
	}
	
	/**
	 * Canonizuje podany węzeł XML. Jeśli węzeł posiada węzły podrzędne, to zostaną one również kanonizowane.
	 * @param node - węzeł który ma zostać kanonizowany.
	 * @param canonicalizationMethodURI - identyfikator algorytmu kanonizacji (jeden ze standardów W3C).
	 * @return węzeł node kanonizowany zgodnie z algorytmem
	 * canonicalizationMethodURI
	 * @throws IOException - w razie wystąpienia błędów wejścia/wyjścia
	 */
	public static byte[] canonizeNode(Node node, String canonicalizationMethodURI) throws IOException
	{
		// The canonicalizer emits only the nodes in this set. That is why the node, its own
		// attributes, and every descendant with its attributes are all added; any node left out of
		// the set is missing from the output.
		List<Node> nodes = new ArrayList<Node>();
		nodes.add(node);
		NamedNodeMap attributes = node.getAttributes();
		if ( null != attributes )
		{
			for (int i = 0; i < attributes.getLength(); i++)
			{
				nodes.add(attributes.item(i));
			}
		}
		nodes.addAll(getAllChildNodes(node));
		Canonicalizer canonicalizer;
		// The second constructor flag is set for the WithComments variants and the third for the
		// exclusive (xml-exc-c14n) ones. Any other URI throws IllegalArgumentException before any
		// output is produced.
		if ( canonicalizationMethodURI.equals("http://www.w3.org/2001/10/xml-exc-c14n#") )
		{
			canonicalizer = new Canonicalizer(nodes.iterator(), false, true, null);
		}
		else if ( canonicalizationMethodURI.equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments") )
		{
			canonicalizer = new Canonicalizer(nodes.iterator(), true, true, null);
		}
		else if ( canonicalizationMethodURI.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315") )
		{
			canonicalizer = new Canonicalizer(nodes.iterator(), false, false, null);
		}
		else if ( canonicalizationMethodURI.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments") )
		{
			canonicalizer = new Canonicalizer(nodes.iterator(), true, false, null);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported canonicalization method: " +
					canonicalizationMethodURI);
		}
		byte[] processNextNode;
		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		while (null != (processNextNode = canonicalizer.processNextNode()))
		{
			resultStream.write(processNextNode);
		}
		// Closing a byte-array stream keeps its buffer, so toByteArray after close still returns
		// every written byte.
		IOUtils.closeQuietly(resultStream);
		return resultStream.toByteArray();
	}
	
	/**
	 * Canonizuje podany węzeł XML. Jeśli węzeł posiada węzły podrzędne, to zostaną one również kanonizowane.
	 * Metoda canonizuje za pomocą standardu http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments.
	 * @param node - węzeł który ma zostać kanonizowany.
	 * @return węzeł node kanonizowany zgodnie z http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments
	 * @throws IOException - w razie wystąpienia błędów wejścia/wyjścia
	 */
	public static byte[] canonizeNode(Node node) throws IOException
	{
		return canonizeNode(node, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
	}
	
	/**
	 * Canonizuje podany dokument XML.
	 * @param documentStream - strumień z dokumentem XML do canonizacji.
	 * @param canonicalizationMethodURI - algorytm canonizacji (jeden ze standardów W3C)
	 * @return document skanonizowany zgodnie z canonicalizationMethodURI
	 * @throws IOException - w razie wystąpienia błędów wejścia/wyjścia
	 * @throws SAXException - w razie wystąpienia błędów parsera SAX
	 * @throws ParserConfigurationException - w razie wystąpienia błędów konfiguracji parsera
	 */
	public static byte[] canonizeDocument(InputStream documentStream, String canonicalizationMethodURI)
			throws IOException, ParserConfigurationException, SAXException
	{
		Document document = DOMUtils.parse(documentStream);
		return canonizeDocument(document, canonicalizationMethodURI);
	}
	
	/**
	 * Canonizuje podany dokument XML. Metoda canonizuje za pomocą
	 * standardu http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments.
	 * @param documentStream - strumień z dokumentem XML do canonizacji.
	 * @return document skanonizowany zgodnie z http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments
	 * @throws IOException - w razie wystąpienia błędów wejścia/wyjścia
	 * @throws SAXException - w razie wystąpienia błędów parsera SAX
	 * @throws ParserConfigurationException - w razie wystąpienia błędów konfiguracji parsera
	 */
	public static byte[] canonizeDocument(InputStream documentStream) throws IOException,
	ParserConfigurationException, SAXException
	{
		return canonizeDocument(documentStream, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
	}
	
	/**
	 * Canonizuje podany dokument XML.
	 * @param document - dokument XML do canonizacji.
	 * @param canonicalizationMethodURI - algorytm canonizacji (jeden ze standardów W3C)
	 * @return document skanonizowany zgodnie z canonicalizationMethodURI
	 * @throws IOException - w razie wystąpienia błędów wejścia/wyjścia
	 */
	public static byte[] canonizeDocument(Document document, String canonicalizationMethodURI) throws IOException
	{
		// The set holds every node under the Document, including comments and processing
		// instructions outside the root. The Document node itself is not included.
		List<Node> nodes = getAllChildNodes(document);
		Canonicalizer canonicalizer;
		if ( canonicalizationMethodURI.equals("http://www.w3.org/2001/10/xml-exc-c14n#") )
		{
			canonicalizer = new Canonicalizer(nodes.iterator(), false, true, null);
		}
		else if ( canonicalizationMethodURI.equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments") )
		{
			canonicalizer = new Canonicalizer(nodes.iterator(), true, true, null);
		}
		else if ( canonicalizationMethodURI.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315") )
		{
			canonicalizer = new Canonicalizer(nodes.iterator(), false, false, null);
		}
		else if ( canonicalizationMethodURI.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments") )
		{
			canonicalizer = new Canonicalizer(nodes.iterator(), true, false, null);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported canonicalization method: " +
					canonicalizationMethodURI);
		}
		byte[] processNextNode = null;
		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		while (null != (processNextNode = canonicalizer.processNextNode()))
		{
			resultStream.write(processNextNode);
		}
		resultStream.close();
		return resultStream.toByteArray();
	}
	
	/**
	 * Canonizuje podany dokument XML. Metoda canonizuje za pomocą
	 * standardu http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments.
	 * @param document - dokument XML do canonizacji.
	 * @return document skanonizowany zgodnie z http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments
	 * @throws IOException - w razie wystąpienia błędów wejścia/wyjścia
	 */
	public static byte[] canonizeDocument(Document document) throws IOException
	{
		return canonizeDocument(document, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
	}
	
	/**
	 * Porównuje dwa dokumenty XML.
	 * @param document1 - pierwszy dokument do porównania.
	 * @param document2 - drugi dokument do proównania.
	 * @param preCanonize - parametr określający, czy oba dokumenty mają zostać przed
	 *        porównaniem najpierw skanonizowane (true) czy nie (false). Canonizacja dokumentu
	 *        pozwala uwzględnić takie parametry jak entities, charatacter and attribute referencji,
	 *        zmiennych przestrzeni nazw, atrybutów domyślnych (DTD), atrybutów xml:prefix.
	 * @return wartość true, jeśli oba dokumenty są takie same.
	 * @exception Exception w razie niedziałającej konfiguracji transformera lub IOException.
	 */
	public static boolean compareDocuments(Document document1, Document document2, boolean preCanonize)
			throws TransformerException, IOException
					{
		// With preCanonize, both sides use inclusive canonicalization with comments, so comments
		// count as differences. Without it, the raw serializations are compared byte for byte, so
		// attribute order, whitespace and prefixes all matter.
		if ( preCanonize )
		{
			return Arrays.equals(canonizeDocument(document1), canonizeDocument(document2));
		}
		else
		{
			ByteArrayOutputStream serializedDocument1 = new ByteArrayOutputStream();
			iaik.xml.crypto.utils.DOMUtils.serialize(document1, serializedDocument1);
			ByteArrayOutputStream serializedDocument2 = new ByteArrayOutputStream();
			iaik.xml.crypto.utils.DOMUtils.serialize(document2, serializedDocument2);
			return Arrays.equals(serializedDocument1.toByteArray(), serializedDocument2.toByteArray());
		}
					}
	
	/**
	 * Porównuje dwa strumienie zawierające dokumenty XML.
	 * @param document1 - strumień zawierający pierwszy dokument do porównania.
	 * @param document2 - strumień zawierający drugi dokument do proównania.
	 * @param preCanonize - parametr określający, czy oba dokumenty mają zostać przed
	 *        porównaniem najpierw skanonizowane (true) czy nie (false). Canonizacja dokumentu
	 *        pozwala uwzględnić takie parametry jak entities, charatacter and attribute referencji,
	 *        zmiennych przestrzeni nazw, atrybutów domyślnych (DTD), atrybutów xml:prefix.
	 * @return wartość true, jeśli oba dokumenty są takie same.
	 * @exception Exception w razie niedziałającej konfiguracji transformera lub IOException.
	 */
	public static boolean compareDocuments(InputStream document1, InputStream document2, boolean preCanonize)
			throws SAXException, ParserConfigurationException, TransformerException, IOException
					{
		return compareDocuments(DOMUtils.parse(document1), DOMUtils.parse(document2), preCanonize);
					}
	
	/**
	 * Porównuje dwa elementy DOM.
	 * @param element1 - element DOM do porównania.
	 * @param element2 - element DOM do porównania.
	 * @return true, jeśli elementy są takie same (mają taką samą przestrzeń nazw, nazwę,
	 * wartość i zestaw atrybutów). False w przeciwnym razie.
	 */
	public static boolean compareElements(Element element1, Element element2) {
	    log.debug("Porównywanie elementów DOM.");
		// StringUtils.equals treats two nulls as equal, so two no-namespace elements pass this
		// check.
		if ( !StringUtils.equals(element1.getNamespaceURI(), element2.getNamespaceURI()) )
		{
			log.debug("Niezgodne przestrzenie nazw: {}, {}", element1.getNamespaceURI(), element2.getNamespaceURI());
			return false;
		}
		if ( !StringUtils.equals(element1.getLocalName(), element2.getLocalName()) )
		{
			log.debug("Niezgodne nazwy: {}, {}", element1.getLocalName(), element2.getLocalName());
			return false;
		}
		// getTextContent joins the text of all descendants, so child elements are compared only
		// through their combined text. For example, <a><b>x</b></a> and <a>x</a> compare equal.
		if ( !StringUtils.equals(element1.getTextContent(), element2.getTextContent()) )
		{
		    log.debug("Niezgodne wartości elementów: {}, {}", element1.getTextContent(), element2.getTextContent());
			return false;
		}
		log.debug("Pobieranie atrybutów");
		// Namespace declarations are left out, so elements that differ only in xmlns attributes
		// still compare equal.
		List<Attr> attributes1 = getAttributes(element1, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
		List<Attr> attributes2 = getAttributes(element2, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
		log.debug("Pobrano: {} i {} atrybutów", attributes1.size(), attributes2.size());
		if ( attributes1.size() != attributes2.size() )
		{
		    log.debug("Niezgodne ilości atrybutów");
			return false;
		}
		// Attributes are compared by position in the two lists, and by qualified name. The same
		// namespace under a different prefix is therefore a mismatch.
		for (int i = 0; i < attributes1.size(); i++)
		{
			Node attribute1 = attributes1.get(i);
			Node attribute2 = attributes2.get(i);
			log.debug("Porównywanie atrybutów: {}, {}", attribute1.getNodeName() + "=" + attribute1.getNodeValue(), 
					attribute2.getNodeName() + "=" + attribute2.getNodeValue());
			if ( !StringUtils.equals(attribute1.getNodeName(), attribute2.getNodeName()) )
			{
			    log.debug("Niezgodne nazwy atrybutów: {}, {}", attribute1.getNodeName(), attribute2.getNodeName());
				return false;
			}
			if ( !StringUtils.equals(attribute1.getNodeValue(), attribute2.getNodeValue()) )
			{
			    log.debug("Niezgodne wartości atrybutów: {}, {}", attribute1.getNodeValue(), attribute2.getNodeValue());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Serializuje wyszczególniony węzeł (element, komentarz itp.) wraz z elementami podrzędnymi lub cały dokument.
	 * Metoda używa LSSerializer.
	 * @param node - węzeł do serializacji
	 * @return tekst reprezentujący wyszczególniony węzeł wraz z wszystkimi elementami podzędnymi.
	 * @throws ParserConfigurationException - w przypadkach gdy parser DOM jest źle
	 * skonfigurowany.
	 */
	public static String serializeNodeToStringLS(Node node) throws ParserConfigurationException
	{
		// Unlike serializeNodeToStreamLS, this adds the declaration and pretty-prints, so the text
		// differs from the stream output for the same node.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		DOMImplementationLS domLS = (DOMImplementationLS) docBuilder.getDOMImplementation().getFeature("LS", "3.0");
		LSSerializer serializer = domLS.createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", Boolean.TRUE);
		serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
		
		return serializer.writeToString(node);
	}
	
	/**
	 * Serializuje wyszczególniony węzeł (element, komentarz itp.) wraz z elementami podrzędnymi lub cały dokument.
	 * @param node - węzeł do serializacji
	 * @param xmlDeclaration - czy do wygenerowanego tekstu XML ma być dodana deklaracja XML.
	 * @return tekst reprezentujący wyszczególniony węzeł wraz z wszystkimi elementami podzędnymi.
	 * @throws TransformerException -\ w przypadkach gdy processor jest źle
	 * skonfigurowany.
	 */
	public static String serializeNodeToString(Node node, boolean xmlDeclaration) throws ParserConfigurationException, TransformerException {
		TransformerFactory transformerfactory = TransformerFactory.newInstance();
		Transformer transformer = transformerfactory.newTransformer();
		// The flag is inverted because the property names omission: xmlDeclaration true gives
		// OMIT_XML_DECLARATION "no".
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, BooleanUtils.toStringYesNo(!xmlDeclaration));
		// Indenting adds whitespace, so the text can differ from the tree's exact text content.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		transformer.transform(new DOMSource(node), result);
		return sw.toString();
	}
	
	/**
	 * Serializuje wyszczególniony węzeł (element, komentarz itp.) wraz z elementami podrzędnymi lub cały dokument,
	 * bez deklaracji XML.
	 * @param node - węzeł do serializacji
	 * @return tekst reprezentujący wyszczególniony węzeł wraz z wszystkimi elementami podzędnymi.
	 * @throws TransformerException -\ w przypadkach gdy processor jest źle
	 * skonfigurowany.
	 */
	public static String serializeNodeToString(Node node) throws ParserConfigurationException, TransformerException {
		// The one-argument form leaves out the declaration.
		return serializeNodeToString(node, false);
	}
	
	/**
	 * Sprawdza czy przekazany węzeł zawiera elementy zagnieżdżone.
	 * @param node węzeł, który sprawdzamy czy jest gałęzią
	 * @return true jeśli węzeł ma wśród dzieci elementy, false w przeciwnym przypadku
	 */
	public static boolean hasElementNodes(Node node){
		// Only direct children are checked. Text, comments and attributes do not count as
		// elements.
		NodeList childNodes = node.getChildNodes();
		int length = childNodes.getLength();
		for(int i=0;i<length;i++){
			Node item = childNodes.item(i);
			if(item.getNodeType() == Node.ELEMENT_NODE){
				return true;
			}
		}
		return false;
	}
	
	public static Document parse(File file) throws FileNotFoundException, IOException, SAXException, ParserConfigurationException
	{
		// The file is opened here, so a missing file throws FileNotFoundException before any
		// parsing.
		return DOMUtils.parse(new FileInputStream(file));
	}
	
	/**
	 * The string is a file-system path, not XML text.
	 */
	public static Document parse(String file) throws FileNotFoundException, IOException, SAXException, ParserConfigurationException
	{
		return DOMUtils.parse(new FileInputStream(file));
	}
	
	/**
	 * Sprawdza, czy node jest potomkiem lub (ewentualnie sobą) elementu
	 * o nazwie localName i przestrzeni nazw namespace.
	 * @param node szukany element
	 * @param nameSpace przestrzeń nazw elementu nadrzędnego
	 * @param localName nazwa elementu nadrzędnego
	 * @return prawda jeśli node jest zawarty w żądanym elemencie, fałsz w przeciwnym razie
	 */
	public static boolean isContainedInElementNS(Node node, String nameSpace, String localName) {
		// The walk starts at node itself, so an element with the given name matches itself. An
		// Attr has no parent node in DOM, so for an attribute the walk ends at once and returns
		// false.
		Node parentNode = node;
		do {
			if(Node.ELEMENT_NODE == parentNode.getNodeType()) {
				Element element = (Element)parentNode;
				if(nameSpace.equals(element.getNamespaceURI()) &&
					localName.equals(element.getLocalName())) {
					return true;
				}
			}
			parentNode = parentNode.getParentNode();
		} while(null != parentNode);
		return false;
	}
	
}
