/*
 * Turns an X.509 certificate into Property entries for a component that shows general certificate
 * data. Each Property holds a label, a short value and, where one is given, a longer multi-line
 * value. Simple methods read the subject, issuer, validity dates, version, serial number,
 * signature algorithm and public key. getExtensionsProperties collects every extension OID and
 * passes each one through getExtensionProperty, which picks a formatter for each known extension
 * and uses a generic toString formatter for any other. All methods share a static resource bundle
 * for labels, one SimpleDateFormat and a logger. Most parse failures are logged and come back as a
 * Property whose value is the exception text.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.OtherName;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.smime.SMIMECapabilities;
import iaik.x509.extensions.smime.SMIMECapability;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.x509.extensions.ms.ApplicationPolicies;
import pl.pelritec.procertum.x509.extensions.ms.CertificateTemplate;
import pl.pelritec.procertum.x509.extensions.ms.NtPrincipalName;

/**
 * Class to ci dane o certyfikacie do struktury wykorzystywanej przez komponent
 * wyswietlajacy ogolne dane o certyfikacie
 */
public class CertificateInfoHelpers {


    /**
     * Records parse failures. The failing extension is still returned to the caller as a Property
     * that carries the error text.
     */
    private final static org.slf4j.Logger log = LoggerFactory.getLogger(CertificateInfoHelpers.class);

    /**
     * Supplies every displayed label. Keys are a mix of short identifiers such as certPropPK and
     * whole Polish phrases, and getString throws MissingResourceException for any key the bundle
     * lacks.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages"); //NOI18N

	/**
	 * Pattern is year-month-day, then 24-hour time, then an RFC 822 zone offset such as +0100.
	 * Both validity-date properties share this one instance.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Metoda okresla, czy certyfikat jest waznego w dniu biezacym
     *
     * @param cert certyfikat
     * @return true jesli certyfikat jest wazny, false jesli nie
     */
    public static boolean certDateValid(X509Certificate cert) {
        // A null certificate gives false instead of throwing. Otherwise checkValidity compares the
        // validity window with the current time, and both the expired and the not-yet-valid case
        // map to false.
        if (cert != null) {
            try {
                cert.checkValidity();
                return true;
            } catch (CertificateExpiredException ex) {
                return false;
            } catch (CertificateNotYetValidException ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Metoda tworzy informacje o podmiocie
     *
     * @param cert certyfikat
     * @return informacja o podmiocie
     */
    public static String buildSubjectInfo(X509Certificate cert) {
        // Uses the provider's Principal toString, so the layout can differ from
        // getSubjectProperty, which formats the X500Principal through PrincipalUtils.
        return cert.getSubjectDN().toString();
    }

    /**
     * Metoda tworzy informacje o wystawcy
     *
     * @param cert certyfikat
     * @return informacja o wystawcy
     */
    public static String buildIssuerInfo(X509Certificate cert) {
        // Same provider-dependent Principal text as buildSubjectInfo, applied to the issuer.
        return cert.getIssuerDN().toString();
    }

    /**
     * Metoda pobiera klucz publiczny z certyfikatu
     *
     * @param cert certyfikat
     * @return obiekt reprezentujacy klucz publiczny
     */
    public static Property getPublicKeyProperty(X509Certificate cert) {
        // An empty algorithm string marks a key that is neither RSA nor DSA. The check after the
        // two branches relies on it to return null.
        String publicKeyAlg = "";
        String publicKeyValue = "";
        if (cert.getPublicKey() instanceof RSAPublicKey) {
            RSAPublicKey rsaPK = (RSAPublicKey) cert.getPublicKey();
            // The size shown is the modulus bit length. A 2048-bit modulus gives a label like "RSA
            // (2048 b)".
            publicKeyAlg = rsaPK.getAlgorithm() + " (" + rsaPK.getModulus().bitLength() + " b)";
            // The JCA key is wrapped in the IAIK RSA key class so that its encode() output can be
            // shown in hex as the long value.
            iaik.security.rsa.RSAPublicKey iaikRsaPK = new iaik.security.rsa.RSAPublicKey(rsaPK);
            publicKeyValue = HexUtil.bytesToHex(iaikRsaPK.encode());
            publicKeyValue = StringUtils.addSpaces(publicKeyValue, 2);
        } else if (cert.getPublicKey() instanceof DSAPublicKey) {
            DSAPublicKey dsapk = (DSAPublicKey) cert.getPublicKey();
            // For DSA the size shown is the bit length of the domain prime p, not of the public
            // value.
            publicKeyAlg = dsapk.getAlgorithm() + " (" + dsapk.getParams().getP().bitLength() + " b)";
            iaik.security.dsa.DSAPublicKey iaikDsaPK = new iaik.security.dsa.DSAPublicKey(dsapk);
            publicKeyValue = HexUtil.bytesToHex(iaikDsaPK.encode());
            publicKeyValue = StringUtils.addSpaces(publicKeyValue, 2);
        }
        // Any other key type leaves the algorithm empty, so callers must handle a null return.
        if (!publicKeyAlg.equals("")) {
            Property prop = new Property(bundle.getString("certPropPK"), publicKeyAlg, publicKeyValue);
            return prop;
        }
        return null;
    }

    /**
     * Metoda pobiera punkty dystrybucji list CRL
     *
     * @param cert certyfikat
     * @return obiekt reprezentujacy punkty dystrybucji list CRL
     */
    public static Property getCRLDistributionPointsProperty(X509Certificate cert) {
        // The long value replaces every comma with a newline, so a value such as "a,b" is shown as
        // "a" and "b" on separate lines.
        String propName = bundle.getString("certPropCRLDistPoint");
        String propValue = CertificateInfoUtil.getCRLDistributionPointsString(cert);
        String extendedPropValue = propValue.replace(',', '\n');
        // A blank string yields null. Since getExtensionProperty also routes the CRL distribution
        // points extension here, that extension is then left out of the extension set.
        if (!org.apache.commons.lang.StringUtils.isBlank(propValue)) {
            return new Property(propName, propValue, extendedPropValue);
        } else {
            return null;
        }
    }

    /**
     * Metoda pobiera podmiot certyfikatu
     *
     * @param cert certyfikat
     * @return obiekt reprezentujacy pole 'podmiot'
     */
    public static Property getSubjectProperty(X509Certificate cert) {
        // Both values come from the same X500Principal. The short one joins the name parts with ",
        // " and the long one puts each part on its own line.
        String propName = bundle.getString("certPropSubject");
        String propValue = PrincipalUtils.format(cert.getSubjectX500Principal(), ", ");
        String extendedPropValue = PrincipalUtils.format(cert.getSubjectX500Principal(), "\n");
        return new Property(propName, propValue, extendedPropValue);
    }

    /**
     * Metoda pobiera wystawce certyfikatu
     *
     * @param cert certyfikat
     * @return obiekt reprezentujacy pole 'wystawca'
     */
    public static Property getIssuerProperty(X509Certificate cert) {
        String propName = bundle.getString("certPropIssuer");
        // Unlike the subject, the short issuer value is the principal's own toString and not
        // PrincipalUtils output. Only the long value uses PrincipalUtils with newlines.
        String propValue = cert.getIssuerX500Principal().toString();
        String extendedPropValue = PrincipalUtils.format(cert.getIssuerX500Principal(), "\n");
        return new Property(propName, propValue, extendedPropValue);
    }

    /**
     * Metoda pobiera Hash klucza publicznego z certyfikatu
     *
     * @param cert certyfikat
     * @return obiekt reprezentujacy Hash klucza publicznego
     */
    public static Property getPublicKeyHashProperty(X509Certificate cert) {
        // Builds four digests of the public key: SHA1 and MD5, each taken over the bare value and
        // over the full tag-length-value encoding. Every digest is written as a label line, then
        // the hex line, then a newline.
        StringBuffer sb = new StringBuffer();
        try {
            byte[] pk = null;
            byte[] hash = null;
            // SHA1 - bez znacznika, dlugosci
            pk = CertificateInfoUtil.getPkcs1PublicKeyV(cert);
            hash = Digest.digest(pk, "SHA1");
            sb.append(bundle.getString("sha1 (z wartości)") + ":\n");
            sb.append(StringUtils.addSpaces(HexUtil.bytesToHex(hash), 2));
            sb.append("\n");

            // SHA1 -  ze znacznikiem, dlugoscia
            pk = CertificateInfoUtil.getPkcs1PublicKeyTLV(cert);
            hash = Digest.digest(pk, "SHA1");
            sb.append(bundle.getString("sha1 (ze znacznika, długości i wartości)") + ":\n");
            sb.append(StringUtils.addSpaces(HexUtil.bytesToHex(hash), 2));
            sb.append("\n");

            // MD5 - bez znacznika, dlugosci
            pk = CertificateInfoUtil.getPkcs1PublicKeyV(cert);
            hash = Digest.digest(pk, "MD5");
            sb.append(bundle.getString("md5 (z wartości)") + ":\n");
            sb.append(StringUtils.addSpaces(HexUtil.bytesToHex(hash), 2));
            sb.append("\n");

            // MD5 -  ze znacznikiem, dlugoscia
            pk = CertificateInfoUtil.getPkcs1PublicKeyTLV(cert);
            hash = Digest.digest(pk, "MD5");
            sb.append(bundle.getString("md5 (ze znacznika, długości i wartości)") + ":\n");
            sb.append(StringUtils.addSpaces(HexUtil.bytesToHex(hash), 2));
            sb.append("\n");
        } catch (Exception ex) {
            log.error("", ex);
        }

        // The short value is always empty, and all digest text is in the long value.
        Property prop = new Property(bundle.getString("Skrót z klucza publicznego"), "", sb.toString());
        return prop;
    }

    /**
     * Metoda pobiera date konca waznosci certyfikatu
     *
     * @param cert certyfikat
     * @return obiekt reprezentujacy pole 'wazny do'
     */
    public static Property getValidNotAfterProperty(X509Certificate cert) {
        // The third argument is null, so this entry has no long value, only the formatted date.
        Property prop = new Property(bundle.getString("certPropNotAfter"), sdf.format(cert.getNotAfter()), null);
        return prop;
    }

    /**
     * Metoda pobiera date poczatku waznosci certyfikatu
     *
     * @param cert certyfikat
     * @return obiekt reprezentujacy pole 'wazny od'
     */
    public static Property getValidNotBeforeProperty(X509Certificate cert) {
        Property prop = new Property(bundle.getString("certPropNotBefore"), sdf.format(cert.getNotBefore()), null);
        return prop;
    }

    /**
     * Prefixes the numeric version with "V", so version 3 is shown as "V3". The two-argument
     * constructor gives no long value.
     */
    public static Property getVersionProperty(X509Certificate cert) {
        Property prop = new Property(bundle.getString("certPropVer"), "V" + cert.getVersion());
        return prop;
    }

    /**
     * The serial number text comes entirely from CertificateInfoUtil.
     */
    public static Property getSerialNumberProperty(X509Certificate cert) {
        Property prop = new Property(bundle.getString("certPropSerial"), CertificateInfoUtil.getSerialNumberString(cert));
        return prop;
    }

    /**
     * Shows the signature algorithm name as reported by the certificate implementation.
     */
    public static Property getSigAlgProperty(X509Certificate cert) {
        Property prop = new Property(bundle.getString("certPropAlg"), cert.getSigAlgName());
        return prop;
    }

    /**
     * Metoda pobiera rozszerzenia z certyfikatu
     *
     * @param cert certyfikat
     * @return obiekty reprezentujace rozszerzenia
     */
    public static Set<Property> getExtensionsProperties(iaik.x509.X509Certificate cert) {
		// Critical and non-critical OIDs are merged into one set, so the result does not record
		// criticality. Either getter can return null when the certificate has no extensions of
		// that kind, hence the null checks.
		Set<String> extensionOids = new HashSet<>();
		// dodajemy krytyczne rozszerzenia
		Set criticalExtensionOIDs = cert.getCriticalExtensionOIDs();
		if (criticalExtensionOIDs != null) {
			extensionOids.addAll(criticalExtensionOIDs);
		}
		// dodajemy pozostale rozszerzenia
		Set nonCriticalExtensionOIDs = cert.getNonCriticalExtensionOIDs();
		if (nonCriticalExtensionOIDs != null) {
			extensionOids.addAll(nonCriticalExtensionOIDs);
		}
		// The result is a HashSet, so its iteration order is not the order of extensions in the
		// certificate. Entries that Property treats as equal collapse into one.
		Set<Property> extensionsProperties = new HashSet<>();
		// Each dotted OID string is turned into an IAIK ObjectID for dispatch. Of the formatters
		// reached here, only the CRL distribution points one can return null, and such entries are
		// skipped.
		for (String oidStr : extensionOids) {
			ObjectID oid = new ObjectID(oidStr);
			Property prop = getExtensionProperty(cert, oid);
			if(null == prop) {
				continue;
			}
			extensionsProperties.add(prop);
		}
		return extensionsProperties;
	}

	static Property getExtensionProperty(iaik.x509.X509Certificate cert, ObjectID oid) {
		Property prop = null;
		// Matches by ObjectID.equals against a fixed chain. Some constants come from IAIK
		// extension classes and others from pl.pelritec.procertum.ObjectID, and any OID not
		// matched falls through to the generic formatter.
		if (oid.equals(KeyUsage.oid)) {
			prop = getExtensionKeyUsageProperty(cert);
		} else if (oid.equals(CertificatePolicies.oid)) {
			prop = getExtensionCertificatePoliciesProperty(cert);
		} else if (oid.equals(BasicConstraints.oid)) {
			prop = getExtensionBasicConstraintsProperty(cert);
		} else if (oid.equals(QCStatements.oid)) {
			prop = getExtensionQCStatementsProperty(cert);
		} else if (oid.equals(pl.pelritec.procertum.ObjectID.authorityKeyIdentifier)){
			prop = getExtensionAuthorityKeyIdentifierProperty(cert);
		} else if (oid.equals(pl.pelritec.procertum.ObjectID.subjectKeyIdentifier)) {
			prop = getExtensionSubjectKeyIdentifierProperty(cert);
		} else if (oid.equals(pl.pelritec.procertum.ObjectID.cRLDistributionPoints)) {
			prop = getCRLDistributionPointsProperty(cert);
		} else if (oid.equals(SubjectDirectoryAttributes.oid)) {
			prop = getSubjectDirectoryAttributesProperty(cert);
		} else if (oid.equals(pl.pelritec.procertum.ObjectID.subjectAltName)) {
			prop = getSubjectAltNameProperty(cert);
		} else if (oid.equals(NetscapeCertType.oid)) {
			prop = getNetscapeCertTypeProperty(cert);
		} else if (oid.equals(AuthorityInfoAccess.oid)) {
			prop = getAuthorityInfoAccessProperty(cert);
		} else if (oid.equals(ExtendedKeyUsage.oid)) {
			// Extended key usage goes to the private getExtendedKeyUsageProperty, not to the
			// public getExtensionExtendedKeyUsageProperty, so the two differ in line separator and
			// in which exceptions they catch.
			prop = getExtendedKeyUsageProperty(cert);
		} else if (oid.equals(ApplicationPolicies.oid)) {
			prop = getApplicationPoliciesProperty(cert);
		} else if (oid.equals(CertificateTemplate.oid)) {
			prop = getCertificateTemplateProperty(cert);
		} else if (oid.equals(SMIMECapabilities.oid)) {
			prop = getSMIMECapabilitiesProperty(cert);
		} else {
			prop = getExtensionUniversalProperty(cert, oid);
		}
		return prop;

	}

	private static Property getAuthorityInfoAccessProperty(iaik.x509.X509Certificate cert) {
		// Prefers the text built by CertificateInfoUtil. If that text is blank, it shows the
		// extension's own toString, and if decoding fails it shows the exception message; every
		// result carries Property.ExtProp.
		String str = CertificateInfoUtil.getAuthorityInfoAccessString(cert);
		if(org.apache.commons.lang.StringUtils.isNotBlank(str)) {
			return new Property(bundle.getString("certPropAcces"), str, Property.ExtProp);
		}
		try {
			return new Property(bundle.getString("certPropAcces"), cert.getExtension(AuthorityInfoAccess.oid).toString(), Property.ExtProp);
		} catch (X509ExtensionInitException e) {
			return new Property(bundle.getString("certPropAcces"), e.getMessage(), Property.ExtProp);
		}
	}

	private static Property getExtendedKeyUsageProperty(iaik.x509.X509Certificate cert) {
		try {
			// Descriptions are joined with ", " for the short value and with the platform line
			// separator for the long value. Any exception, not only certificate errors, becomes
			// the displayed message.
			String[] descriptions = CertificateUsage.getExtendedKeyUsageStrings(cert);
			return new Property(bundle.getString("Rozszerzone użycie klucza"), org.apache.commons.lang.StringUtils.join(descriptions, ", "),
					org.apache.commons.lang.StringUtils.join(descriptions, SystemUtils.LINE_SEPARATOR), Property.ExtProp);
		} catch(Exception e) {
			return new Property(bundle.getString("Rozszerzone użycie klucza"), e.getMessage(), Property.ExtProp);
		}
	}

	private static Property getApplicationPoliciesProperty(iaik.x509.X509Certificate cert) {
        // Registers the class for its OID before getExtension, so that the lookup below can decode
        // into an ApplicationPolicies instance that the cast accepts. The registration runs on
        // every call.
        X509Extensions.register(ApplicationPolicies.oid, ApplicationPolicies.class);

        try {
            ApplicationPolicies applicationPolicies = (ApplicationPolicies) cert.getExtension(ApplicationPolicies.oid);
            ObjectID[] oids = applicationPolicies.getApplicationPolicies();

            StringBuilder value = new StringBuilder();
            StringBuilder valueExt = new StringBuilder();

            // The short value joins the OID names with ", " and leaves out the separator after the
            // last one, so two policies give "A, B".
            for(int i = 0 ; i < oids.length; i++) {
                ObjectID oid = oids[i];
                value.append(oid.getName());
                 if(i < oids.length -1) {
                     value.append(", ");
                 }
            }

            // The long value has one numbered block per policy, starting at [1]. Each block is a
            // heading line followed by an indented "identifier=friendly name" line.
            for(int i = 0 ; i < oids.length; i++) {
                ObjectID oid = oids[i];
                valueExt.append("[").append(i+1).append("]").append(bundle.getString("Zasady certyfikatu aplikacji")).append(":").append(SystemUtils.LINE_SEPARATOR);
                valueExt.append("   ").append(bundle.getString("Identyfikator zasad")).append("=");
                valueExt.append(pl.pelritec.procertum.ObjectID.getFriendlyName(oid)).append(SystemUtils.LINE_SEPARATOR);
            }
            return new Property(bundle.getString("Zasady aplikacji"), value.toString(), valueExt.toString(), Property.ExtProp);
        } catch (Exception e) {
            log.error("Błąd podczas parsowania ApplicationPolicies", e);
            return new Property(bundle.getString("Zasady aplikacji"), e.getMessage(), Property.ExtProp);
        }
    }

    private static Property getCertificateTemplateProperty(iaik.x509.X509Certificate cert) {
        // Registration is needed for the same reason as for ApplicationPolicies, so that
        // getExtension can produce a CertificateTemplate for the cast.
        X509Extensions.register(CertificateTemplate.oid, CertificateTemplate.class);
        try {
            StringBuilder value = new StringBuilder();

            CertificateTemplate certificateTemplate = (CertificateTemplate) cert.getExtension(CertificateTemplate.oid);
            // Writes three "label=value" lines: template ID, major version and minor version. They
            // are the short value, and no long value is given.
            value.append(bundle.getString("Szablon")).append("=").append(certificateTemplate.getID()).append(SystemUtils.LINE_SEPARATOR);
            value.append(bundle.getString("Główny numer wersji")).append("=").append(certificateTemplate.getMajorVersion()).append(SystemUtils.LINE_SEPARATOR);
            value.append(bundle.getString("Numer podrzędny wersji")).append("=").append(certificateTemplate.getMinorVersion()).append(SystemUtils.LINE_SEPARATOR);

            return new Property(bundle.getString("Informacje o szablonie certyfikatu"), value.toString(), Property.ExtProp);
        } catch (Exception e) {
            log.error("Błąd podczas parsowania CertificateTemplate", e);
            return new Property(bundle.getString("Informacje o szablonie certyfikatu"), e.getMessage(), Property.ExtProp);
        }
    }

    private static Property getSMIMECapabilitiesProperty(iaik.x509.X509Certificate cert) {
        try {
            StringBuilder value = new StringBuilder();
            SMIMECapabilities smimeCapabilities = (SMIMECapabilities) cert.getExtension(SMIMECapabilities.oid);
            // Each capability becomes a numbered block starting at [1], with its OID name on an
            // indented line.
            SMIMECapability[] capabilities = smimeCapabilities.getCapabilities();
            for(int i = 0 ; i < capabilities.length; i++) {
                SMIMECapability capability = capabilities[i];
                value.append("[").append(i+1).append("]").append(bundle.getString("Możliwości SMIME")).append(":").append(SystemUtils.LINE_SEPARATOR);

				value.append("   ").append(bundle.getString("Identyfikator obiektu")).append("=").append(capability.getCapabilityID().getName()).append(SystemUtils.LINE_SEPARATOR);
                // Parameters are optional in a capability. When they are absent the parameter line
                // is left out, so that block has only the identifier line.
                if(capability.getParameters() != null) {
                    value.append("   ").append(bundle.getString("Parametry")).append("=").append(capability.getParameters().getValue()).append(SystemUtils.LINE_SEPARATOR);
                }
            }
            return new Property(bundle.getString("Możliwości edytora SMIME"), value.toString(), Property.ExtProp);
        } catch (Exception e) {

            log.error("Błąd podczas parsowania SMIMECapabilities", e);
            return new Property(bundle.getString("Możliwości edytora SMIME"), e.getMessage(), Property.ExtProp);
        }
    }

    private static Property getNetscapeCertTypeProperty(iaik.x509.X509Certificate cert) {
        // Uses the same fallback order as getAuthorityInfoAccessProperty: utility text first, then
        // the extension's toString, then the decode error message.
        String str = CertificateInfoUtil.getNetscapeCertTypeString(cert);
		if(org.apache.commons.lang.StringUtils.isNotBlank(str)) {
			return new Property(bundle.getString("certPropType"), str, Property.ExtProp);
		}
		try {
			return new Property(bundle.getString("certPropType"), cert.getExtension(NetscapeCertType.oid).toString(), Property.ExtProp);
		} catch (X509ExtensionInitException e) {
			return new Property(bundle.getString("certPropType"), e.getMessage(), Property.ExtProp);
		}
	}

    public static Property getSubjectAltNameProperty(iaik.x509.X509Certificate cert) {
        // Registers the NT principal name type so that OtherName entries with that type ID are
        // decoded as NtPrincipalName. The cast in the loop depends on this.
        OtherName.register(NtPrincipalName.TYPE_ID, NtPrincipalName.class);
        Property prop = null;
        StringBuilder sb = new StringBuilder();
        // The label comes from the OID friendly-name lookup rather than from the bundle.
        String propName = pl.pelritec.procertum.ObjectID.getFriendlyName(SubjectAltName.oid);
        try {
            SubjectAltName san = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
            GeneralNames names = san.getGeneralNames();
            Enumeration<GeneralName> namesEnum = names.getNames();
            // otherName entries get a heading, then either the NT principal name value or the
            // entry's toString. rfc822Name entries get a heading and the indented address, and
            // every other name type is written with toString.
            while (namesEnum.hasMoreElements()) {
                GeneralName elem = namesEnum.nextElement();
                // 0 - otherName
                if (elem.getType() == GeneralName.otherName) {
                    Object obj = elem.getName();
                    sb.append(bundle.getString("Druga nazwa")).append(":").append(SystemUtils.LINE_SEPARATOR);
                    if (obj instanceof OtherName) {
                        OtherName otherName = (OtherName) obj;
                        if (otherName.getTypeId().equals(NtPrincipalName.TYPE_ID)) {
                            NtPrincipalName ntpn = (NtPrincipalName) otherName;
                            String value = ntpn.getValue();
                            sb.append("   ").append(bundle.getString("Nazwa główna")).append("=").append(value).append(SystemUtils.LINE_SEPARATOR);
                        } else {
                            sb.append(elem.toString()).append(SystemUtils.LINE_SEPARATOR);
                        }
                    } else {
                        sb.append(elem.toString()).append(SystemUtils.LINE_SEPARATOR);
                    }
                // 1 - rfc822Name
                } else if (elem.getType() == GeneralName.rfc822Name) {
                    sb.append(bundle.getString("Nazwa RFC822")).append(": ").append(SystemUtils.LINE_SEPARATOR);
                    sb.append("   ").append(elem.getName()).append(SystemUtils.LINE_SEPARATOR);
                } else {
                    sb.append(elem.toString()).append(SystemUtils.LINE_SEPARATOR);
                }
            }
            // All names go into the short value as multi-line text, and no long value is given.
            prop = new Property(propName, sb.toString());
        } catch (Exception e) {
            log.error("Błąd podczas parsowania SubjectAltName", e);
            // Uses e.toString, which includes the exception class name, whereas the sibling
            // methods show only getMessage.
            prop = new Property(propName, e.toString());
        }
        return prop;
    }

    private static Property getSubjectDirectoryAttributesProperty(iaik.x509.X509Certificate cert) {
        Property prop = null;
        StringBuilder sb = new StringBuilder();
        String propName = pl.pelritec.procertum.ObjectID.getFriendlyName(SubjectDirectoryAttributes.oid);
        try {

            SubjectDirectoryAttributes sda = (SubjectDirectoryAttributes) cert.getExtension(SubjectDirectoryAttributes.oid);
            Attribute[] attrs = sda.getAttributes();
            // Each attribute gets a heading "[n] friendly type name:" counted from 1, then one
            // line per value from ASN1Utils. An attribute with two values therefore produces three
            // lines.
            for (int i = 0; i < attrs.length; i++) {
                Attribute attr = attrs[i];
                AttributeValue[] attrVals = attr.getAttributeValues();
                String name = pl.pelritec.procertum.ObjectID.getFriendlyName(attr.getType());
                sb.append("[" + (i + 1) + "] " + name).append(":").append(SystemUtils.LINE_SEPARATOR);
                for (int j = 0; j < attrVals.length; j++) {
                    AttributeValue attrVal = attrVals[j];
                    String value = ASN1Utils.getAttributeValueString(attrVal);
                    sb.append(value.toString() + SystemUtils.LINE_SEPARATOR);
                }
            }
            prop = new Property(propName, sb.toString());
        } catch (Exception e) {
            // The log message is resolved through the bundle, unlike the literal log messages in
            // the other methods.
            log.error(bundle.getString("Błąd podczas parsowania SubjectDirectoryAttributes"), e);
            prop = new Property(propName, e.getMessage());
        }
        return prop;
    }

    /**
     * Metoda pobiera i parsuje SubjectKeyIdentifier (OID = 2.5.29.14) z
     * certyfikatu
     *
     * @param cert certyfikat
     * @return obiekt Property reprezentujacy wartosc SubjectKeyIdentifier
     */
    private static Property getExtensionSubjectKeyIdentifierProperty(iaik.x509.X509Certificate cert) {
        Property prop = null;
        // The label is looked up with the IAIK constant, while the extension is fetched with the
        // pl.pelritec.procertum.ObjectID constant matched in getExtensionProperty.
        String propName = pl.pelritec.procertum.ObjectID.getFriendlyName(SubjectKeyIdentifier.oid);
        try {
            SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtension(pl.pelritec.procertum.ObjectID.subjectKeyIdentifier);
            // The key identifier bytes are turned into text by IAIK's Util.toString. Only
            // X509ExtensionInitException is caught here.
            String propValue = Util.toString(ski.get());
            prop = new Property(propName, propValue);
        } catch (X509ExtensionInitException e) {
            log.error("Błąd podczas parsowania SubjectKeyIdentifier", e);
            prop = new Property(propName, e.getMessage());
        }
        return prop;
    }

    /**
     * Metoda pobiera i parsuje AuthorityKeyIdentifier (OID = 2.5.29.35) z
     * certyfikatu
     *
     * @param cert certyfikat
     * @return obiekt Property reprezentujacy wartosc AuthorityKeyIdentifier
     */
    private static Property getExtensionAuthorityKeyIdentifierProperty(iaik.x509.X509Certificate cert) {
        Property prop = null;
        String propName = pl.pelritec.procertum.ObjectID.getFriendlyName(AuthorityKeyIdentifier.oid);
        try {
            AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) cert.getExtension(pl.pelritec.procertum.ObjectID.authorityKeyIdentifier);
            // The whole identifier structure is shown through AuthorityKeyIdentifier's own
            // toString, as a short value only.
            String propValue = aki.toString();
            prop = new Property(propName, propValue);
        } catch (X509ExtensionInitException e) {
            log.error("Błąd podczas parsowania AuthorityKeyIdentifier", e);
            prop = new Property(propName, e.getMessage());
        }
        return prop;
    }

    /**
     * Metoda pobiera i parsuje dowolne rozszerzenie z cerytifkatu na podstawie
     * podanego OID
     *
     * @param cert certyfikat
     * @param oid OID rozszerzenia
     * @return obiekt Property reprezentujacy wartosc rozszerzenia
     */
    static Property getExtensionUniversalProperty(iaik.x509.X509Certificate cert, ObjectID oid) {
        Property prop = null;
        V3Extension ext = null;
        // With no friendly name, the label is the dotted OID itself. The short and long values are
        // the same toString text.
        String propName = oid.getID();
        try {
            ext = cert.getExtension(oid);
            String propValue = ext.toString();
            String extPropValue = propValue;
            prop = new Property(propName, propValue, extPropValue);
        } catch (X509ExtensionInitException e) {
            log.error("Błąd podczas parsowania atrybutu: " + propName, e);
            prop = new Property(propName, e.getMessage());
        }
        return prop;
    }

    /**
     * Metoda parsuje wartosci KeyUsage
     *
     * @param cert certyfikat
     * @return obiekt Property reprezentujacy wartosci KeyUsage
     */
    public static Property getExtensionKeyUsageProperty(iaik.x509.X509Certificate cert) {
        Property prop = null;

        String propName = bundle.getString("Użycie klucza");
        try {
            String[] keyUsageStrings = CertificateUsage.getKeyUsageStrings(cert);
            // The project's StringUtils.join takes a List, so the array is wrapped. Usages are
            // joined with ", " for the short value and with the platform line separator for the
            // long value.
            String propValue = StringUtils.join(Arrays.asList(keyUsageStrings), ", ");
            String extPropValue = StringUtils.join(Arrays.asList(keyUsageStrings), SystemUtils.LINE_SEPARATOR);
            prop = new Property(propName, propValue, extPropValue);
        } catch (CertificateException e) {
            log.error("Błąd podczas parsowania KeyUsage", e);
            prop = new Property(propName, e.getMessage());
        }
        return prop;
    }

    /**
     * Metoda parsuje wartosci ExtendedKeyUsage
     *
     * @param cert certyfikat
     * @return obiekt Property reprezentujacy wartosci ExtendedKeyUsage
     */
    public static Property getExtensionExtendedKeyUsageProperty(iaik.x509.X509Certificate cert) {
        Property prop = null;

        String propName = bundle.getString("Rozszerzone użycie klucza");
        try {
            // Unlike the private formatter used by getExtensionProperty, this one joins the long
            // value with "\n" and catches only CertificateException.
            String[] keyUsageStrings = CertificateUsage.getExtendedKeyUsageStrings(cert);
            String propValue = StringUtils.join(Arrays.asList(keyUsageStrings), ", ");
            String extPropValue = StringUtils.join(Arrays.asList(keyUsageStrings), "\n");
            prop = new Property(propName, propValue, extPropValue);
        } catch (CertificateException e) {
            log.error("Błąd podczas parsowania ExtendedKeyUsage", e);
            prop = new Property(propName, e.getMessage());
        }
        return prop;
    }

    /**
     * Metoda parsuje wartosci CertificatePolicies
     *
     * @param cert certyfikat
     * @return obiekt Property reprezentujacy zasady certyfikatu
     */
    public static Property getExtensionCertificatePoliciesProperty(iaik.x509.X509Certificate cert) {
        Property prop = null;

        String propName = bundle.getString("Zasady certyfikatu");
        try {
            CertificatePolicies certificatePolicies = (CertificatePolicies) cert.getExtension(CertificatePolicies.oid);
            // All formatting is done by CertificatePoliciesParser, and the same string is used for
            // both the short and the long value.
            String propValue = CertificatePoliciesParser.parse(certificatePolicies);
            String extPropValue = propValue;
            prop = new Property(propName, propValue, extPropValue);
        } catch (X509ExtensionInitException e) {
            log.error("Błąd podczas parsowania CertificatePolicies", e);
            prop = new Property(propName, e.getMessage());
        }
        return prop;
    }

    /**
     * Metoda parsuje wartosci BasicConstraints
     *
     * @param cert certyfikat
     * @return obiekt Property reprezentujacy podstawowe ograniczenia
     */
    public static Property getExtensionBasicConstraintsProperty(iaik.x509.X509Certificate cert) {
        Property prop = null;

        String propName = bundle.getString("Podstawowe ograniczenia");
        try {
            BasicConstraints bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
            ArrayList<String> descriptions = new ArrayList<String>();
            // czy certyfikat jest cert. CA
            if (bc.ca()) {
                descriptions.add(bundle.getString("Urząd certyfikacji") + "=" + bundle.getString("Tak"));
                // ograniczenie dlugosci sciezki certyfikatow
                int pathLenConstr = bc.getPathLenConstraint();
                String plc = bundle.getString("Ograniczenie długości ścieżki") + "=";
                if (pathLenConstr < 0) {
                    // brak ograniczenia
                    descriptions.add(plc + bundle.getString("Brak"));
                } else {
                    descriptions.add(plc + pathLenConstr);
                }
            } else {
                descriptions.add(bundle.getString("Urząd certyfikacji") + "=" + bundle.getString("Nie"));
            }
            // Entries are joined with ", " for the short value and with "\n" for the long value.
            String propValue = StringUtils.join(descriptions, ", ");
            String extPropValue = StringUtils.join(descriptions, "\n");
            prop = new Property(propName, propValue, extPropValue);
        } catch (X509ExtensionInitException e) {
            log.error("Błąd podczas parsowania BasicConstraints", e);
            prop = new Property(propName, e.getMessage());
        }
        return prop;
    }

    /**
     * Metoda pobiera i parsuje QCStatements z certyfikatu
     *
     * @param cert certyfikat
     * @return obiekt Property reprezentujacy wartosc QCStatements
     */
    public static Property getExtensionQCStatementsProperty(iaik.x509.X509Certificate cert) {
        Property prop = null;

        String propName = bundle.getString("Deklaracje wystawcy certyfikatu kwalifikowanego");
        String propValue = "error";
        try {
            QCStatements qCStatements = (QCStatements) cert.getExtension(QCStatements.oid);
            // QCStatementsParser builds the text. On a decode error the message is shown instead,
            // and the Property is built after the try, so one entry is produced either way.
            propValue = QCStatementsParser.parse(qCStatements);
        } catch (X509ExtensionInitException e) {
            log.error("Błąd podczas parsowania QCStatements", e);
            propValue = e.getMessage();
        }
        prop = new Property(propName, propValue);
        return prop;
    }
}
