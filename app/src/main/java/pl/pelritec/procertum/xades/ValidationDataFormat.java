/*
 * Describes the XAdES validation-data levels a signature can reach and answers which of them a
 * given signature has. Each constant pairs an ordinal level with a flag mask taken from
 * FormatDeterminator. Every public and package method forwards to FormatDeterminator, passing the
 * constant itself when a comparison is made. The public methods take a raw signature stream, while
 * the package-private overloads take an already parsed XAdESSignature.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.MarshalException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public enum ValidationDataFormat {
	
	/**
	 * The mask is 1. XADES_T gives 3 and XADES_C gives 15.
	 */
	XADES(1, FormatDeterminator.XADES_FLAGS),
	
	XADES_T(2, FormatDeterminator.XADES_T_FLAGS),
	
	XADES_C(3, FormatDeterminator.XADES_C_FLAGS),
	
	/**
	 * Both X type variants share level 4, and the three X-L variants share level 5, so only the
	 * flag mask tells constants of one level apart.
	 */
	XADES_X_TYPE_1(4, FormatDeterminator.XADES_X_TYPE_1_FLAGS),
	XADES_X_TYPE_2(4, FormatDeterminator.XADES_X_TYPE_2_FLAGS),

	XADES_X_LONG(5, FormatDeterminator.XADES_X_LONG_FLAGS),
	XADES_X_LONG_TYPE_1(5, FormatDeterminator.XADES_X_LONG_TYPE_1_FLAGS),
	XADES_X_LONG_TYPE_2(5, FormatDeterminator.XADES_X_LONG_TYPE_2_FLAGS),

	XADES_A(6, FormatDeterminator.XADES_A_FLAGS);

	private int level = 0;

	private int flags = 0;
	
	ValidationDataFormat(int level, int flags) {
		this.level = level; 
		this.flags = flags;
	}
	
	public int getLevel() {
		return this.level;
	}

	int getFlags() {
		return this.flags;
	}

	public static Set<ValidationDataFormat> getFormats(InputStream signature, String signatureId) throws PKIException, IOException {
		return FormatDeterminator.getFormats(signature, signatureId);
	}

	/**
	 * Parses the stream and requires exactly one signature in it. Zero or several signatures make
	 * it throw IllegalArgumentException, which is not wrapped. Marshalling and XML parser errors
	 * become UniXAdESException carrying only the exception class name.
	 */
	public static Set<ValidationDataFormat> getFormatsOfSingleSignature(InputStream signature) throws PKIException, IOException {
		List<XAdESSignature> signatures = null;
		try {
			Document document = SignatureUtil.parseSignature(signature);
			signatures = SignatureUtil.getSignatures(document, false);
			if (signatures.size() != 1) {
				throw new IllegalArgumentException("Funkcja przyjmuje tylko pojedy\u0144czy podpis bez kontrasygnat");
			}
			XAdESSignature xadesSig = signatures.get(0);
			return FormatDeterminator.getFormats(xadesSig);
		} catch (MarshalException e) {
			throw new UniXAdESException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new UniXAdESException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new UniXAdESException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Delegates with this constant as the reference format, so XADES_T.isAtLeast(in, id) compares
	 * the identified signature against XADES_T.
	 */
	public boolean isAtLeast(InputStream signature, String signatureId) throws PKIException, IOException {
		return FormatDeterminator.isAtLeast(signature, signatureId, this);
	}

	public boolean isAtMost(InputStream signature, String signatureId) throws PKIException, IOException {
		return FormatDeterminator.isAtMost(signature, signatureId, this);
	}

	static Set<ValidationDataFormat> getFormats(XAdESSignature sig) {
		return FormatDeterminator.getFormats(sig);
	}

	boolean isAtLeast(XAdESSignature sig) {
		return FormatDeterminator.isAtLeast(sig, this);
	}

	boolean isAtMost(XAdESSignature sig) {
		return FormatDeterminator.isAtMost(sig, this);
	}
}
