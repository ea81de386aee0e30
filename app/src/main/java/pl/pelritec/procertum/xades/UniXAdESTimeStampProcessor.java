/*
 * Supplies time stamp tokens to the IAIK XAdES library. timeStamp asks a TSA for a token over the
 * given bytes through UniTST and wraps the returned bytes as a TSP token. When a signature policy
 * was given, it then checks the TSA certificate against the policy's trust conditions. Any failure
 * is logged, stored as a TimeStampTokenException and rethrown, so it can be read afterwards
 * through getTSTFailure. The TSA address and the optional client certificate and key are read from
 * the properties on every call.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;

/**
 * Źródło znaczników czasu dla podpisu XAdES: pobiera znacznik czasu z serwera TSA (UniTST) dla danych
 * wskazanych przez bibliotekę XAdES i sprawdza warunki zaufania do znacznika wg polityki podpisu.
 * Błąd pobrania lub weryfikacji jest zapamiętywany (getTSTFailure) - jego przyczyną jest wyjątek UniTST / PKI.
 */
class UniXAdESTimeStampProcessor implements TimeStampProcessor {

    private static final Logger log = LoggerFactory.getLogger(UniXAdESTimeStampProcessor.class);

    private final UniTST uniTST;
    private final XMLSignaturePolicy signaturePolicy;
    private final boolean qualified;
    private final BaseProperties properties;
    /**
     * Holds the most recent failure. A later successful call does not clear it, so it stays set
     * once any call on this instance has failed.
     */
    private TimeStampTokenException tstFailure = null;

    UniXAdESTimeStampProcessor(UniTST uniTST, XMLSignaturePolicy signaturePolicy, boolean qualified,
            BaseProperties properties) {
        this.uniTST = uniTST;
        this.signaturePolicy = signaturePolicy;
        this.qualified = qualified;
        this.properties = properties;
    }

    public TimeStampToken timeStamp(byte[] data) throws TimeStampTokenException {
        try {
            log.debug("Pobieranie znacznika czasu dla podpisu XAdES");
            //adres serwera TSA
            uniTST.setTSAURL(properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress", "http://time.certum.pl"));

            //ustawienia związane z certyfikatem dla auth
            Object certObj = properties.get("pl.pelritec.procertum.tst.clide.certificate");
            Object keyObj = properties.get("pl.pelritec.procertum.tst.clide.privateKey");
            X509Certificate cert = certObj instanceof X509Certificate ? (X509Certificate) certObj : null;
            PrivateKey privateKey = keyObj instanceof PrivateKey ? (PrivateKey) keyObj : null;
            byte[] tstBytes;
            // Client authentication needs both a certificate and a key. With neither set, a plain
            // request is sent; with exactly one set, the call is rejected; with both set, an
            // authenticated request is sent. A property holding an object of the wrong type counts
            // as not set.
            if (cert == null && privateKey == null) {
                tstBytes = uniTST.getTimeStamp(data);
            } else if (cert == null || privateKey == null) {
                throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
            } else {
                tstBytes = uniTST.getTimeStampTokenAuth(new ByteArrayInputStream(data), cert, privateKey);
            }
            TSPTimeStampTokenImpl tst = new TSPTimeStampTokenImpl(tstBytes);

            //---- sprawdź warunki zaufania do znacznika czasu wg polityki
            if (signaturePolicy != null) {
                PolicyConditionsChecker.checkTimeStampTrustCondition(signaturePolicy, tst.getTSACertificate(), qualified);
            }
            return tst;
        } catch (TimeStampTokenException e) {
            log.error("Błąd podczas pobierania znacznika czasu", e);
            tstFailure = e;
            throw e;
        } catch (Exception e) {
            // Any other exception, including the IllegalArgumentException for a half-set client
            // credential, is wrapped here, so the method only throws TimeStampTokenException and
            // the failure is still recorded.
            log.error("Błąd podczas pobierania znacznika czasu", e);
            tstFailure = new TimeStampTokenException("Błąd podczas pobierania znacznika czasu", e);
            throw tstFailure;
        }
    }

    /** Błąd ostatniego pobrania znacznika czasu (null, gdy go nie było). */
    TimeStampTokenException getTSTFailure() {
        return tstFailure;
    }
}
