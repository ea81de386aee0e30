/* Stand-in for IAIK's iaik.asn1.DerInputStream (not served by any registry): a stream of DER encoded data;
   DerCoder.decode(InputStream) reads one object from it. */
package iaik.asn1;

import java.io.FilterInputStream;
import java.io.InputStream;

public class DerInputStream extends FilterInputStream {
    public DerInputStream(InputStream in) {
        super(in);
    }
}
