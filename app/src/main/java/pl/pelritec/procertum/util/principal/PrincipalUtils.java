/*
 * Compares and formats X.500 distinguished names by decoding each principal's DER encoding into an
 * IAIK Name and flattening it into a list of attribute-value pairs. String arguments are first
 * parsed into an X500Principal with an extra keyword map that accepts SN as the surname attribute.
 * Every comparison overload ends in one of the two Name-level methods. equals requires the same
 * attribute count and a match in both directions, regardless of attribute order. equals2 only
 * checks that each attribute of the second name occurs in the first. The formatting methods render
 * all or selected attributes as labelled or bare text joined by a separator.
 */
package pl.pelritec.procertum.util.principal;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrincipalUtils {
    private static final Logger log = LoggerFactory.getLogger(PrincipalUtils.class);

    /**
     * Walks every RDN and every AVA inside it into one flat list, so a multi-valued RDN adds
     * several entries and the RDN grouping is lost to the comparisons below.
     */
    public static List<AVA> getAVAs(Name name) {
        List<AVA> result = new ArrayList<AVA>();

        Enumeration<RDN> rdns = name.elements();
        while (rdns.hasMoreElements())
        {
            RDN rdn = rdns.nextElement();

            Enumeration<AVA> avas = rdn.elements();
            while (avas.hasMoreElements())
            {
                result.add(avas.nextElement());
            }
        }

        return result;
    }

    public static boolean equals(String principal1, X500Principal principal2) throws CodingException {
        // The string is parsed with the extra keyword map; a string that is not a valid DN makes
        // the X500Principal constructor throw IllegalArgumentException before any comparison
        // happens.
        return equals(new X500Principal(principal1, getAdditionalDNKeywordMap()), principal2);
    }

    public static boolean equals(X500Principal principal1, String principal2) throws CodingException {
        return equals(principal1, new X500Principal(principal2, getAdditionalDNKeywordMap()));
    }

    public static boolean equals(String principal1, String principal2) throws CodingException {
        return equals(new X500Principal(principal1, getAdditionalDNKeywordMap()), new X500Principal(principal2, getAdditionalDNKeywordMap()));
    }

    public static boolean equals(X500Principal principal1, X500Principal principal2) throws CodingException {
        // Re-decoding the DER encoding into IAIK Names lets the comparison work attribute by
        // attribute instead of on the principals as whole objects.
        Name name1 = new Name(principal1.getEncoded());
        Name name2 = new Name(principal2.getEncoded());

        return equals(name1, name2);
    }

    public static boolean equals2(X500Principal principal1, String principal2) throws CodingException {
        return equals2(principal1, new X500Principal(principal2, getAdditionalDNKeywordMap()));
    }

    private static Map<String,String> getAdditionalDNKeywordMap() {
        // A fresh map is built on each call and maps the keyword SN to the surname OID, so strings
        // such as "SN=Smith, CN=Test" parse.
        Map<String,String> keywordMap = new HashMap<String,String>();
        keywordMap.put("SN","2.5.4.4");
        return keywordMap;
    }

    public static boolean equals2(X500Principal principal1, X500Principal principal2) throws CodingException {
        Name name1 = new Name(principal1.getEncoded());
        Name name2 = new Name(principal2.getEncoded());

        return equals2(name1, name2);
    }

    /* Sprawdza, czy kazdy atrybut z name2 wystepuje w name1. */
    public static boolean equals2(Name name1, Name name2) throws CodingException {
        // Subset test: for each AVA of name2, the inner loop looks in name1 for one with the same
        // type and an equal value. The first match jumps to the next name2 attribute through the
        // l2 label, and running off the inner loop returns false. An empty name2 is always
        // contained. With name1 CN=A,O=B and name2 O=B the result is true; with the names swapped
        // it is false.
        List<AVA> avas1 = getAVAs(name1);
        List<AVA> avas2 = getAVAs(name2);

        l2: for (AVA ava2 : avas2) {
            for (AVA ava1 : avas1) {
                if (ava1.getType().equals(ava2.getType())) {
                    Object val2 = ava2.getValue();
                    Object val1 = ava1.getValue();
                    // Array-valued attributes, such as postalAddress, are compared element by
                    // element, because array equals would only compare references.
                    if (val2 instanceof Object[]) {
                        if (Arrays.equals((Object[])val2,(Object[])val1)) {
                            continue l2; // continue label
                        }
                    } else {
                        if (val2.equals(val1)) {
                            continue l2; // continue label
                        }
                    }
                }
            }
            return false;
        }

        return true;
    }

    /* Nazwy sa rowne, gdy maja tyle samo atrybutow i kazdy atrybut jednej wystepuje w drugiej. */
    public static boolean equals(Name name1, Name name2) throws CodingException {
        // A size check followed by a containment check in each direction. The size check alone
        // rejects CN=A against CN=A,CN=A, where every attribute on each side does have a match on
        // the other.
        List<AVA> avas1 = getAVAs(name1);
        List<AVA> avas2 = getAVAs(name2);

        if(avas1.size() != avas2.size())
        {
            return false;
        }

        // First pass: each attribute of name1 must have a same-type, equal-value attribute in
        // name2, otherwise false.
        l0: for (AVA ava1 : avas1) {
            for (AVA ava2 : avas2) {
                if(ava2.getType().equals(ava1.getType())) {
                    Object val1 = ava1.getValue();
                    Object val2 = ava2.getValue();
                    if (val1 instanceof Object[]) {
                        if (Arrays.equals((Object[])val1,(Object[])val2)) {
                            continue l0; // continue label
                        }
                    } else {
                        if(val1.equals(val2)) {
                            continue l0; // continue label
                        }
                    }
                }
            }
            return false;
        }

        // Second pass, the mirror of the first. It is needed when the sizes agree but name2 holds
        // something name1 lacks: CN=A,CN=A against CN=A,O=B passes the first pass and fails here
        // on O=B.
        l1: for (AVA ava2 : avas2) {
            for (AVA ava1 : avas1) {
                if (ava1.getType().equals(ava2.getType())) {
                    Object val2 = ava2.getValue();
                    Object val1 = ava1.getValue();
                    if (val2 instanceof Object[]) {
                        if (Arrays.equals((Object[])val2,(Object[])val1)) {
                            continue l1; // continue label
                        }
                    } else {
                        if (val2.equals(val1)) {
                            continue l1; // continue label
                        }
                    }
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Formatuje podmiot.
     * 
     * @param x500Principal podmiot przeznaczony do sformatowania 
     * @param separator separator oddzielający znaczące elementy podmiotu (przykładowo ", ")
     * @return sformatowany podmiot
     */
    public static String format(X500Principal x500Principal, String separator) {
    	try {
    		// Renders every attribute with its friendly-name label and appends the separator after
    		// each one. removeEnd then strips the trailing separator, turning "x, y, " into "x,
    		// y". Any failure falls back to the principal's own toString.
    		List<AVA> avas = getAVAs(new Name(x500Principal.getEncoded())); 
    		StringBuilder sb = new StringBuilder();
    		for(AVA ava : avas) {
    			sb.append(avaToString(ava, false, separator)).append(separator);
    		}

    		return StringUtils.removeEnd(sb.toString(), separator);

    	} catch(Exception e) {
    		/* Formatowanie się nie udało, niestety */
    		return x500Principal.toString(); 
    	}
    }

    /**
     * Pobiera elementy podmiotu.
     * @param x500Principal calosc podmiotu
     * @param oids elementy podmiotu do pobrania
     * @return elementy podmiotu
     */
    public static String getElements(X500Principal x500Principal, ObjectID ...oids) {
    	// Keeps, in name order, the labelled form of each attribute whose type is among oids. An
    	// empty oids array yields an empty string, and a failure yields null.
    	try {
    		String separator = ", ";
    		List<AVA> avas = getAVAs(new Name(x500Principal.getEncoded())); 
    		StringBuilder sb = new StringBuilder();
    		for(AVA ava : avas) {
    			for(ObjectID selectedOid : oids)
    			{
    				if(ava.getType().equals(selectedOid))
    				{
    					sb.append(avaToString(ava, false, separator)).append(separator);
    				}
    			}
    		}

    		return StringUtils.removeEnd(sb.toString(), separator);

    	} catch(Exception e) {
    		return null; 
    	}
    }

    /**
     * Pobiera wartosci elementow podmiotu.
     * @param x500Principal calosc podmiotu
     * @param oids elementy podmiotu do pobrania
     * @return wartosci elementow podmiotu
     */
    public static String getElementsValues(X500Principal x500Principal, ObjectID ...oids) {
    	// Same selection as getElements, but each attribute contributes only its value, with no
    	// label.
    	try {
    		String separator = ", ";
    		List<AVA> avas = getAVAs(new Name(x500Principal.getEncoded())); 
    		StringBuilder sb = new StringBuilder();
    		for(AVA ava : avas) {
    			for(ObjectID selectedOid : oids)
    			{
    				if(ava.getType().equals(selectedOid))
    				{
    					sb.append(avaToString(ava, true, separator)).append(separator);
    				}
    			}
    		}

    		return StringUtils.removeEnd(sb.toString(), separator);

    	} catch(Exception e) {
    		return null; 
    	}
    }

    /**
     * Chooses a rendering by attribute type. postalAddress is delegated. A country value of PL, in
     * any letter case, becomes "Polska". Every other value is quoted when it contains the
     * separator. Any exception falls back to the AVA's own toString.
     */
    private static Object avaToString(AVA ava, boolean onlyValue, String separator) {
    	StringBuilder sb = new StringBuilder();
    	try {
    		if(ava.getType().equals(pl.pelritec.procertum.ObjectID.postalAddress)) {
    			sb.append(postalAddressToString(ava, onlyValue, separator));
    		} else {
    			// Despite its name, this variable holds the string value of every attribute type,
    			// not only the country.
    			String country = ava.getValue().toString();

    			if (ava.getType().equals(pl.pelritec.procertum.ObjectID.country)) {
    				if (!onlyValue) {
    					sb.append(pl.pelritec.procertum.ObjectID.getFriendlyName(ava.getType())).append("=");
    				}
    				if (country.equalsIgnoreCase("PL")) {
    					sb.append("Polska");
    				} else {
    					sb.append(quote(country, separator));
    				}
    			} else {
    				if (!onlyValue) {
    					sb.append(pl.pelritec.procertum.ObjectID.getFriendlyName(ava.getType())).append("=");
    				}

    				sb.append(quote(country, separator));
    			}
    		}
    	} catch(Exception e) {
    		sb.append(ava.toString());
    	}

    	return sb.toString();
    }


    /**
     * Jeżeli napis zawiera separator to obejmuje go cudzysłowiem
     */
    public static String quote(String str, String separator) {
    	// With an empty separator, contains is always true, so every value gets quoted. With ", ",
    	// the value "Warszawa, ul. X" becomes "\"Warszawa, ul. X\"".
    	if (str.contains(separator)) {
    		return "\"" + str + "\"";
    	} else {
    		return str;
    	}
    }


    /**
     * Treats the value as an ASN1Object array of address lines, skips null entries and appends ";
     * " after each line. The final trim leaves a trailing ";": lines "ul. A 1" and "00-001 X" give
     * "ul. A 1; 00-001 X;". Failures, such as a non-array value, return the AVA's toString.
     */
    private static String postalAddressToString(AVA ava, boolean onlyValue, String separator) {
    	try {
    		StringBuilder sb = new StringBuilder();
    		ASN1Object[] values = (ASN1Object[])ava.getValue();
    		StringBuilder pasb = new StringBuilder();
    		for (int i =0; i < values.length; i++) {
    			if (values[i] == null) { continue; }
    			pasb.append(values[i].getValue()).append("; ");
    		}
    		if (!onlyValue) { sb.append(pl.pelritec.procertum.ObjectID.getFriendlyName(pl.pelritec.procertum.ObjectID.postalAddress)).append("="); };
    		sb.append(quote(pasb.toString().trim(), separator));
    		return sb.toString();
    	} catch (Exception e) {
    		return ava.toString();
    	}
    }
}
