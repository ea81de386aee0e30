/*
 * Asks an XKMS validation service about one certificate and turns the answer into a
 * CertPathFromXKMS. verifyCertificateXKMS builds a SOAP ValidateRequest carrying the certificate,
 * posts it to the given URL, parses the reply with the same parser factory, checks the first
 * ValidateResult's major code and decodes every certificate found under it. The qualified flag is
 * computed locally by isQualified from the caller's certificate, not from the service's answer.
 */
package pl.pelritec.webnotarius.xkms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Klient usługi XKMS 2.0 (ValidateRequest w kopercie SOAP 1.2, wysyłany metodą HTTP POST):
 * pobiera ścieżkę certyfikacji sprawdzanego certyfikatu.
 */
public class XKMS {

	/**
	 * Namespaces for the XKMS elements, the XML Signature KeyInfo elements and the SOAP 1.2
	 * envelope; each element of the request is created in one of them.
	 */
	private static final String XKMS_NS = "http://www.w3.org/2002/03/xkms#";
	private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
	/** id-etsi-qcs-QcCompliance */
	private static final String QC_COMPLIANCE = "0.4.0.1862.1.1";
	/**
	 * Milliseconds, used as both the connect and the read timeout, so a stalled service fails
	 * after about 30 seconds in either phase.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Wysyła żądanie walidacji certyfikatu do usługi pod adresem {@code url} i zwraca certyfikaty
	 * z odpowiedzi (KeyBinding/KeyInfo/X509Data).
	 * 
	 * @throws IOException gdy usługa jest niedostępna albo zwróciła wynik inny niż Success
	 */
	public CertPathFromXKMS verifyCertificateXKMS(X509Certificate cert, String url) throws Exception {
		// Namespace awareness is required, because the request is built with createElementNS and
		// the reply is searched with getElementsByTagNameNS.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// This factory also parses the service's reply, so a reply that contains a DOCTYPE
		// declaration makes parse throw instead of being processed.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

		Document req = dbf.newDocumentBuilder().newDocument();
		Element envelope = req.createElementNS(SOAP_NS, "soap:Envelope");
		req.appendChild(envelope);
		Element body = req.createElementNS(SOAP_NS, "soap:Body");
		envelope.appendChild(body);
		Element validate = req.createElementNS(XKMS_NS, "ValidateRequest");
		// The Id gets a fresh random UUID behind an underscore, because an XML ID may not begin
		// with a digit and a UUID can.
		validate.setAttribute("Id", "_" + UUID.randomUUID());
		validate.setAttribute("Service", url);
		body.appendChild(validate);
		// Two RespondWith elements ask for the certificate itself and for its chain; the text of
		// each is the XKMS namespace followed by the name.
		for (String respondWith : new String[] { "X509Cert", "X509Chain" }) {
			Element rw = req.createElementNS(XKMS_NS, "RespondWith");
			rw.setTextContent(XKMS_NS + respondWith);
			validate.appendChild(rw);
		}
		Element query = req.createElementNS(XKMS_NS, "QueryKeyBinding");
		validate.appendChild(query);
		Element keyInfo = req.createElementNS(DS_NS, "ds:KeyInfo");
		query.appendChild(keyInfo);
		Element x509Data = req.createElementNS(DS_NS, "ds:X509Data");
		keyInfo.appendChild(x509Data);
		Element x509Cert = req.createElementNS(DS_NS, "ds:X509Certificate");
		// The certificate goes into KeyInfo as base64 of its DER encoding, on a single line.
		x509Cert.setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
		x509Data.appendChild(x509Cert);

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/soap+xml; charset=UTF-8");
		// The body must be written before the response code is read; closing the stream in finally
		// ends the request even when serialization throws.
		OutputStream os = con.getOutputStream();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(req), new StreamResult(os));
		} finally {
			os.close();
		}
		// Any status other than 200 becomes an IOException before the body is parsed.
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Usługa XKMS zwróciła kod HTTP " + con.getResponseCode());
		}
		Document resp;
		InputStream is = con.getInputStream();
		try {
			resp = dbf.newDocumentBuilder().parse(is);
		} finally {
			is.close();
		}

		// Only the first ValidateResult in the reply is used; a reply without one is an error.
		NodeList results = resp.getElementsByTagNameNS(XKMS_NS, "ValidateResult");
		if (results.getLength() == 0) {
			throw new IOException("Odpowiedź usługi XKMS nie zawiera ValidateResult");
		}
		Element result = (Element) results.item(0);
		String major = result.getAttribute("ResultMajor");
		// Only the suffix of ResultMajor is compared, since it may come qualified by a prefix or
		// namespace; a missing attribute reads as an empty string and fails.
		if (!major.endsWith("Success")) {
			throw new IOException("Usługa XKMS zwróciła wynik " + major + " " + result.getAttribute("ResultMinor"));
		}

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		// Certificates are collected from anywhere inside the result, in document order, which
		// becomes the order of the returned list; if there are none, the list is empty.
		NodeList encoded = result.getElementsByTagNameNS(DS_NS, "X509Certificate");
		for (int i = 0; i < encoded.getLength(); i++) {
			// The MIME decoder accepts line breaks inside long base64 text.
			byte[] der = Base64.getMimeDecoder().decode(encoded.item(i).getTextContent().trim());
			certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
		}
		return new CertPathFromXKMS(certs, isQualified(cert));
	}

	/** Czy certyfikat zawiera oświadczenie QcCompliance w rozszerzeniu qcStatements. */
	private static boolean isQualified(X509Certificate cert) throws IOException {
		// getExtensionValue returns the extension value wrapped in a DER OCTET STRING, or null
		// when the extension is absent, so a certificate without it is never qualified.
		byte[] ext = cert.getExtensionValue("1.3.6.1.5.5.7.1.3");
		if (ext == null) {
			return false;
		}
		// Two parses are needed: the first unwraps the OCTET STRING and the second reads the
		// sequence of statements inside it.
		ASN1Sequence statements = (ASN1Sequence) ASN1Object.fromByteArray(((ASN1OctetString) ASN1Object.fromByteArray(ext)).getOctets());
		for (int i = 0; i < statements.size(); i++) {
			ASN1Sequence statement = (ASN1Sequence) statements.getObjectAt(i);
			// The first element of each statement is its OID; a match ends the scan, and every
			// other statement is skipped.
			if (QC_COMPLIANCE.equals(((DERObjectIdentifier) statement.getObjectAt(0)).getId())) {
				return true;
			}
		}
		return false;
	}
}
