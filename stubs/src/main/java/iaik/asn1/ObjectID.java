/* Stand-in for IAIK's iaik.asn1.ObjectID (not served by any registry): ASN.1 OBJECT IDENTIFIER with a name registry;
   encoded by BouncyCastle's DERObjectIdentifier. The project subclasses it (pl.pelritec.procertum.ObjectID). */
package iaik.asn1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectID extends ASN1Object {
    public static final ASN TYPE = new ASN(6, "OBJECT IDENTIFIER");
    /**
     * Names come only from the constants defined here and from later constructions that pass a
     * name. Any other id reports its dotted form as its name and short name, whereas IAIK's
     * ObjectID ships a much larger name table.
     */
    private static final Map<String, ObjectID> REGISTRY = new ConcurrentHashMap<String, ObjectID>();

    public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
    public static final ObjectID surName = new ObjectID("2.5.4.4", "surName", "SURNAME");
    public static final ObjectID serialNumber = new ObjectID("2.5.4.5", "serialNumber", "SERIALNUMBER");
    public static final ObjectID country = new ObjectID("2.5.4.6", "countryName", "C");
    public static final ObjectID locality = new ObjectID("2.5.4.7", "localityName", "L");
    public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8", "stateOrProvinceName", "ST");
    public static final ObjectID streetAddress = new ObjectID("2.5.4.9", "streetAddress", "STREET");
    public static final ObjectID organization = new ObjectID("2.5.4.10", "organizationName", "O");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "organizationalUnitName", "OU");
    public static final ObjectID title = new ObjectID("2.5.4.12", "title", "T");
    public static final ObjectID postalAddress = new ObjectID("2.5.4.16", "postalAddress", "postalAddress");
    public static final ObjectID givenName = new ObjectID("2.5.4.42", "givenName", "GIVENNAME");
    public static final ObjectID initials = new ObjectID("2.5.4.43", "initials", "INITIALS");
    public static final ObjectID generationQualifier = new ObjectID("2.5.4.44", "generationQualifier", "GENERATION");
    public static final ObjectID dnQualifier = new ObjectID("2.5.4.46", "dnQualifier", "DNQ");
    public static final ObjectID pseudonym = new ObjectID("2.5.4.65", "pseudonym", "PSEUDONYM");
    public static final ObjectID domainComponent = new ObjectID("0.9.2342.19200300.100.1.25", "domainComponent", "DC");
    public static final ObjectID userID = new ObjectID("0.9.2342.19200300.100.1.1", "userID", "UID");
    public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress", "EMAILADDRESS");

    public static final ObjectID dateOfBirth = new ObjectID("1.3.6.1.5.5.7.9.1", "dateOfBirth");
    public static final ObjectID placeOfBirth = new ObjectID("1.3.6.1.5.5.7.9.2", "placeOfBirth");
    public static final ObjectID gender = new ObjectID("1.3.6.1.5.5.7.9.3", "gender");
    public static final ObjectID countryOfCitizenship = new ObjectID("1.3.6.1.5.5.7.9.4", "countryOfCitizenship");
    public static final ObjectID countryOfResidence = new ObjectID("1.3.6.1.5.5.7.9.5", "countryOfResidence");

    public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "Data");
    public static final ObjectID cms_data = pkcs7_data;
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "ContentType");
    public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "MessageDigest");
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "SigningTime");
    public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "Countersignature");
    public static final ObjectID contentHint = new ObjectID("1.2.840.113549.1.9.16.2.4", "ContentHints");
    public static final ObjectID contentIdentifier = new ObjectID("1.2.840.113549.1.9.16.2.7", "ContentIdentifier");
    public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "SigningCertificate");
    public static final ObjectID timeStampToken = new ObjectID("1.2.840.113549.1.9.16.2.14", "TimeStampToken");
    public static final ObjectID tstInfo = new ObjectID("1.2.840.113549.1.9.16.1.4", "TSTInfo");

    public static final ObjectID anyPolicy = new ObjectID("2.5.29.32.0", "anyPolicy");
    public static final ObjectID id_pkix_cps = new ObjectID("1.3.6.1.5.5.7.2.1", "id-qt-cps");
    public static final ObjectID id_pkix_unotice = new ObjectID("1.3.6.1.5.5.7.2.2", "id-qt-unotice");
    public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1", "ocsp");
    public static final ObjectID caIssuers = new ObjectID("1.3.6.1.5.5.7.48.2", "caIssuers");

    private final String id;
    private final String name;
    private final String shortName;

    public ObjectID() {
        this(null, null, null, false);
    }

    public ObjectID(String id) {
        this(id, null, null, false);
    }

    public ObjectID(String id, String name) {
        this(id, name, null, true);
    }

    public ObjectID(String id, String name, String shortName) {
        this(id, name, shortName, true);
    }

    private ObjectID(String id, String name, String shortName, boolean register) {
        super(TYPE);
        if (id != null) {
            check(id);
        }
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        if (register && id != null && name != null) {
            REGISTRY.put(id, this);
        }
    }

    /** Throws NumberFormatException unless id is a dotted OID with at least two arcs. */
    private static void check(String id) {
        String[] arcs = id.split("\\.", -1);
        if (arcs.length < 2) {
            throw new NumberFormatException("Invalid object identifier: " + id);
        }
        for (String arc : arcs) {
            if (arc.isEmpty() || !arc.chars().allMatch(Character::isDigit)) {
                throw new NumberFormatException("Invalid object identifier: " + id);
            }
        }
        if (Integer.parseInt(arcs[0]) > 2) {
            throw new NumberFormatException("Invalid object identifier: " + id);
        }
    }

    /** The registered (named) ObjectID for id, or a new unnamed one. */
    static ObjectID forId(String id) {
        ObjectID o = REGISTRY.get(id);
        return o != null ? o : new ObjectID(id);
    }

    private ObjectID registered() {
        return name != null ? this : REGISTRY.get(id);
    }

    public String getID() {
        return id;
    }

    public String getValue() {
        return id;
    }

    public String getName() {
        ObjectID r = registered();
        return r != null ? r.name : id;
    }

    public String getShortName() {
        ObjectID r = registered();
        if (r == null) {
            return id;
        }
        return r.shortName != null ? r.shortName : r.name;
    }

    public String getNameAndID() {
        String n = getName();
        return n.equals(id) ? id : n + " (" + id + ")";
    }

    public boolean equals(Object o) {
        return o instanceof ObjectID && id != null && id.equals(((ObjectID) o).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return getName();
    }
}
