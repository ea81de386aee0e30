package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.attr.attributes.Role;

import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.SystemUtils;
import org.bouncycastle.asn1.DERT61String;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;

public class ASN1Utils {

	private static final Logger log = LoggerFactory.getLogger(ASN1Utils.class);

	/**
	 * Wyciaga wartosc pola ze struktury TLV (typ-dlugosc-wartosc) zgodnie ze standardem kodowania DER.
	 * Kodowanie DER:
	 * <ul>
	 * <li>Typ – pole określające typ tagu po czym nastepuje wartość tagu
	 * <li>Dlugość – pole określające długość danych w polu wartość (wartosc w tagu), <br>
	 * ponieważ pole dlugość moze zajmowac wiele bytow, nie zawsze w polu dlugosc <br>
	 * mamy informacje o dlugosci wartosci ale informacje o ilosci bytow na ktorych kodowana <br>
	 * jest wartosc <br>
	 * <li>Wartość - wartosc pola
	 * </ul>
	 * @param tlv - struktura - nie moze byc "null"
	 * @return wartosc z tlv
	 * @throws CodingException w przypadku bledu w budowie struktury
	 */
	public static byte[] getValueFromTLV(byte[] tlv) throws CodingException {

	    if(tlv == null || tlv.length == 0) {
	        throw new IllegalArgumentException("tlv is null or empty");
	    }

		// dlugosc tagu
		int uTLVLenght = tlv.length;

		int bCount = 0;

		// wczytujemy bajt opisujacy rodzaj wartosci w polu "wartosc" w strukturze tlv'a
		int b = tlv[bCount];

		// zakodowane w pieciu bitach info o tym jak koduje sie typ tag'a
		if((b & 0x1F) == 0x1F) {
			throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
		}
		bCount++;
		b = tlv[bCount];
		uTLVLenght--;

		if((b & 0x80) == 0) {
			// dlugosc tlv zakodowana na jednym bajcie
			uTLVLenght--;
			if(uTLVLenght != (b & 0x7f)) {
				throw new CodingException("Invalid DER");
			}
			bCount++;
			if(uTLVLenght > 0) {
				b = tlv[bCount];
			}
		}
		else {
			// dlugosc zakodowana jest na X bytach, gdzie oredz 0x7f mamy wartosc X
			// informacja o X jest w pierwszym bajcie (jesli bit 8 jest ustawiony)
			int nSizeFieldSize = 0, nSize = 0;

			if((b & 0x80) == 0) {
				throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
			}
			nSizeFieldSize = b & 0x7f;

			// maksymalnie na 4 bajtach
			if((nSizeFieldSize > 4) || (nSizeFieldSize > uTLVLenght)) {
				throw new CodingException("Invalid DER");
			}

			uTLVLenght--;
			bCount++;
			b = tlv[bCount];
			for(int i = 0; i < nSizeFieldSize; i++) {
				if(i != 0) {
					nSize <<= 8;
				}
				if(b < 0) {
					b &= 0xff;
				}
				nSize |= b;
				uTLVLenght--;
				bCount++;
				b = tlv[bCount];
			}

			// dlugosc wartosci w stuktrze tlv nie moze byc zerowa
			if(uTLVLenght == 0) {
				throw new CodingException("Invalid DER");
			}

			// deklarowana dlugosc wartosi musi byc taka sama jak rzeczywista
			if(nSize != uTLVLenght) {
				throw new CodingException("Invalid DER");
			}
		}
		byte[] retValue = new byte[uTLVLenght];
		for(int i = bCount, j = 0; j < uTLVLenght; i++, j++) {
			retValue[j] = tlv[i];
		}

		return retValue;
	}


	/**
	 * Tworzy obiekt {@link GeneralName} na podstawie podanego obiektu {@link X500Principal}
	 * @param x500Principal wartość z ktorej zostanie utworzony obiekt typu {@link GeneralName}
	 * @return nowo stworzony obiekt
	 * @throws CodingException w razie problemów
	 */
	public static GeneralName x500PrincipalToGeneralName(X500Principal x500Principal) throws CodingException {
		if(null==x500Principal) {
			throw new IllegalArgumentException("'x500Principal' mustn't be null");
		}

		byte[] x500PrincBytes = x500Principal.getEncoded();
		Name name = new Name(x500PrincBytes);
		GeneralName gn = new GeneralName(GeneralName.directoryName, name);
		return gn;
	}

	/**
	 * Dekoduje tekst z napisu szesnastkowego zawierajacego obiekt ASN.1.
	 * Jesli dekodowanie sie nie uda, dane sa traktowane jako wartosc T61String.
	 * Dla sekwencji zwracane sa jej napisy rozdzielone "; ".
	 */
	public static String decodeStringFromASN1HexString(String hexString) throws CodingException {

		byte [] bytes = HexUtil.hexToBytes(hexString);
		ASN1Object obj =null;
		try {
			obj = iaik.asn1.DerCoder.decode(bytes);
		} catch(CodingException e){
			log.error("",e);
		}
		if(obj==null){
			 byte[] t61Bytes=  new DERT61String(bytes).getDEREncoded();
			 try{
				obj = DerCoder.decode(t61Bytes); 
			 }catch(CodingException e){
				 log.error("",e);
			 }
			
		}
		if(obj instanceof ASN1String)
		{
			ASN1String asn1String= (ASN1String) obj;
			return (String) asn1String.getValue();
		}
		else if(obj instanceof SEQUENCE)
		{
			SEQUENCE seq=(SEQUENCE) obj;
			Enumeration e = seq.getComponents();
			StringBuilder sb = new StringBuilder();
			while(e.hasMoreElements())
			{
				Object element=e.nextElement();
				if(element instanceof ASN1String)
				{
					sb.append(((ASN1String) element).getValue());
					if(e.hasMoreElements())
					{
						sb.append("; ");
					}
				}
			}
			return sb.toString();
		}
		else
		{
			throw new CodingException("Error decoding ASN1String");
		}
	}

	/**
	 * Zwraca jako {@link String} wartość przechowywaną w przekazanym obiekcie.
	 * Jesli typ przekazanego obiektu nie jest obslugiwany, metoda zwroci wartosc
	 * uzyskaną poprzez AttributeValue.toASN1Object().toString()
	 * @param value wartość która będzie skonwertowana
	 * @return string posiadający wartość atrybutu
	 * @throws CodingException w razie problemów ze sparsowaniem wartości
	 */
	public static String getAttributeValueString(AttributeValue value) throws CodingException
	{
		StringBuilder sb = new StringBuilder();
		ObjectID oid = value.getAttributeType();
		if(oid.equals(Role.oid)){
			Role role = new Role(value.toASN1Object());
			GeneralNames roleAuthority = (GeneralNames) role.getRoleAuthority();
			GeneralName roleName = (GeneralName) role.getRoleName();
			if(roleName != null){
				sb.append("Rola: " +roleName.getName().toString() + SystemUtils.LINE_SEPARATOR);
			}
			if(roleAuthority != null){
				sb.append("Wystawca roli: " +roleAuthority.toString() + SystemUtils.LINE_SEPARATOR);
			}
		}
		else if(oid.equals(pl.pelritec.procertum.ObjectID.gender)){
			ASN1String gender = (ASN1String) value.toASN1Object();
			if(gender.getValue().toString().equalsIgnoreCase("M")){
				sb.append("Mężczyzna" + SystemUtils.LINE_SEPARATOR);
			}
			else if(gender.getValue().toString().equalsIgnoreCase("F")){
				sb.append("Kobieta");
			}
			else
			{
				sb.append("Nieprawidłowa płeć");
			}
		}
		else if(oid.equals(pl.pelritec.procertum.ObjectID.countryOfCitizenship) || oid.equals(pl.pelritec.procertum.ObjectID.countryOfResidence)){
			try {
				ASN1String gender = (ASN1String) value.toASN1Object();
				sb.append(gender.getValue().toString());
			} catch(Exception e){
				log.error("",e);
				sb.append(value.toASN1Object().toString());
			}
		}
		else if(oid.equals(pl.pelritec.procertum.ObjectID.placeOfBirth))
		{
			try {
				ASN1String utf8String = (ASN1String) value.toASN1Object();
				sb.append(utf8String.getValue());
			}catch (Exception e) {
				log.error("", e);
				sb.append(value.toASN1Object().toString());
			}
		}
		else {
			ASN1Object obj = value.toASN1Object();
			if(obj instanceof ASN1String){
				ASN1String asn1String = (ASN1String) obj;
				sb.append(asn1String.getValue());
			}
			else if(obj instanceof GeneralizedTime){
				GeneralizedTime gt = (GeneralizedTime) obj;
				Object gtValue = gt.getValue();
				sb.append(gtValue.toString());
			} else {
				sb.append(value.toASN1Object().toString());
			}
		}

		return sb.toString().trim();

	}

}
