/* Stand-in for IAIK's iaik.xml.crypto.utils.KeySelectorImpl (not served by any registry): selects the
 * public key given in a KeyInfo, from a KeyValue or from the first certificate of an X509Data. */
package iaik.xml.crypto.utils;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

public class KeySelectorImpl extends KeySelector {

    /**
     * Purpose, method and context are not used: the key from the first KeyValue, or from the first
     * certificate of an X509Data, found in KeyInfo order is returned, whatever the signature
     * algorithm.
     */
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
            XMLCryptoContext context) throws KeySelectorException {
        if (keyInfo != null) {
            for (Object structure : keyInfo.getContent()) {
                PublicKey key = null;
                if (structure instanceof KeyValue) {
                    try {
                        key = ((KeyValue) structure).getPublicKey();
                    } catch (KeyException e) {
                        throw new KeySelectorException(e);
                    }
                } else if (structure instanceof X509Data) {
                    for (Object o : ((X509Data) structure).getContent()) {
                        if (o instanceof X509Certificate) {
                            key = ((X509Certificate) o).getPublicKey();
                            break;
                        }
                    }
                }
                if (key != null) {
                    final PublicKey selected = key;
                    return new KeySelectorResult() {
                        public java.security.Key getKey() {
                            return selected;
                        }
                    };
                }
            }
        }
        throw new KeySelectorException("No KeyValue or X509 certificate in KeyInfo");
    }
}
