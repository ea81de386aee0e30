/* Stand-in for IAIK's iaik.cms.SDSEncodeListener (not served by any registry): hooks that SignedDataStream encoding calls
   after the content is digested: beforeComputeSignature, then the new signer infos are signed, then afterComputeSignature.
   Content read through the SignedDataStream is also copied to the listener's output stream. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;

public abstract class SDSEncodeListener {
    private AlgorithmID[] digestAlgorithms;
    private OutputStream outputStream;
    private SignedDataStream signedData;

    protected abstract void beforeComputeSignature(SignedDataStream signedData) throws CMSException;

    protected abstract void afterComputeSignature(SignedDataStream signedData) throws CMSException;

    public void setDigestAlgorithms(AlgorithmID[] digestAlgorithms) {
        this.digestAlgorithms = digestAlgorithms;
        if (signedData != null) signedData.addDigestAlgorithms(digestAlgorithms);
    }

    public void setOutputStream(OutputStream os) {
        this.outputStream = os;
    }

    OutputStream getOutputStream() {
        return outputStream;
    }

    void attach(SignedDataStream sds) {
        this.signedData = sds;
        sds.addDigestAlgorithms(digestAlgorithms);
    }
}
