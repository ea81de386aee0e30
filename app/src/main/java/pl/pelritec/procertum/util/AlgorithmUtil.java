/*
 * Maps XML Encryption and XML Signature algorithm URIs to short algorithm names by exact,
 * case-sensitive string comparison against a fixed list.
 */
package pl.pelritec.procertum.util;

public class AlgorithmUtil {

    /**
     * Calls uri.equals first, so a null uri throws NullPointerException. Several URIs share a
     * name: kw-aes128 and aes128-cbc both give "AES128", and both RSA URIs give "RSA". The HMAC
     * names differ in style: hmac-sha1 gives "HMAC/SHA1", while the sha256 and sha512 variants
     * give "HmacSHA256" and "HmacSHA512".
     */
    public static String getAlgorithmName(String uri) {

        if (uri.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"))
            return "TripleDES";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5"))
            return "RSA";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"))
            return "RSA";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes"))
            return "TripleDES";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128"))
            return "AES128";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256"))
            return "AES256";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192"))
            return "AES192";
        else
        if (uri.equals("http://www.w3.org/2000/09/xmldsig#sha1"))
            return "SHA1";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#sha256"))
            return "SHA256";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#sha512"))
            return "SHA512";
        else
        if (uri.equals("http://www.w3.org/2000/09/xmldsig#hmac-sha1"))
            return "HMAC/SHA1";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256"))
            return "HmacSHA256";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512"))
            return "HmacSHA512";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc"))
            return "AES128";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc"))
            return "AES192";
        else
        if (uri.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc"))
            return "AES256";

        // Any URI not matched above is returned as given, so the result is either a short name or
        // the input URI itself.
        return uri;
    }
}
