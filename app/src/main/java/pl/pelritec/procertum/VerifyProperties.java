package pl.pelritec.procertum;

import java.util.Properties;

/**
 * Klasa reprezentuje właściwości używane w operacjach weryfikacji,
 * rozszerzając BaseProperties.
 * 
 * @see BaseProperties
 */
public class VerifyProperties extends BaseProperties {
	/**
	 * Czy atrybuty podpisu SigningCertificate (dla PAdES) i signingCertificate (dla CAdES)
	 * muszą obowiązkowo wystąpić w świadectwie podpisującym.
	 */
	public static final String STRICT_SIGNING_CERTIFICATE_ATTRIBUTE_CHECK = "pl.pelritec.procertum.strictSigningCertificateAttributeCheck";

	/**
	 * Weryfikować dane jedynie poprzez ich porównanie z cyfrowym skrótem zawartym w podpisie?
	 */
	public final static String VERIFY_BY_HASH = "pl.pelritec.procertum.verifyByHash";

	/**
	 * Czy zbierać referencje podczas weryfikacji podpisu XAdES.
	 */
	public final static String XADES_COLLECT_REFERENCES = "com.assecods.procertum.collectXAdESReferences";
	
	/**
	 * Zezwalaj na niebezpieczną dereferencję zewnętrznych odwołań w podpisach XAdES.
	 */
	public final static String ALLOW_UNSAFE_EXTERNAL_REFERENCE_DEREFERENCING = "pl.pelritec.procertum.xades.allowUnsafeExternalReferenceDereferencing";

	


	/**
	 * Pusty konstruktor.
	 */
	public VerifyProperties() {
	}

	/**
	 * Tworzy obiekt na podstawie wskazanych właściwości.
	 * 
	 * @param native_props
	 *            właściwości początkowe
	 */
	public VerifyProperties(Properties native_props) {
		// The constants above are keys within these properties. The XAdES reference-collection key
		// has a different prefix from the others, so always look keys up through the constants
		// rather than building the strings by hand.
		super(native_props);
	}
	
	
}
