/* Stand-in for IAIK's iaik.utils.RFC2253NameParser (not served by any registry): parses an RFC 2253 string
   ("CN=..,O=..,C=PL") into a Name, handing on to BouncyCastle 1.46's X509Name parser; extra keywords can be
   registered. The project subclasses it (RFC2253NameParserUtil). */
package iaik.utils;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

import iaik.asn1.BC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

public class RFC2253NameParser {
    private static final Map<String, ObjectID> REGISTERED = new ConcurrentHashMap<String, ObjectID>();

    private final String name;

    public RFC2253NameParser(String name) {
        this.name = name;
    }

    public static void register(String keyword, ObjectID type) {
        REGISTERED.put(keyword.toLowerCase(), type);
    }

    @SuppressWarnings("unchecked")
    public Name parse() throws RFC2253NameParserException {
        if (name == null) {
            throw new RFC2253NameParserException("No name to parse");
        }
        Hashtable<Object, Object> lookUp = new Hashtable<Object, Object>(X509Name.DefaultLookUp);
        lookUp.put("s", X509Name.ST);
        for (Map.Entry<String, ObjectID> e : REGISTERED.entrySet()) {
            lookUp.put(e.getKey(), new DERObjectIdentifier(e.getValue().getID()));
        }
        try {
            X509Name x = new X509Name(true, lookUp, name.trim());
            return new Name(BC.fromBC(x.getDERObject()));
        } catch (CodingException e) {
            throw new RFC2253NameParserException("Invalid name " + name + ": " + e.getMessage());
        } catch (RuntimeException e) {
            throw new RFC2253NameParserException("Invalid name " + name + ": " + e.getMessage());
        }
    }
}
