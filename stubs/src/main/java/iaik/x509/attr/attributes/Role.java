/* Stand-in for IAIK's iaik.x509.attr.attributes.Role (not served by any registry): the role attribute
   value (RFC 3281 RoleSyntax), read with BouncyCastle 1.46. */
package iaik.x509.attr.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import org.bouncycastle.asn1.x509.RoleSyntax;

public class Role {

    public static final ObjectID oid = new ObjectID("2.5.4.72", "role");

    private final GeneralNames roleAuthority;
    private final GeneralName roleName;

    public Role(ASN1Object obj) throws CodingException {
        try {
            RoleSyntax r = RoleSyntax.getInstance(BC.toBC(obj));
            roleAuthority = r.getRoleAuthority() == null ? null : new GeneralNames(BC.fromBC(r.getRoleAuthority()));
            roleName = new GeneralName(BC.fromBC(r.getRoleName()));
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException("Invalid RoleSyntax: " + e);
        }
    }

    /** The role authority, null when absent. */
    public GeneralNames getRoleAuthority() {
        return roleAuthority;
    }

    public GeneralName getRoleName() {
        return roleName;
    }

    @Override
    public String toString() {
        return "roleName: " + roleName + (roleAuthority == null ? "" : ", roleAuthority: " + roleAuthority);
    }
}
