package pl.pelritec.pki.electronicsignaturepolicies.string;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.PrintableString;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Napis katalogowy (RFC 3125, X.520).
 * 
 * <pre>
 * DirectoryString ::= CHOICE {
 *     teletexString     TeletexString,
 *     printableString   PrintableString,
 *     universalString   UniversalString,
 *     utf8String        UTF8String,
 *     bmpString         BMPString
 * }
 * </pre>
 */
public class DirectoryString extends ParentStructure {

	/** Wybrany napis jednego z pięciu typów. */
	private ASN1String directoryString;

	public DirectoryString(T61String s) {
		directoryString = s;
	}

	public DirectoryString(PrintableString s) {
		directoryString = s;
	}

	public DirectoryString(UNIString s) {
		directoryString = s;
	}

	public DirectoryString(UTF8String s) {
		directoryString = s;
	}

	public DirectoryString(BMPString s) {
		directoryString = s;
	}

	public DirectoryString(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	/**
	 * Zwraca napis w jego typie ASN.1 (T61String, PrintableString, UNIString, UTF8String lub BMPString).
	 */
	public Object getDirectoryString() {
		return directoryString;
	}

	public void decode(ASN1Object obj) throws CodingException {
		if (obj instanceof T61String || obj instanceof PrintableString || obj instanceof UNIString
				|| obj instanceof UTF8String || obj instanceof BMPString) {
			directoryString = (ASN1String) obj;
		} else {
			throw new CodingException("Nieobsługiwany typ DirectoryString: " + obj.getAsnType());
		}
	}

	public ASN1Object toASN1Object() {
		return directoryString;
	}

	public String toString() {
		return directoryString.getValue();
	}
}
