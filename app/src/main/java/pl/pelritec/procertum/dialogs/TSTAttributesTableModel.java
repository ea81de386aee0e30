/*
 * Turns the TSTInfo of a time-stamp token into rows of a property table: version, serial number,
 * generation time, nonce, TSA name, message imprint, policy, accuracy and ordering, in that order.
 * Each row comes from its own getter, which returns null when the value cannot be shown. The
 * constructor adds only non-null rows to the inherited properties list. Labels are looked up in
 * the dialogs message bundle, keyed by their Polish text.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.structures.GeneralName;
import iaik.tsp.Accuracy;
import iaik.tsp.TimeStampToken;

import java.math.BigInteger;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Modele atrybutów ze znacznika czasu
 */
class TSTAttributesTableModel
    extends PropertyTableModel
{
    private static final Logger log = LoggerFactory.getLogger(TSTAttributesTableModel.class);
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    /**
     * A null token, or one without TSTInfo, yields an empty model. The version, serial, time,
     * imprint and accuracy getters catch the resulting exception, and the others check for null,
     * so no row is added.
     */
    public TSTAttributesTableModel(final TimeStampToken token) {
        super();
        Property prop = null;
        // Wersja
        prop = getVersionProperty(token);
        if (prop != null) {
            properties.add(prop);
        }
        // Numer seryjny
        prop = getSerialNumberProperty(token);
        if (prop != null) {
            properties.add(prop);
        }
        // Czas wygenerowania
        prop = getTimeProperty(token);
        if (prop != null) {
            properties.add(prop);
        }
        // Nonce
        prop = getNonceProperty(token);
        if (prop != null) {
            properties.add(prop);
        }
        // TSA
        prop = getTsaProperty(token);
        if (prop != null) {
            properties.add(prop);
        }
        // Skrót dokumentu
        prop = getSignedHashProperty(token);
        if (prop != null) {
            properties.add(prop);
        }
        // Polityka
        prop = getPolicyProperty(token);
        if (prop != null) {
            properties.add(prop);
        }
        // Dokładność
        prop = getAccuracyProperty(token);
        if (prop != null) {
            properties.add(prop);
        }
        // Uporządkowanie
        prop = getOrderingProperty(token);
        if (prop != null) {
            properties.add(prop);
        }
    }

    private Property getNonceProperty(final TimeStampToken token) {
        Property prop = null;
        // The row is skipped when the token carries no nonce. Otherwise the nonce is rendered as
        // upper-case hex and passed to addSpaces with 2.
        if (token != null && token.getTSTInfo() != null && token.getTSTInfo().getNonce() != null) {
            prop = new Property(bundle.getString("Token transakcji (nonce)"),
                    StringUtils.addSpaces(HexUtil.biToHex(token.getTSTInfo().getNonce()).toUpperCase(), 2));
        }
        return prop;
    }

    private Property getOrderingProperty(final TimeStampToken token) {
        Property prop = null;
        if (token != null && token.getTSTInfo() != null) {
            // The ordering flag is shown as the bundle's yes or no text.
            prop = new Property(bundle.getString("Uporządkowanie żądań"),
                    (token.getTSTInfo().getOrdering()) ? bundle.getString("tak") : bundle.getString("nie"));
        }
        return prop;
    }

    private Property getPolicyProperty(final TimeStampToken token) {
        Property prop = null;
        // The null-checked getters have no try/catch. A missing bundle key or a failure while
        // reading the value here propagates out of the constructor instead of only dropping the
        // row.
        if (token != null && token.getTSTInfo() != null) {
            prop = new Property(bundle.getString("Identyfikator polityki"),
                    token.getTSTInfo().getTSAPolicyID().getID());
        }
        return prop;
    }

    private Property getTsaProperty(final TimeStampToken token) {
        Property prop = null;
        if (token != null && token.getTSTInfo() != null) {
            // The TSA name is optional and the row is omitted without it. The extra value is the
            // same name with every comma replaced by a newline, e.g. "CN=A,O=B" becomes "CN=A" and
            // "O=B" on separate lines.
            GeneralName gn = token.getTSTInfo().getTsa();
            if (gn != null) {
                final String propValue = gn.getName().toString();
                final String propExtValue = propValue.replace(',', '\n');
                prop = new Property(bundle.getString("Urząd znakowania czasem"), propValue, propExtValue);
            }
        }
        return prop;
    }

    private Property getVersionProperty(final TimeStampToken token) {
        Property prop = null;
        try {
            // Example: TSTInfo version 1 is shown as "V1". Any failure, including a null token, is
            // logged and leaves the row out.
            prop = new Property(bundle.getString("Wersja"), "V" + new Integer(token.getTSTInfo().getVersion()));
        } catch (Exception e) {
            log.error("Błąd podczas pobierania wersji znacznika czasu", e);
        }
        return prop;
    }

    private Property getSerialNumberProperty(final TimeStampToken token) {
        Property prop = null;
        try {
            final BigInteger serial = token.getTSTInfo().getSerialNumber();
            prop = new Property(bundle.getString("Numer seryjny"), CertificateInfoUtil.getBigIntegerHexString(serial));
        } catch (Exception e) {
            log.error("Błąd podczas pobierania numeru seryjnego znacznika czasu", e);
        }
        return prop;
    }

    private Property getTimeProperty(final TimeStampToken token) {
        Property prop = null;
        try {
            final Date time = token.getTSTInfo().getGenTime();
            // Formatted in the JVM's default time zone with the zone offset appended, such as
            // "+0100".
            prop = new Property(bundle.getString("Czas"), DateFormatUtils.format(time, "yyyy-MM-dd HH:mm:ss Z"));
        } catch (Exception e) {
            log.error("Błąd podczas pobierania daty wygenerowania znacznika czasu", e);
        }
        return prop;
    }

    private Property getSignedHashProperty(final TimeStampToken token) {
        Property prop = null;
        try {
            final byte[] hash = token.getTSTInfo().getMessageImprint().getHashedMessage();
            final String alg = token.getTSTInfo().getMessageImprint().getHashAlgorithm().getName(); 
            // Here the algorithm name is the second argument and the upper-case hex digest of the
            // time-stamped data is the third.
            prop = new Property(bundle.getString("Skrót z oznakowanych danych"),
                    alg, StringUtils.addSpaces(HexUtil.bytesToHex(hash).toUpperCase(), 2));
        } catch (Exception e) {
            log.error("Błąd podczas pobierania skrótu podpisanej wiadomości ze znacznika czasu", e);
        }
        return prop;
    }

    private Property getAccuracyProperty(final TimeStampToken token) {
        Property prop = null;
        try {
            final Accuracy acc = token.getTSTInfo().getAccuracy();
            if (acc != null) {
                final StringBuilder sb = new StringBuilder();
                // Each part ends with ", ". So the one-line form ends in ", ", and the multi-line
                // form, built by replacing every ", " with the line separator, ends in a line
                // break. For example, seconds 1, millis 0 and micros 0 give "<seconds label>: 1,
                // <millis label>: 0, <micros label>: 0, ".
                sb.append(bundle.getString("Sekundy") + ": " + acc.getSeconds() + ", ");
                sb.append(bundle.getString("Milisekundy") + ": " + acc.getMillis() + ", ");
                sb.append(bundle.getString("Mikrosekundy") + ": " + acc.getMicros() + ", ");
                prop = new Property(bundle.getString("Dokładność"), sb.toString(),
                        org.apache.commons.lang.StringUtils.replace(sb.toString(), ", ", SystemUtils.LINE_SEPARATOR));
            }
        } catch (Exception e) {
            log.error("Błąd podczas pobierania dokładności znacznika czasu", e);
        }
        return prop;
    }
}
