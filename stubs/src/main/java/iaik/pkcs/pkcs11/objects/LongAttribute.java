/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.LongAttribute (not served by any registry). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

public class LongAttribute extends Attribute {

    public LongAttribute(long type) {
        super(type);
    }

    public Long getLongValue() {
        return (Long) value;
    }

    public void setLongValue(long value) {
        this.value = Long.valueOf(value);
    }

    @Override
    CK_ATTRIBUTE toCK() {
        return new CK_ATTRIBUTE(getType(), ((Long) value).longValue());
    }

    @Override
    void read(CK_ATTRIBUTE attribute) {
        value = Long.valueOf(attribute.getLong());
    }
}
