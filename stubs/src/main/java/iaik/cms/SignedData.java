/* Stand-in for IAIK's iaik.cms.SignedData (not served by any registry): the non-streaming SignedData, built on the
   SignedDataStream stand-in (BouncyCastle 1.46 ASN.1). */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;

public class SignedData extends SignedDataStream {
    public SignedData(byte[] content, int mode) {
        super(new ByteArrayInputStream(content), mode);
    }

    public SignedData(InputStream is) throws CMSParsingException, IOException {
        super(is);
    }

    public SignedData(ASN1Object obj) throws CMSParsingException {
        try {
            parse(new ByteArrayInputStream(BCUtil.der(BCUtil.toBC(obj))));
        } catch (IOException e) {
            throw new CMSParsingException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new CMSParsingException(e.getMessage());
        }
    }

    public void setCertificates(X509Certificate[] certs) {
        clearCertificates();
        addCertificates(certs);
    }

    /** Verifies the signer identified by the certificate with its public key; returns that signer. */
    public SignerInfo verify(X509Certificate signerCertificate) throws CMSException, SignatureException {
        SignerInfo[] sis = getSignerInfos();
        for (int i = 0; i < sis.length; i++) {
            if (sis[i].getSignerIdentifier().identifiesCert(signerCertificate)) {
                verify(signerCertificate.getPublicKey(), i);
                return sis[i];
            }
        }
        throw new CMSException("No signer for certificate " + signerCertificate.getSubjectX500Principal());
    }
}
