/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.CharArrayAttribute (not served by any registry). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

public class CharArrayAttribute extends Attribute {

    public CharArrayAttribute(long type) {
        super(type);
    }

    public char[] getCharArrayValue() {
        return (char[]) value;
    }

    public void setCharArrayValue(char[] value) {
        this.value = value;
    }

    @Override
    void read(CK_ATTRIBUTE attribute) {
        value = attribute.getCharArray();
    }

    @Override
    public String toString() {
        return value == null ? "" : new String((char[]) value);
    }
}
