/*
 * Keeps two sets of XAdES property classes that data objects may carry, one signed and one
 * unsigned, and checks requested attribute classes against them. The constructor fills both sets
 * once. checkSignedAttr and checkUnsignedAttr then throw SignatureAttributeSupportException at the
 * first class that no supported class is assignable from.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.SignatureAttrSupport;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;

/**
 * Klasa obsluguje atrybuty ETSI dla data object w formacie XAdES
 */
public class XAdESDataObjectPropertiesSupport extends SignatureAttrSupport<Class<?>> {
	
	private final static Logger log = LoggerFactory.getLogger(XAdESSignaturePropertiesSupport.class);

	/**
	 * Both sets are synchronized wrappers and are filled only in this constructor, before any
	 * check method can read them.
	 */
	public XAdESDataObjectPropertiesSupport() {
		this.supportedSignedAttributes = Collections
				.synchronizedSet(new HashSet<Class<?>>());
		this.initSupportedSignedAttributes(this.supportedSignedAttributes);

		this.supportedUnsignedAttributes = Collections
				.synchronizedSet(new HashSet<Class<?>>());
		this.initSupportedUnsignedAttributes(this.supportedUnsignedAttributes);
	}

	/**
	 * Uses isAssignableFrom, so a subclass of a supported class also passes, for example any
	 * subclass of DataObjectFormat. An empty argument list passes without checks. Classes before
	 * the first unsupported one are only logged at debug level.
	 */
	@Override
	public void checkSignedAttr(Class<?>... attrs) throws SignatureAttributeSupportException {
		for (Class<?> checkedAttr : attrs) {
			boolean isSupported = false;
			for (Class<?> suppAttr : this.supportedSignedAttributes) {
				if (suppAttr.isAssignableFrom(checkedAttr)) {
					isSupported = true;
					break;
				}
			}
			if (isSupported == false) {
				log.warn("Sprawdzany atrybut podpisany jest nieobsługiwany"
						+ " (" + checkedAttr.toString() + ")");
				throw new SignatureAttributeSupportException(
						PKIErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED, checkedAttr
								.toString());
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Sprawdzany atrybut podpisany jest obsługiwany"
							+ " (" + checkedAttr.toString() + ")");
				}
			}
		}
	}

	/**
	 * The unsigned set is filled from an empty array, so any non-empty argument list throws
	 * SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED on its first class.
	 */
	@Override
	public void checkUnsignedAttr(Class<?>... attrs) throws SignatureAttributeSupportException {
		for (Class<?> checkedAttr : attrs) {
			boolean isSupported = false;
			for (Class<?> suppAttr : this.supportedUnsignedAttributes) {
				if (suppAttr.isAssignableFrom(checkedAttr)) {
					isSupported = true;
					break;
				}
			}
			if (isSupported == false) {
				log.warn("Sprawdzany atrybut niepodpisany jest nieobsługiwany"
						+ " (" + checkedAttr.toString() + ")");
				throw new SignatureAttributeSupportException(
						PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED, checkedAttr
								.toString());
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Sprawdzany atrybut niepodpisany jest obsługiwany"
							+ " (" + checkedAttr.toString() + ")");
				}
			}
		}
	}

	/**
	 * Four signed properties are accepted: data object format, commitment type indication, and
	 * both all-data-objects and individual data object time stamps.
	 */
	private void initSupportedSignedAttributes(Set<Class<?>> supportedSignedAttributes) {
		Class<?>[] attrs = { DataObjectFormat.class,
				CommitmentTypeIndication.class, AllDataObjectsTimeStamp.class,
				IndividualDataObjectsTimeStamp.class};
		supportedSignedAttributes.addAll(Arrays.asList(attrs));
	}

	private void initSupportedUnsignedAttributes(Set<Class<?>> supportedUnsignedAttributes) {
		Class<?>[] attrs = {};
		supportedUnsignedAttributes.addAll(Arrays.asList(attrs));
	}

}
