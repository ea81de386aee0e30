/* Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TimeStampToken (not served by any registry): a time-stamp held in a XAdES property. */
package iaik.xml.crypto.xades.timestamp;

import java.security.cert.X509Certificate;
import java.util.Date;

public interface TimeStampToken {

    Date getTime();

    X509Certificate getTSACertificate();
}
