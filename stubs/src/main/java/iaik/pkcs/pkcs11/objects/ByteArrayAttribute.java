/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.ByteArrayAttribute (not served by any registry). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

public class ByteArrayAttribute extends Attribute {

    public ByteArrayAttribute(long type) {
        super(type);
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }

    public void setByteArrayValue(byte[] value) {
        this.value = value;
    }

    @Override
    void read(CK_ATTRIBUTE attribute) {
        value = attribute.getByteArray();
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        if (value != null) {
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b));
            }
        }
        return hex.toString();
    }
}
