/*
 * Keeps the XAdES signature-level property classes that are accepted as signed and as unsigned
 * attributes, and rejects requests for any other class. Both sets are filled once in the
 * constructor by static helpers. checkSignedAttr and checkUnsignedAttr walk each requested class
 * and throw SignatureAttributeSupportException on the first one that no supported class is
 * assignable from, logging a warning first.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;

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
 * Klasa obsluguje atrybuty ETSI dla podpisu w formacie XAdES
 */
public class XAdESSignaturePropertiesSupport extends
		SignatureAttrSupport<Class<?>> {
	
private final static Logger log = LoggerFactory.getLogger(XAdESSignaturePropertiesSupport.class);

	/**
	 * The synchronized sets are populated only here, so their contents are fixed for the life of
	 * the object.
	 */
	public XAdESSignaturePropertiesSupport() {
		this.supportedSignedAttributes = Collections
				.synchronizedSet(new HashSet<Class<?>>());
		initSupportedSignedAttributes(this.supportedSignedAttributes);

		this.supportedUnsignedAttributes = Collections
				.synchronizedSet(new HashSet<Class<?>>());
		initSupportedUnsignedAttributes(this.supportedUnsignedAttributes);
	}

	/**
	 * Matching by isAssignableFrom lets subclasses of a supported class pass, so SigningTime or
	 * any subclass of it is accepted. An empty argument list returns without error.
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
	 * Same walk as checkSignedAttr but against the unsigned set, failing with
	 * SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED. Debug messages are built only when debug logging
	 * is enabled.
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
	 * Nine unsigned properties are accepted: counter-signature; signature, sig-and-refs, refs-only
	 * and archive time stamps; complete certificate and revocation references; and certificate and
	 * revocation values.
	 */
	private static void initSupportedUnsignedAttributes(Set<Class<?>> usa) {
		Class<?>[] attrs = { CounterSignature.class,
				SignatureTimeStamp.class,
				CompleteRevocationRefs.class,
				CompleteCertificateRefs.class,
				SigAndRefsTimeStamp.class,
				RefsOnlyTimeStamp.class,
				CertificateValues.class,
				RevocationValues.class, 
				ArchiveTimeStamp.class
				};
		usa.addAll(Arrays.asList(attrs));
	}

	/**
	 * Four signed properties are accepted: signing time, signing certificate, production place and
	 * signer role.
	 */
	private static void initSupportedSignedAttributes(Set<Class<?>> ssa) {
		Class<?>[] attrs = { SigningTime.class,
				SigningCertificate.class,
				SignatureProductionPlace.class,
				SignerRole.class
				};
		ssa.addAll(Arrays.asList(attrs));
	}

}
