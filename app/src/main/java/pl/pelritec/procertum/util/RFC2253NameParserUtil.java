/*
 * Extends the IAIK RFC 2253 parser so that distinguished names using the organizationIdentifier
 * attribute can be parsed into an ASN.1 Name. The aliases must be registered before parsing, and
 * main shows that order with a sample name.
 */
package pl.pelritec.procertum.util;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

/**
 * Parses a RFC2253 formatted name into an ASN1 object.
 */
public class RFC2253NameParserUtil extends RFC2253NameParser {

    // Registers the aliases under which the organizationIdentifier attribute (2.5.4.97) is recognized
    public static void registerOrganizationIdentifier () {
        // Registration is static on the base parser, so it applies to every parser created
        // afterwards.
        RFC2253NameParser.register("OID.2.5.4.97", new ObjectID("2.5.4.97"));
        RFC2253NameParser.register("OI", new ObjectID("2.5.4.97"));
        RFC2253NameParser.register("organizationIdentifier", new ObjectID("2.5.4.97"));
        RFC2253NameParser.register("OrganizationID", new ObjectID("2.5.4.97"));
    }
    
    public static void main(String[] args) throws RFC2253NameParserException {
        // This runs before parse so that the OrganizationID keyword in the sample resolves to
        // 2.5.4.97.
        registerOrganizationIdentifier();
        String oneName = "OrganizationID=VATPL-5260300517, CN=COPE SZAFIR - Kwalifikowany, O=Krajowa Izba Rozliczeniowa S.A., C=PL";

        RFC2253NameParserUtil parser = new RFC2253NameParserUtil(oneName);
        parser.parse();
        
    }

    public RFC2253NameParserUtil(String name) {
        super(name);
    }

    @Override
    public Name parse() throws RFC2253NameParserException {
        // Delegates unchanged, returning the base parser's Name.
        return super.parse();
    }

}
