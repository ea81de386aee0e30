/*
 * Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl (not served by any registry):
 * an RFC 3161 TimeStampToken (DER ContentInfo) read, checked and verified by handing on to BouncyCastle 1.46 bctsp.
 */
package iaik.xml.crypto.xades.timestamp.impl;

import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;

public class TSPTimeStampTokenImpl implements TSPTimeStampToken {

    private final byte[] encoded;
    private final TimeStampToken token;

    public TSPTimeStampTokenImpl(byte[] encoded) throws TimeStampTokenException {
        try {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            this.token = new TimeStampToken(new CMSSignedData(encoded));
            this.encoded = encoded.clone();
        } catch (Exception e) {
            throw new TimeStampTokenException("Invalid time-stamp token: " + e.getMessage(), e);
        }
    }

    public byte[] getDEREncoded() throws TimeStampTokenException {
        return encoded.clone();
    }

    public Date getTime() {
        return token.getTimeStampInfo().getGenTime();
    }

    public X509Certificate getTSACertificate() {
        try {
            Collection<?> certs = token.getCertificates().getMatches(token.getSID());
            if (certs.isEmpty()) {
                return null;
            }
            byte[] der = ((X509CertificateHolder) certs.iterator().next()).getEncoded();
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the token's message imprint is the hash of data and the TSA signature verifies. */
    public boolean verify(byte[] data) throws TimeStampTokenException {
        try {
            MessageDigest md = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID(), "BC");
            if (!Arrays.equals(md.digest(data), token.getTimeStampInfo().getMessageImprintDigest())) {
                return false;
            }
            X509Certificate tsa = getTSACertificate();
            if (tsa == null) {
                throw new TimeStampTokenException("No TSA certificate in the time-stamp token");
            }
            token.validate(tsa, "BC");
            return true;
        } catch (TimeStampTokenException e) {
            throw e;
        } catch (org.bouncycastle.tsp.TSPValidationException e) {
            return false;
        } catch (Exception e) {
            throw new TimeStampTokenException("Time-stamp verification error: " + e.getMessage(), e);
        }
    }
}
