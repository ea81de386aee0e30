/*
 * Extends the X-L signature check to the ES-A form of a CMS signature. After the parent
 * verification, it validates any archive timestamps already present, rechecks the TSA certificates
 * of the signature, ESC and CertCRL timestamps, and then obtains and attaches a fresh archive
 * timestamp. verify drives the flow. verifyArchiveTimeStamps walks the existing archive tokens in
 * attribute order and hands each to verifyArchiveTimeStamp, which rebuilds the archive imprint
 * with getAMessageImprint and compares it with the token. addArchiveTimeStamp uses the same
 * imprint routine with no cut-off, gets a token for the hash through TimestampUtils and appends it
 * as a new unsigned attribute, so the signer object passed in is modified. Each step accepts
 * either a SignerInfo or a CounterSignature and branches on that type.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.TimestampUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Runs as the ES-A stage on top of ETSI_X_LVerifier. It relies on the inherited signaturePolicy,
 * verifyQualified and verifyProperties fields, and on the inherited verifyTimeStampCertificate and
 * getFirstArchiveTimeStampDate methods.
 */
class ETSI_AVerifier extends ETSI_X_LVerifier {

    private static final Logger log = LoggerFactory.getLogger(ETSI_AVerifier.class);

    /**
     * Fixes the validation data format to ES_A and always passes false as the last parent
     * argument; verifyQualified and verifyProperties are handed to the parent unchanged.
     */
    ETSI_AVerifier(boolean verifyQualified, VerifyProperties verifyProperties) throws NoSuchAlgorithmException {
        super(verifyQualified, verifyProperties, ValidationDataFormat.ES_A, false);
    }

    /**
     * Runs the parent X-L verification first, so a failure there stops before any ES-A work. Then
     * it checks existing archive timestamps, rechecks TSA certificates and finally appends a new
     * archive timestamp to the signer. Only InvalidKeyException, KeyStoreException,
     * NoSuchProviderException and NoSuchAlgorithmException are caught and rewrapped; every other
     * declared exception propagates unchanged.
     */
    @Override
    public void verify(SignedDataStream signedData, Object signer, Object parent, X509Certificate signerCert,
                       MessageDigest md) throws CodingException, IOException, CertificateException, PKIException, CMSException, SignatureException {
        super.verify(signedData, signer, parent, signerCert, md);
        try {
            //Ocena czy podpis bedzie dodatkowo oceniony jako ETSI -A
            Attribute[] archiveTimeStamps = null;
            // A SignerInfo is filtered by OID in the library call, while a CounterSignature is
            // filtered by hand below. A signer of any other type leaves the array null, which
            // skips archive verification.
            if (signer instanceof SignerInfo) {
                archiveTimeStamps = ((SignerInfo) signer)
                        .getUnsignedAttributes(ObjectID.id_aa_ets_archiveTimestamp);
            } else if (signer instanceof CounterSignature) {
                Attribute[] attrs = ((CounterSignature) signer)
                        .getUnsignedAttributes();
                if (attrs != null) {
                    List<Attribute> filteredAttrs = new ArrayList<Attribute>();

                    for (int i = 0; i < attrs.length; i++) {
                        if (attrs[i].getType().equals(
                                ObjectID.id_aa_ets_archiveTimestamp)) {
                            filteredAttrs.add(attrs[i]);

                        }
                    }
                    // When a counter-signature has unsigned attributes but none of them is an
                    // archive timestamp, the result is an empty array, which also skips the check
                    // below.
                    archiveTimeStamps = filteredAttrs.toArray(new Attribute[filteredAttrs.size()]);
                }
            }

            // Archive verification runs only when at least one archive timestamp exists. A
            // signature with none goes straight to the TSA checks and then receives its first
            // archive timestamp.
            if (archiveTimeStamps != null && archiveTimeStamps.length > 0) {
                //wymagana weryfikacja ArchiveTimeStamp
                verifyArchiveTimeStamps(signedData, signer, md);

            }
            // The date is read before addArchiveTimeStamp runs, so it comes only from the archive
            // tokens present on entry. Both following checks judge TSA certificates at this date.
            // addArchiveTimeStamp comes last so that the new token's imprint covers every archive
            // token already checked above.
            Date verifyTime = getFirstArchiveTimeStampDate(signer);
            // Weryfikacja certyfikatu podpisujacego SignatureTimeStampToken
            verifySignatureTimeStampCertificates(verifyTime, signer);
            // Weryfikacja ESCTimeStamp i CertCRLTimeStamp
            verifyRefsTimeStampCertificates(verifyTime, signer);
            // Dodawanie ArchiveTimeStamp
            addArchiveTimeStamp(signedData, signer, signaturePolicy, md);

        } catch (InvalidKeyException e) {
            // Each of the four catches logs the signer certificate's subject and serial number,
            // then rethrows as UniETSIException with EXTERNAL_EXCEPTION and the exception's simple
            // class name, passing the original exception along.
            log.error("B\u0142\u0105d podczas weryfikacji podpisu: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");

        } catch (KeyStoreException e) {
            log.error("B\u0142\u0105d podczas weryfikacji podpisu: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");

        } catch (NoSuchProviderException e) {
            log.error("B\u0142\u0105d podczas weryfikacji podpisu: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
        } catch (NoSuchAlgorithmException e) {
            log.error("B\u0142\u0105d podczas weryfikacji podpisu: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
        }

    }

    /**
     * Checks the TSA certificate of every ESC timestamp and then of every CertCRL timestamp, at
     * verifyTime. ESC tokens are always checked with the qualified flag false, while CertCRL
     * tokens use the verifyQualified field, so only the latter follow the caller's setting. Any
     * library, parsing or provider exception becomes UniETSIVerifyException with
     * EXTERNAL_EXCEPTION and the full exception class name.
     */
    private void verifyRefsTimeStampCertificates(Date verifyTime,
                                                 Object signer) throws UniETSIVerifyException,
            PKIException {
        log.debug("Weryfikacja elementu ESCTimeStamp i CertCRLTimeStamp");

        try {
            Attribute[] timeStamps = null;
            // The same collection as in verify, keyed on the ESC timestamp OID. A null result,
            // from an unknown signer type or a counter-signature without unsigned attributes,
            // skips the first loop.
            if (signer instanceof SignerInfo) {
                timeStamps = ((SignerInfo) signer)
                        .getUnsignedAttributes(ObjectID.id_aa_ets_escTimeStamp);
            } else if (signer instanceof CounterSignature) {
                Attribute[] attrs = ((CounterSignature) signer)
                        .getUnsignedAttributes();

                if (attrs != null) {
                    List<Attribute> filteredAttrs = new ArrayList<Attribute>();

                    for (int i = 0; i < attrs.length; i++) {
                        if (attrs[i].getType().equals(
                                ObjectID.id_aa_ets_escTimeStamp)) {
                            filteredAttrs.add(attrs[i]);

                        }
                    }

                    timeStamps = filteredAttrs.toArray(new Attribute[filteredAttrs
                            .size()]);
                }
            }

            if (timeStamps != null) {
                for (int i = 0; i < timeStamps.length; i++) {
                    // Each attribute value is parsed as a TimeStampToken, and the TSA certificate
                    // is taken from the token itself rather than from the signed data's
                    // certificate set.
                    AttributeValue value = timeStamps[i].getAttributeValue();
                    TimeStampToken tstToken = new TimeStampToken(value
                            .toASN1Object());
                    java.security.cert.X509Certificate tsaCertificate = UniTSTUtils
                            .getSigningCertificate(tstToken);

                    // The policy trust condition is evaluated before the certificate check for
                    // every token, with the qualified flag false for ESC tokens.
                    PolicyConditionsChecker.checkTimestampTrustCondition(
                            signaturePolicy, false, tstToken);

                    verifyTimeStampCertificate(tsaCertificate, signaturePolicy,
                            false, verifyTime);
                }
            }

            // The second pass repeats the collection for the CertCRL timestamp OID and reuses the
            // timeStamps variable.
            if (signer instanceof SignerInfo) {
                timeStamps = ((SignerInfo) signer)
                        .getUnsignedAttributes(ObjectID.id_aa_ets_certCRLTimestamp);
            } else if (signer instanceof CounterSignature) {
                Attribute[] attrs = ((CounterSignature) signer)
                        .getUnsignedAttributes();

                if (attrs != null) {
                    List<Attribute> filteredAttrs = new ArrayList<Attribute>();

                    for (int i = 0; i < attrs.length; i++) {
                        if (attrs[i].getType().equals(
                                ObjectID.id_aa_ets_certCRLTimestamp)) {
                            filteredAttrs.add(attrs[i]);

                        }
                    }
                    timeStamps = filteredAttrs.toArray(new Attribute[filteredAttrs
                            .size()]);
                }
            }

            if (timeStamps != null) {
                for (int i = 0; i < timeStamps.length; i++) {
                    AttributeValue value = timeStamps[i].getAttributeValue();
                    TimeStampToken tstToken = new TimeStampToken(value
                            .toASN1Object());
                    java.security.cert.X509Certificate tsaCertificate = UniTSTUtils
                            .getSigningCertificate(tstToken);

                    // Unlike the ESC pass, verifyQualified is passed through here, both to the
                    // policy check and to the certificate check.
                    PolicyConditionsChecker.checkTimestampTrustCondition(
                            signaturePolicy, verifyQualified, tstToken);

                    verifyTimeStampCertificate(tsaCertificate, signaturePolicy,
                            verifyQualified, verifyTime);
                }
            }

        } catch (CodingException e) {
            log.error("B\u0142\u0105d podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CMSParsingException e) {
            log.error("B\u0142\u0105d podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IOException e) {
            log.error("B\u0142\u0105d podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            log.error("B\u0142\u0105d podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            log.error("B\u0142\u0105d podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            log.error("B\u0142\u0105d podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            log.error("B\u0142\u0105d podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            log.error("B\u0142\u0105d podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        log.debug("Weryfikacja elementu ESCTimeStamp i CertCRLTimeStamp zako\u0144czona");

    }

    /**
     * Checks the TSA certificate of each signature timestamp token at verifyTime, always with the
     * qualified flag false, after the policy trust condition for that token. Exceptions are
     * wrapped into UniETSIVerifyException the same way as in the refs check.
     */
    private void verifySignatureTimeStampCertificates(Date verifyTime,
                                                      Object signer)
            throws UniETSIVerifyException, PKIException {
        log.debug("Weryfikacja certyfikatu podpisuj\u0105cego SignatureTimeStamp");

        try {
            // Starting from an empty array rather than null lets the loop below run zero times for
            // a signer of another type.
            Attribute[] timeStamps = new Attribute[0];
            if (signer instanceof SignerInfo) {
                timeStamps = ((SignerInfo) signer)
                        .getUnsignedAttributes(ObjectID.timeStampToken);
            } else if (signer instanceof CounterSignature) {
                Attribute[] attrs = ((CounterSignature) signer)
                        .getUnsignedAttributes();

                if (attrs != null) {
                    List<Attribute> filteredAttrs = new ArrayList<Attribute>();

                    for (int i = 0; i < attrs.length; i++) {
                        if (attrs[i].getType().equals(
                                ObjectID.timeStampToken)) {
                            filteredAttrs.add(attrs[i]);

                        }
                    }
                    timeStamps = filteredAttrs.toArray(new Attribute[filteredAttrs
                            .size()]);
                }
            }

            for (int i = 0; i < timeStamps.length; i++) {
                AttributeValue value = timeStamps[i].getAttributeValue();
                TimeStampToken tstToken = new TimeStampToken(value
                        .toASN1Object());
                java.security.cert.X509Certificate tsaCertificate = UniTSTUtils
                        .getSigningCertificate(tstToken);

                PolicyConditionsChecker.checkTimestampTrustCondition(
                        signaturePolicy, false, tstToken);

                verifyTimeStampCertificate(tsaCertificate, signaturePolicy, false, verifyTime);
            }

        } catch (CodingException e) {
            log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu podpisu", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IOException e) {
            log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu podpisu", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CMSParsingException e) {
            log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu podpisu", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu podpisu", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu podpisu", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu podpisu", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu podpisu", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu podpisu", e);
            throw new UniETSIVerifyException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        log.debug("Weryfikacja certyfikatu podpisuj\u0105cego SignatureTimeStamp zako\u0144czona");
    }

    /**
     * Checks every existing archive timestamp. Attribute order is taken as issue order: token i
     * has its TSA certificate checked at the genTime of token i+1. Both SignerInfo and
     * CounterSignature are covered.
     */
    private void verifyArchiveTimeStamps(SignedDataStream signedData,
                                         Object signer, MessageDigest md) throws InvalidKeyException, CMSParsingException, KeyStoreException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, UniCRLException, UniOCSPException, UniX509StatusException, CodingException, IOException, PKIException {
        // The javadoc above covers the order rule; for example, with tokens A0, A1, A2 in
        // attribute order, A0 is checked at A1's genTime, A1 at A2's genTime, and A2 with null.
        log.debug("Weryfikacja elementu ArchiveTimeStamp");

        Attribute[] existingArchiveTimeStampAttrs = null;

        if (signer instanceof SignerInfo) {
            existingArchiveTimeStampAttrs = ((SignerInfo) signer)
                    .getUnsignedAttributes(ObjectID.id_aa_ets_archiveTimestamp);
        } else if (signer instanceof CounterSignature) {
            // A counter-signature is read here through SignerInfoBuilder.getUnsignedAttributes,
            // not by the manual filter used in the other methods.
            existingArchiveTimeStampAttrs = SignerInfoBuilder.getUnsignedAttributes(
                    signer, ObjectID.id_aa_ets_archiveTimestamp);
        }
        if (existingArchiveTimeStampAttrs != null) {
            for (int i = 0; i < existingArchiveTimeStampAttrs.length; i++) {
                // The last token has no successor, so null is passed as its check date; how null
                // is handled is decided inside verifyTimeStampCertificate.
                if (existingArchiveTimeStampAttrs.length == (i + 1)) {
                    // ostatni ArchiveTimeStamp weryfikowany bez daty kolejnego znacznika
                    verifyArchiveTimeStamp(
                            existingArchiveTimeStampAttrs[i],
                            signedData,
                            signer,
                            signaturePolicy,
                            null,
                            md);
                } else {

                    // The successor is parsed only to read its genTime here; its own imprint and
                    // signature are verified on the next iteration.
                    TimeStampToken nextTst = new TimeStampToken(
                            existingArchiveTimeStampAttrs[i + 1].getAttributeValue()
                                    .toASN1Object());

                    verifyArchiveTimeStamp(
                            existingArchiveTimeStampAttrs[i],
                            signedData,
                            signer,
                            signaturePolicy,
                            nextTst.getTSTInfo().getGenTime(),
                            md);
                }
            }
        }
        log.debug("Weryfikacja elementu ArchiveTimeStamp zako\u0144czona");
    }

    /**
     * For each signature timestamp attribute, hashes the archive data with no cut-off, gets a new
     * token for that hash through TimestampUtils using verifyProperties, checks it against the
     * policy and appends it as an archive timestamp attribute. The signaturePolicy parameter
     * shadows the inherited field; verify passes that field in.
     */
    private void addArchiveTimeStamp(SignedDataStream signedData,
                                     Object signer, SignaturePolicy signaturePolicy, MessageDigest md) throws CodingException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, UniCRLException, UniOCSPException, UniX509StatusException, IOException, PKIException, CMSException {
        log.info("Dodawanie atrybutu ArchiveTimeStampToken");

        // An empty start value means a signer of another type runs the loop zero times and gets
        // nothing added.
        Attribute[] signatureTimeStampTokensAttrs = new Attribute[0];

        if (signer instanceof SignerInfo) {
            signatureTimeStampTokensAttrs = ((SignerInfo) signer)
                    .getUnsignedAttributes(iaik.asn1.ObjectID.timeStampToken);
        } else if (signer instanceof CounterSignature) {
            Attribute[] attrs = ((CounterSignature) signer)
                    .getUnsignedAttributes();

            if (attrs != null) {
                List<Attribute> filteredAttrs = new ArrayList<Attribute>();

                for (int i = 0; i < attrs.length; i++) {
                    if (attrs[i].getType().equals(
                            ObjectID.timeStampToken)) {
                        filteredAttrs.add(attrs[i]);

                    }
                }

                signatureTimeStampTokensAttrs = filteredAttrs
                        .toArray(new Attribute[filteredAttrs.size()]);
            }
        }

        for (int i = 0; i < signatureTimeStampTokensAttrs.length; i++) {

            // The attribute value is cast directly, so it must already be a
            // SignatureTimeStampToken instance, or a ClassCastException results. A null value is
            // reported as a missing SignatureTimeStampToken property.
            SignatureTimeStampToken signatureTimeStampToken = (SignatureTimeStampToken) signatureTimeStampTokensAttrs[i]
                    .getAttributeValue();
            if (null == signatureTimeStampToken) {
                throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                        "SignatureTimeStampToken");

            }

            // Passing null as the archive token means no cut-off, so every archive timestamp
            // already on the signer feeds the hash. Because the new token is appended after them,
            // verifyArchiveTimeStamp later rebuilds this same set for it.
            byte[] hash = getAMessageImprint(signedData, signer, signatureTimeStampToken, null, md);

            // The returned bytes are a complete encoded timestamp token, parsed on the next line.
            byte[] timeStampTokenBytes = TimestampUtils.getTimestampTokenFromHash(hash, verifyProperties);

            TimeStampToken timeStampToken = new TimeStampToken(
                    timeStampTokenBytes);

            // The new token passes the same policy trust check as existing ones, with the
            // qualified flag false, before it is attached.
            PolicyConditionsChecker.checkTimestampTrustCondition(
                    signaturePolicy, false, timeStampToken);

            // The token's ASN.1 form is stored under the archive timestamp OID, which is the OID
            // that verify and verifyArchiveTimeStamps look up on later runs.
            Attribute archiveTimeStampAttr = new Attribute(
                    ObjectID.id_aa_ets_archiveTimestamp,
                    new ASN1Object[]{timeStampToken
                            .toASN1Object()
                    });

            // The signer is changed in place, so the caller's SignedDataStream carries the new
            // attribute once it is encoded again.
            if (signer instanceof SignerInfo) {
                ((SignerInfo) signer).addUnSignedAttribute(archiveTimeStampAttr);
            } else if (signer instanceof CounterSignature) {
                ((CounterSignature) signer)
                        .addUnsignedAttributes(new Attribute[]{archiveTimeStampAttr});
            }
        }
        log.info("Dodawanie atrybutu ArchiveTimeStampToken zako\u0144czone");

    }

    /**
     * Builds the archive imprint by streaming data into one digest in a fixed order. The order is:
     * the DER of every signed attribute, the signature value, the signature timestamp, certificate
     * refs, revocation refs, certificate values, revocation values, the optional ESC and CertCRL
     * timestamps, and the selected archive timestamps. Changing this order or this set changes
     * every hash, and existing archive tokens then fail the comparison in verifyArchiveTimeStamp.
     */
    private byte[] getAMessageImprint(SignedDataStream signedData, Object signer,
                                      SignatureTimeStampToken signatureTimeStampToken,
                                      TimeStampToken archiveTimeStampToken, MessageDigest md)
            throws IOException, CodingException, UniETSIException, CMSParsingException {

        ByteArrayOutputStream baos = null;
        byte[] value = null;
        DigestOutputStream digestOS = null;
        try {
            // Works on a clone of md so the caller's digest keeps its state; the bytes go to a
            // NullOutputStream because only the running digest is needed.
            digestOS = new DigestOutputStream(new NullOutputStream(), (MessageDigest) md
                    .clone());
        } catch (CloneNotSupportedException e) {
            log.error("", e);
            throw new ProviderException(e.getMessage());
        }

        baos = new ByteArrayOutputStream();
        Attribute[] attrs = null;
        // The signer type is checked here, before the signature timestamp or any unsigned
        // attribute is used, so an unknown type fails with IllegalArgumentException.
        if (signer instanceof SignerInfo) {
            attrs = ((SignerInfo) signer).getSignedAttributes();
        } else if (signer instanceof CounterSignature) {
            attrs = ((CounterSignature) signer).getSignedAttributes();
        } else {
            throw new IllegalArgumentException(
                    "Signer must be SignerInfo or CounterSignature");
        }

        // Each signed attribute is DER-encoded whole, and the encodings are concatenated in array
        // order into one buffer that is hashed in a single write.
        for (Attribute attribute : attrs) {
            ASN1Object asn1Object = attribute.toASN1Object();
            DerCoder.encodeTo(asn1Object, baos);
        }
        IOUtils.write(baos.toByteArray(), digestOS);
        byte[] signatureValue = null;
        if (signer instanceof SignerInfo) {
            signatureValue = ((SignerInfo) signer).getSignatureValue();
        } else if (signer instanceof CounterSignature) {
            signatureValue = ((CounterSignature) signer).getSignatureValue();
        } else {
            throw new IllegalArgumentException(
                    "Signer must be SignerInfo or CounterSignature");
        }
        // The raw signature value bytes follow the signed attributes directly, with no encoding
        // around them.
        IOUtils.write(signatureValue, digestOS);

        baos = new ByteArrayOutputStream();
        ASN1Object asn1Object = signatureTimeStampToken.toASN1Object();
        DerCoder.encodeTo(asn1Object, baos);
        // Unlike the signed attributes, the timestamp's DER encoding is passed through
        // ASN1Utils.getValueFromTLV, and only the bytes that helper returns are hashed; the refs,
        // values and archive items below are treated the same way.
        value = ASN1Utils.getValueFromTLV(baos.toByteArray());
        IOUtils.write(value, digestOS);

        // The four refs and values attributes are mandatory. A missing one throws UniETSIException
        // naming that property, so an imprint can only be built for a signer that carries all
        // four.
        Attribute completeCertificateRefsAttr = SignerInfoBuilder.getUnsignedAttribute(
                signer, ObjectID.id_aa_ets_certificaterefs);
        if (null == completeCertificateRefsAttr) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                    "CompleteCertificateRefs");
        }
        baos = new ByteArrayOutputStream();
        DerCoder.encodeTo(completeCertificateRefsAttr.getAttributeValue()
                .toASN1Object(), baos);
        value = ASN1Utils.getValueFromTLV(baos.toByteArray());
        IOUtils.write(value, digestOS);

        Attribute completeRevocationRefsAttr = SignerInfoBuilder.getUnsignedAttribute(
                signer, ObjectID.id_aa_ets_revocationRefs);
        if (null == completeRevocationRefsAttr) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                    "CompleteRevocationRefs");
        }
        baos = new ByteArrayOutputStream();
        DerCoder.encodeTo(completeRevocationRefsAttr.getAttributeValue()
                .toASN1Object(), baos);
        value = ASN1Utils.getValueFromTLV(baos.toByteArray());
        IOUtils.write(value, digestOS);

        Attribute completeCertificateValuesAttr = SignerInfoBuilder
                .getUnsignedAttribute(signer, ObjectID.id_aa_ets_certValues);
        if (null == completeCertificateValuesAttr) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                    "CertificateValues");
        }
        baos = new ByteArrayOutputStream();
        DerCoder.encodeTo(completeCertificateValuesAttr.getAttributeValue()
                .toASN1Object(), baos);
        value = ASN1Utils.getValueFromTLV(baos.toByteArray());
        IOUtils.write(value, digestOS);

        Attribute completeRevocationValuesAttr = SignerInfoBuilder
                .getUnsignedAttribute(signer, ObjectID.id_aa_ets_revocationValues);
        if (null == completeRevocationValuesAttr) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                    "RevoctionValues");
        }

        baos = new ByteArrayOutputStream();
        DerCoder.encodeTo(completeRevocationValuesAttr.getAttributeValue()
                .toASN1Object(), baos);
        value = ASN1Utils.getValueFromTLV(baos.toByteArray());
        IOUtils.write(value, digestOS);

        // ESC and CertCRL timestamps are optional: when absent they add nothing to the hash. For
        // each, only the single attribute returned by getUnsignedAttribute is hashed.
        Attribute escTimeStampTokenAttr = SignerInfoBuilder.getUnsignedAttribute(signer,
                ObjectID.id_aa_ets_escTimeStamp);
        baos = new ByteArrayOutputStream();
        if (escTimeStampTokenAttr != null) {
            DerCoder.encodeTo(escTimeStampTokenAttr.getAttributeValue()
                    .toASN1Object(), baos);
            value = ASN1Utils.getValueFromTLV(baos.toByteArray());
            IOUtils.write(value, digestOS);
        }

        Attribute timeStampedCertsCRLsAttr = SignerInfoBuilder.getUnsignedAttribute(
                signer, ObjectID.id_aa_ets_certCRLTimestamp);
        baos = new ByteArrayOutputStream();
        if (timeStampedCertsCRLsAttr != null) {
            DerCoder.encodeTo(timeStampedCertsCRLsAttr.getAttributeValue()
                    .toASN1Object(), baos);
            value = ASN1Utils.getValueFromTLV(baos.toByteArray());
            IOUtils.write(value, digestOS);
        }

        // Archive attributes are visited in attribute order, the same order
        // verifyArchiveTimeStamps uses to pair tokens with their successors.
        Attribute[] archiveTimeStampAttrs = SignerInfoBuilder.getUnsignedAttributes(
                signer, ObjectID.id_aa_ets_archiveTimestamp);
        if (archiveTimeStampAttrs != null) {
            // uwzgledniane sa tylko znaczniki starsze od weryfikowanego
            for (Attribute archiveTimeStampAttr : archiveTimeStampAttrs) {
                TimeStampToken thisArchiveTimestamp = new TimeStampToken(archiveTimeStampAttr
                        .getAttributeValue().toASN1Object());
                Date thisDate = thisArchiveTimestamp.getTSTInfo().getGenTime();
                // With no verified token, as when a new one is being added, neither test below
                // applies and every archive attribute is hashed.
                if ((archiveTimeStampToken != null)) {
                    Date verifiedDate = archiveTimeStampToken.getTSTInfo()
                            .getGenTime();
                    // Later tokens are skipped, and the loop ends at the verified token itself, so
                    // it never hashes itself. Attribute order is taken as issue order, so an
                    // earlier token issued at the very same instant is still hashed.
                    if (Arrays.equals(thisArchiveTimestamp.toByteArray(),
                            archiveTimeStampToken.toByteArray())) {
                        break;
                    }
                    // This skip only matters for tokens listed before the verified one, since the
                    // loop stops at the verified one itself. For example, in the list [A at 30, B
                    // at 20], verifying B skips A because 30 is after 20, then stops at B, so
                    // nothing from the archive list is hashed.
                    if (thisDate.after(verifiedDate)) {
                        continue;
                    }
                }

                // A fresh buffer per token keeps each token's bytes separate before they reach
                // getValueFromTLV.
                baos = new ByteArrayOutputStream();
                DerCoder.encodeTo(archiveTimeStampAttr.getAttributeValue()
                        .toASN1Object(), baos);
                value = ASN1Utils.getValueFromTLV(baos.toByteArray());
                IOUtils.write(value, digestOS);
            }
        }

        // digest() completes and resets only the cloned digest; the md passed in is left
        // untouched.
        byte[] hash = digestOS.getMessageDigest().digest();
        if (log.isDebugEnabled()) {
            log.debug("Skr\u00f3t wyliczony dla ArchiveTimeStamp: "
                    + HexUtil.bytesToHex(hash));
        }

        return hash;
    }

    /**
     * Validates one archive timestamp. It rebuilds the imprint with the token itself as cut-off,
     * compares it with the hashed message in the token, and verifies the token signature with the
     * certificate taken from the token. It then checks policy trust and the TSA certificate at
     * date, which is the next archive token's genTime, or null for the last token.
     */
    private void verifyArchiveTimeStamp(Attribute attribute,
                                        SignedDataStream signedData, Object signer,
                                        SignaturePolicy signaturePolicy, Date date, MessageDigest md)
            throws CMSParsingException,
            CodingException,
            InvalidKeyException, KeyStoreException, CertificateException,
            SignatureException, UniX509Exception, NoSuchProviderException,
            NoSuchAlgorithmException,
            UniCertificateStoreManagerException, UniCRLException,
            UniOCSPException, UniX509StatusException, IOException,
            PKIException {
        // szukanie atrybutu time stamp token
        if (signer instanceof SignerInfo) {
            // More than one signature timestamp fails as UNIMPLEMENTED_FEATURE before any hashing,
            // because the imprint routine takes exactly one SignatureTimeStampToken.
            if (((SignerInfo) signer)
                    .getUnsignedAttributes(iaik.asn1.ObjectID.timeStampToken).length > 1) {
                throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE,
                        "Podpisy z wi\u0119cej ni\u017c jednym znacznikiem czasu podpisu nie s\u0105 obs\u0142ugiwane");
            }
        } else if (signer instanceof CounterSignature) {
            if (((CounterSignature) signer)
                    .getUnsignedAttributes(iaik.asn1.ObjectID.timeStampToken).length > 1) {
                throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE,
                        "Podpisy z wi\u0119cej ni\u017c jednym znacznikiem czasu podpisu nie s\u0105 obs\u0142ugiwane");
            }
        }

        // sTst comes from the first and only signature timestamp. For an unknown signer type it
        // stays null, but getAMessageImprint then rejects the signer before sTst is used.
        SignatureTimeStampToken sTst = null;
        if (signer instanceof SignerInfo) {
            sTst = new SignatureTimeStampToken(((SignerInfo) signer)
                    .getUnsignedAttributes(iaik.asn1.ObjectID.timeStampToken)[0]
                    .getAttributeValue().toASN1Object());
        } else if (signer instanceof CounterSignature) {
            sTst = new SignatureTimeStampToken(((CounterSignature) signer)
                    .getUnsignedAttributes(iaik.asn1.ObjectID.timeStampToken)[0]
                    .getAttributeValue().toASN1Object());
        }
        // The attribute's value is parsed as a TimeStampToken; the same object also serves as the
        // cut-off inside getAMessageImprint, matched there by its encoded bytes.
        TimeStampToken aTst = new TimeStampToken(attribute.getAttributeValue()
                .toASN1Object());
        // The imprint is recomputed with aTst as the cut-off, so only archive tokens placed before
        // aTst feed the hash.
        byte[] hash = getAMessageImprint(signedData, signer, sTst, aTst, md);

        // Only the hashed bytes are compared, and the local hash is made with md, so md must use
        // the same algorithm as the token's imprint for the two to match.
        if (false == Arrays.equals(aTst.getTSTInfo().getMessageImprint()
                .getHashedMessage(), hash)) {
            log.error("B\u0142\u0105d weryfikacji znacznika czasu ArchiveTimeStamp. Skr\u00f3t w" +
                    " znaczniku r\u00f3\u017cni si\u0119 od skr\u00f3tu z danych");
            if (log.isDebugEnabled()) {
                log.debug("Skr\u00f3t w znaczniku: "
                        + HexUtil.bytesToHex(aTst.getTSTInfo()
                        .getMessageImprint().getHashedMessage())
                        + ", skr\u00f3t obliczony z danych: "
                        + HexUtil.bytesToHex(hash));
            }

            throw new UniETSIVerifyException(
                    PKIErrorCode.UNI_ETSI_VERIFY_ESA_TIME_STAMP_VALIDATION_FAILED);
        }

        // The certificate used to verify the token's signature is the one UniTSTUtils takes from
        // the token; the policy and certificate checks below judge it afterwards.
        java.security.cert.X509Certificate tsaCertificate = UniTSTUtils
                .getSigningCertificate(aTst);
        // A bad token signature is mapped to the same error code as an imprint mismatch, so
        // callers cannot tell the two apart by code alone.
        try {
            aTst.verifyTimeStampToken(tsaCertificate);
        } catch (TspVerificationException e) {
            log.error("", e);
            throw new UniETSIVerifyException(
                    PKIErrorCode.UNI_ETSI_VERIFY_ESA_TIME_STAMP_VALIDATION_FAILED);
        }

        log.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
        // The qualified flag is false here regardless of verifyQualified, and the certificate is
        // judged at the successor's genTime passed in as date.
        PolicyConditionsChecker
                .checkTimestampTrustCondition(signaturePolicy, false, aTst);
        verifyTimeStampCertificate(tsaCertificate, signaturePolicy, false, date);

    }


}
