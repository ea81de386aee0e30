package pl.pelritec.procertum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adds the smart card logon OID to the IAIK extension. Names come from ObjectID.getFriendlyName,
 * which falls back to the OID short name.
 */
public class ExtendedKeyUsage extends iaik.x509.extensions.ExtendedKeyUsage {

    /**
     * OID Microsoft: Logowanie karty inteligentnej
     */
    public static final iaik.asn1.ObjectID smartCardLogon = new iaik.asn1.ObjectID("1.3.6.1.4.1.311.20.2.2", "Logowanie karty inteligentnej");

    public ExtendedKeyUsage() {
    }

    public ExtendedKeyUsage(iaik.asn1.ObjectID objectID) {
        super(objectID);
    }

    public ExtendedKeyUsage(iaik.asn1.ObjectID[] objectIDs) {
        super(objectIDs);
    }

    /**
     * Metoda wyświetla nazwy przeznaczenia kluczy dla podanych identyfikatorów OID
     * 
     * @param oids zbiór OID
     * @return nazwy przeznaczenia klucza
     */
    public static String[] getDescriptions(String[] oids) {
        List<String> descriptions = new ArrayList<String>();
        // oids must not be null. The result keeps input order with one entry per element, so
        // duplicates repeat and an empty array gives an empty result.
        for (int i = 0; i < oids.length; i++) {
            // Each string is parsed as an OID and named for the default locale.
            descriptions.add(ObjectID.getFriendlyName(new iaik.asn1.ObjectID(oids[i])));
        }
        return descriptions.toArray(new String[descriptions.size()]);
    }

    /**
     * Metoda wyświetla nazwy przeznaczenia kluczy dla {@link ObjectID} dla domyślnej locale
     * 
     * @param oids zbiór OID
     * @return nazwy przeznaczenia klucza
     */
    public static String[] getDescriptions(iaik.asn1.ObjectID[] oids) {
        return getDescriptions(oids, Locale.getDefault());
    }

    /**
     * Metoda wyświetla nazwy przeznaczenia kluczy dla {@link ObjectID}
     * 
     * @param oids zbiór OID
     * @param locale locale nazw; null oznacza domyślną
     * @return nazwy przeznaczenia klucza
     */
    public static String[] getDescriptions(iaik.asn1.ObjectID[] oids, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        List<String> descriptions = new ArrayList<String>();
        for (int i = 0; i < oids.length; i++) {
            descriptions.add(ObjectID.getFriendlyName(oids[i], locale));
        }
        return descriptions.toArray(new String[descriptions.size()]);
    }
}
