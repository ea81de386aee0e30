/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.BooleanAttribute (not served by any registry). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

public class BooleanAttribute extends Attribute {

    public BooleanAttribute(long type) {
        super(type);
    }

    public Boolean getBooleanValue() {
        return (Boolean) value;
    }

    public void setBooleanValue(Boolean value) {
        this.value = value;
    }

    @Override
    CK_ATTRIBUTE toCK() {
        return new CK_ATTRIBUTE(getType(), ((Boolean) value).booleanValue());
    }

    @Override
    void read(CK_ATTRIBUTE attribute) {
        value = Boolean.valueOf(attribute.getBoolean());
    }
}
