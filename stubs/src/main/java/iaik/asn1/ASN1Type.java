/* Stand-in for IAIK's iaik.asn1.ASN1Type (not served by any registry): a structure that converts to and from an ASN1Object. */
package iaik.asn1;

public interface ASN1Type {
    void decode(ASN1Object obj) throws CodingException;

    ASN1Object toASN1Object() throws CodingException;
}
