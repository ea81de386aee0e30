/* Stand-in for IAIK's iaik.cms.ContentInfoStream (not served by any registry): writes a SignedData or EnvelopedData as a
   CMS ContentInfo (BER, streamed with BouncyCastle 1.46's generators). */
package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

public class ContentInfoStream {
    private SignedDataStream signedData;
    private EnvelopedDataStream envelopedData;

    public ContentInfoStream(SignedDataStream signedData) {
        this.signedData = signedData;
    }

    public ContentInfoStream(EnvelopedDataStream envelopedData) {
        this.envelopedData = envelopedData;
    }

    public void writeTo(OutputStream os) throws CMSException, IOException {
        if (signedData != null) signedData.writeTo(os);
        else envelopedData.writeTo(os);
        os.flush();
    }
}
