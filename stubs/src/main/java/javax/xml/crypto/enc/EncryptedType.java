/* Stand-in for javax.xml.crypto.enc.EncryptedType of the XML Encryption API (JSR 106, shipped by no
 * JDK): what xenc:EncryptedData and xenc:EncryptedKey share. */
package javax.xml.crypto.enc;

import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;

public interface EncryptedType extends XMLStructure {

    String getId();

    EncryptionMethod getEncryptionMethod();

    KeyInfo getKeyInfo();

    CipherData getCipherData();

    /** Encrypts and marshals the structure (in place of the data it encrypts, if that is XML). */
    void encrypt(DOMEncryptContext context) throws MarshalException, XMLEncryptionException;

    /** @return the decrypted octets */
    InputStream decrypt(DOMDecryptContext context) throws XMLEncryptionException;
}
