/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.Attribute (not served by any registry): one PKCS#11
   attribute of an object or template; present once set or read from the token. */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

public abstract class Attribute {

    private final long type;
    protected java.lang.Object value;

    protected Attribute(long type) {
        this.type = type;
    }

    public long getType() {
        return type;
    }

    public boolean isPresent() {
        return value != null;
    }

    CK_ATTRIBUTE toCK() {
        return new CK_ATTRIBUTE(type, value);
    }

    /** Takes the value the JDK wrapper read into a CK_ATTRIBUTE of this type. */
    abstract void read(CK_ATTRIBUTE attribute);

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
