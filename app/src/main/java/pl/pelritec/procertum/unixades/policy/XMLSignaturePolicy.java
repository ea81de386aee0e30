package pl.pelritec.procertum.unixades.policy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.unixades.policy.xml.SignPolicyInfoType;

/**
 * Polityka podpisu XAdES w formacie XML (ETSI TR 102 038): element główny SignaturePolicy
 * z elementem SignPolicyInfo (albo sam element SignPolicyInfo).
 */
public class XMLSignaturePolicy {

	private static JAXBContext context;

	/** Treść pliku polityki, z której liczony jest skrót polityki. */
	private final byte[] content;
	private final SignPolicyInfoType signPolicyInfo;

	/**
	 * Wczytuje politykę ze strumienia (strumień jest czytany do końca, ale nie zamykany).
	 */
	public XMLSignaturePolicy(InputStream in) throws IOException, JAXBException, SAXException, ParserConfigurationException {
		if (in == null) {
			throw new IOException("Brak strumienia polityki podpisu");
		}
		content = IOUtils.toByteArray(in);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();

		Element info = "SignPolicyInfo".equals(root.getLocalName()) ? root : null;
		for (Node n = root.getFirstChild(); info == null && n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "SignPolicyInfo".equals(n.getLocalName())) {
				info = (Element) n;
			}
		}
		if (info == null) {
			throw new IOException("Polityka podpisu nie zawiera elementu SignPolicyInfo");
		}
		signPolicyInfo = getContext().createUnmarshaller().unmarshal(info, SignPolicyInfoType.class).getValue();
	}

	private static synchronized JAXBContext getContext() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(SignPolicyInfoType.class);
		}
		return context;
	}

	public SignPolicyInfoType getSignPolicyInfo() {
		return signPolicyInfo;
	}

	/**
	 * Zwraca treść pliku polityki (bajty, z których liczony jest skrót polityki).
	 */
	public byte[] getContent() {
		return content.clone();
	}
}
