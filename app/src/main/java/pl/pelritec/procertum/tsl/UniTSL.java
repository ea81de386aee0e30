/*
 * Downloads a trust-service status list from a URL and parses it with JAXB, over a SAX reader that
 * does not expand external entities. Each certificate of a qualified-certificate CA service in an
 * accepted status becomes a CAInfo, carrying the certificate and the policy identifiers found in
 * the service's extensions. Helper methods fold those lists into a deduplicated policy set, an
 * array or a comma-separated string. The static registerQualified chains it all: it loads the
 * list, publishes the policy set to CertPoliciesProcessor, then replaces the "QCA-TSL" certificate
 * store with a fresh in-memory keystore.
 */
package pl.pelritec.procertum.tsl;

import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.tsl.generated.DigitalIdentityListType;
import pl.pelritec.procertum.tsl.generated.DigitalIdentityType;
import pl.pelritec.procertum.tsl.generated.ExtensionType;
import pl.pelritec.procertum.tsl.generated.ExtensionsListType;
import pl.pelritec.procertum.tsl.generated.TSPServiceInformationType;
import pl.pelritec.procertum.tsl.generated.TSPServiceType;
import pl.pelritec.procertum.tsl.generated.TSPServicesListType;
import pl.pelritec.procertum.tsl.generated.TSPType;
import pl.pelritec.procertum.tsl.generated.TrustServiceProviderListType;
import pl.pelritec.procertum.tsl.generated.TrustStatusListType;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.certpolicies.CertPoliciesProcessor;

/**
 * Obsługa listy TSL - pobiera certyfikaty kwalifikowanych CA i ich polityki certyfikacji
 */
public class UniTSL {

    /**
     * Built once in the static block below; a malformed constant becomes a RuntimeException there
     * and the class fails to initialise.
     */
    private static final URL DEFAULT_TSL_URL;
    static {
        try {
            DEFAULT_TSL_URL = new URL ("https://www.nccert.pl/tsl/PL_TSL.xml");
        } catch (MalformedURLException e) {
            throw new RuntimeException("Nieprawidłowy adres domyślnej listy TSL", e);
        }
    }

    private final static Logger log = LoggerFactory.getLogger(UniTSL.class);

	/**
	 * Adres listy TSL
	 */
    private URL urlTSL = DEFAULT_TSL_URL;

    public URL getUrlTSL() {
        return urlTSL;
    }

    /**
     * loadQCAInfosFromTSL also overwrites this, so getUrlTSL reports the last list loaded.
     */
    public void setUrlTSL(URL urlTSL) {
        this.urlTSL = urlTSL;
    }

    private UniTSL() {
    }
	
	/**
	 * Pobiera instancję UniTSL
	 * 
	 * @return instancja UniTSL
	 */
	public static UniTSL getInstance() {
		// Returns a new object on each call, so an address set on one instance does not affect
		// another.
		return new UniTSL();
	}

	/**
	 * Zwraca obiekt korzenia dokumentu TSL
	 * 
	 * @return obiekt korzenia {@link TrustStatusListType}
	 * @throws JAXBException błąd JAXB
	 * @throws MalformedURLException
	 * @throws FileNotFoundException
	 */
    private TrustStatusListType getRootElement() throws JAXBException, MalformedURLException, FileNotFoundException {
		// A context is built from the generated package on every call; the document's elements
		// must be in that package's declared namespace to bind.
		JAXBContext jc = JAXBContext.newInstance("pl.pelritec.procertum.tsl.generated");
		Unmarshaller unmarshaller = jc.createUnmarshaller();
		// parser bez rozwijania zewnętrznych encji XML
		XMLReader xmlReader;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// These features keep the parser from fetching or expanding external entities and DTDs
			// the list refers to. The third is specific to Apache Xerces, and a factory that does
			// not recognise one of them throws a SAXException, caught below.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmlReader = spf.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup failures are rewrapped so callers see only the declared JAXBException.
			throw new JAXBException(e);
		}
		// The cast assumes the root unmarshals as a JAXBElement wrapping TrustStatusListType;
		// anything else fails with ClassCastException. The SAX source reads the document straight
		// from the URL's external form.
		@SuppressWarnings("unchecked")
		JAXBElement<TrustStatusListType> rootElement = (JAXBElement<TrustStatusListType>) 
                unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(urlTSL.toExternalForm())));
		
		return rootElement.getValue();
	}

	/**
	 * Zwraca listę certyfikatów kwalifikowanych zawartych w liście TSL
	 * @return lista certyfikatów kwalifikowanych
	 * @throws JAXBException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws MalformedURLException
	 */
    public List<CAInfo> getQCAInfos() throws JAXBException, CertificateException, FileNotFoundException, MalformedURLException{
        return loadQCAInfosFromTSL(getUrlTSL());
    }

	/**
	 * Zwraca listę certyfikatów kwalifikowanych zawartych w liście TSL
     *
     * @param urlTSL adres repozytorium z listą TSL
	 * @return lista certyfikatów kwalifikowanych
	 * @throws JAXBException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws MalformedURLException
	 */
    public List<CAInfo> loadQCAInfosFromTSL(URL urlTSL) throws JAXBException, CertificateException, FileNotFoundException, MalformedURLException{
        // Stored first because getRootElement reads the instance field, not this parameter.
        setUrlTSL(urlTSL);
		List<CAInfo> caInfoList = new ArrayList<CAInfo>();
        TrustStatusListType trustStatusList = getRootElement();
		TrustServiceProviderListType trustServiceProviderList = trustStatusList.getTrustServiceProviderList();
		
		List<TSPType> tspList = trustServiceProviderList.getTrustServiceProvider();
		if(log.isInfoEnabled()){
            log.info("Rozpoczęto pobieranie certyfikatów kwalifikowanych i polityk certyfikacji z listy TSL ({}).", getUrlTSL());
		}
		
		for(TSPType tsp : tspList){
			
			TSPServicesListType tspServices = tsp.getTSPServices();
			List<TSPServiceType> tspServiceList = tspServices.getTSPService();
			
			for(TSPServiceType tspST : tspServiceList){
				TSPServiceInformationType serviceInformation = tspST.getServiceInformation();
				String serviceTypeIdentifier = serviceInformation.getServiceTypeIdentifier();
				// Only services whose type identifier equals the qualified-certificate CA URI are
				// kept; a null identifier is skipped too.
				if(!"http://uri.etsi.org/TrstSvc/Svctype/CA/QC".equals(serviceTypeIdentifier))
					continue;
				
				String serviceStatus = serviceInformation.getServiceStatus();
				// The service must also have one of three supervision or accreditation statuses;
				// any other or missing status drops the service with all its identities.
				if(!"http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/undersupervision".equals(serviceStatus) &&
						!"http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/supervisionincessation".equals(serviceStatus) &&
						!"http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/accredited".equals(serviceStatus)
						)
					continue;
				
				DigitalIdentityListType serviceDigitalIdentity = serviceInformation.getServiceDigitalIdentity();
				List<DigitalIdentityType> digitalIdList = serviceDigitalIdentity.getDigitalId();
				
				for(final DigitalIdentityType digitalIdentity: digitalIdList){
					
					// Identities without certificate bytes are skipped, so one service may yield
					// zero or several CAInfo entries.
					if(digitalIdentity.getX509Certificate() == null)
						continue;
					
					CAInfo caInfo = new CAInfo();
					// Bytes that do not decode as a certificate throw CertificateException, which
					// aborts the whole load; no partial list is returned.
					final X509Certificate x509Certificate = new X509Certificate(digitalIdentity.getX509Certificate());
					
					caInfo.setX509Certificate(x509Certificate);
					
					// Policies come from the service, not the certificate, and are re-read for
					// each certificate. So a service with two certificates and one extension
					// naming X yields two CAInfo entries, each listing X.
					final ExtensionsListType serviceInformationExtensions = serviceInformation.getServiceInformationExtensions();
					if(null != serviceInformationExtensions){
						final List<ExtensionType> extensionList = serviceInformationExtensions.getExtension();
						for(final ExtensionType extension: extensionList){
							final List<Object> content = extension.getContent();
							for(final Object c : content){
								// Extension content is mixed, so only DOM elements are searched
								// and text or other objects are ignored.
								if(c == null || !(c instanceof Element)){
									continue;
								}
								final Element element = (Element) c;
								// From each element's descendants, only the first Identifier in
								// the XAdES 1.3.2 namespace is taken, and blank text is dropped.
								NodeList nodeList = element.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "Identifier");
								if(null == nodeList || nodeList.getLength() == 0)
									continue;
								String identitifer = ((Element)nodeList.item(0)).getTextContent();
								if(!StringUtils.isBlank(identitifer)){
									caInfo.getPolicyList().add(identitifer);
								}
							}
						}
					}
	
					// The guard skips building the subject string and the joined policies when
					// debug output is off.
					if(log.isDebugEnabled()){
						log.debug("Dodanie certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(caInfo.getX509Certificate()));
						if(!caInfo.getPolicyList().isEmpty()){
						    log.debug("Dodanie polityki certyfikacji: {}\n", StringUtils.join(caInfo.getPolicyList().iterator(), ", ").trim());
						}
					}
					caInfoList.add(caInfo);
					
				}
				
			}
			
			
		}
		
		if(log.isInfoEnabled()){
            log.info("Zakończono pobieranie certyfikatów kwalifikowanych i polityk certyfikacji z listy TSL ({}).", getUrlTSL());
		}
		
		// Entries follow document order of providers, services and identities; if nothing matches,
		// the list is empty.
		return caInfoList;
	}
	
	/**
	 * Zamienia listę certyfikatów CA na zbiór wykrytych
	 * polityk certyfikacji
	 * 
	 * @param qCAInfoList lista certyfikatów CA
	 * @return zbiór wykrytych polityk
	 */
	 public Set<String> qCAInfosToCertPolicySet(List<CAInfo> qCAInfoList){
		 // Identical identifiers merge across CAs, so [A, B] and [B] give {A, B}. Iteration order
		 // is unspecified, and an empty input gives an empty set.
		 Set<String> listAllPolicy = new HashSet<String>();
		 for(final CAInfo caInfo : qCAInfoList){
			 final List<String> policyList = caInfo.getPolicyList();
			 listAllPolicy.addAll(policyList);
		 }
		return listAllPolicy;
	}
	 
	 /**
	 * Zamienia listę certyfikatów CA na tablicę wykrytych
	 * polityk certyfikacji
	 * 
	 * @param qCAInfoList lista certyfikatów CA
	 * @return tablica wykrytych polityk
	 */
	public String[] qCAInfosToCertPolicySetArray(List<CAInfo> qCAInfoList){
		Set<String> listAllPolicy = qCAInfosToCertPolicySet(qCAInfoList);
		String[] arrAllPolicy = new String[listAllPolicy.size()];
		return listAllPolicy.toArray(arrAllPolicy);
	}
	
	 /**
	 * Zamienia listę certyfikatów CA na surowy string z naturalnymi separatorami
		(<code>, </code>) pomiędzy polityki wykryte na certyfikatach CA
	 * 
	 * @param qCAInfoList lista certyfikatów CA
	 * @return <code>String</code> wykrytych polityk
	 */
	public String qCAInfosToCertPolicySetStr(List<CAInfo> qCAInfoList){
		Set<String> listAllPolicy = qCAInfosToCertPolicySet(qCAInfoList);
		// Joins with a comma and a space, so {A, B} gives "A, B" in set order; an empty set gives
		// an empty string.
		return StringUtils.join(listAllPolicy.iterator(), ", ").trim();
	}
	
	/**
	 * Ustawia domyślne do certyfikacji zbiory polityk
	 * (<code>CertPoliciesProcessor#setDefaultPolicySet</code>)
	 * oraz rejestruje certyfikaty CA w {@link UniCertificateStoreManagerFactory}
     *
     * UŻYWA DOMYŚLNEJ LISTY TSL z adresu https://www.nccert.pl/tsl/PL_TSL.xml
	 *
	 * @throws CertificateException
	 * @throws JAXBException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws UniCertificateStoreManagerException
	 */
    public static synchronized void registerQualified() throws CertificateException, JAXBException,
			KeyStoreException, NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException {
        // Always uses the built-in default address, never one set on an instance.
        registerQualified(DEFAULT_TSL_URL);
    }

    /**
     * Ustawia domyślne do certyfikacji zbiory polityk
     * (<code>CertPoliciesProcessor#setDefaultPolicySet</code>)
     * oraz rejestruje certyfikaty CA w {@link UniCertificateStoreManagerFactory}
     *
     *
     * @param urlTSL adres listy TSL
     *
     * @throws CertificateException
     * @throws JAXBException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws UniCertificateStoreManagerException
     */
    public static synchronized void registerQualified(final URL urlTSL) throws CertificateException, JAXBException,
            KeyStoreException, NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException {

		// Both static entry points lock the class, so two registrations cannot interleave removing
		// and adding the shared store.
		final UniTSL unitsl = UniTSL.getInstance();
        unitsl.setUrlTSL(urlTSL);
		// Loading runs before any shared state changes, so a failure here leaves the policy set
		// and the existing store untouched.
		final List<CAInfo> caInfosList = unitsl.getQCAInfos();
		
		// The policies are published before the store is replaced; a failure after this line keeps
		// the new policies even if the store is not replaced.
		CertPoliciesProcessor.setDefaultPolicySet(unitsl.qCAInfosToCertPolicySet(caInfosList));
		
		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		// Removing first keeps certificates from an earlier load from lingering under this name. A
		// failure between here and the add below leaves no store under it.
		csm.removeCertificateStore("QCA-TSL");
		
		KeyStore ks = KeyStore.getInstance("JKS");
		// utworzenie magazynu
	    ks.load(null, "".toCharArray());
	    int i=0;
	    
	    for(final CAInfo caInfo: caInfosList){
            // Aliases are numbered by position, so three CAs give QCA-TSL0, QCA-TSL1 and QCA-TSL2.
            // A certificate listed twice still gets two entries.
            final String alias = "QCA-TSL"+ i++;
			ks.setCertificateEntry(alias, caInfo.getX509Certificate());
	    }
	    if(log.isInfoEnabled()){
            log.info("Rejestrajacja kwalifikowanych certyfikatów i polityk certyfikacji z TSL ({}).", unitsl.getUrlTSL());
	    }
		csm.addCertificateStore(ks, "QCA-TSL", true);
	} 
	
}
