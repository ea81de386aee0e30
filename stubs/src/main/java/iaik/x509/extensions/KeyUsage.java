/* Stand-in for IAIK's iaik.x509.extensions.KeyUsage (not served by any registry): the key usage BIT
   STRING read with BouncyCastle 1.46; the constants are its named bits as BouncyCastle numbers them. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DERBitString;

public class KeyUsage extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

    public static final int digitalSignature = org.bouncycastle.asn1.x509.KeyUsage.digitalSignature;
    public static final int nonRepudiation = org.bouncycastle.asn1.x509.KeyUsage.nonRepudiation;
    public static final int keyEncipherment = org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment;
    public static final int dataEncipherment = org.bouncycastle.asn1.x509.KeyUsage.dataEncipherment;
    public static final int keyAgreement = org.bouncycastle.asn1.x509.KeyUsage.keyAgreement;
    public static final int keyCertSign = org.bouncycastle.asn1.x509.KeyUsage.keyCertSign;
    public static final int cRLSign = org.bouncycastle.asn1.x509.KeyUsage.cRLSign;
    public static final int encipherOnly = org.bouncycastle.asn1.x509.KeyUsage.encipherOnly;
    public static final int decipherOnly = org.bouncycastle.asn1.x509.KeyUsage.decipherOnly;

    private DERBitString value;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        // A value that is not a BIT STRING throws BouncyCastle's unchecked
        // IllegalArgumentException here, not the X509ExtensionException that IAIK's init declares.
        value = DERBitString.getInstance(BC.toBC(obj));
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(value);
    }

    public boolean isSet(int usage) {
        return (value.intValue() & usage) != 0;
    }

    @Override
    public String toString() {
        String[] names = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
                "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
        int[] bits = { digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement,
                keyCertSign, cRLSign, encipherOnly, decipherOnly };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bits.length; i++) {
            if (isSet(bits[i])) {
                sb.append(sb.length() == 0 ? "" : ", ").append(names[i]);
            }
        }
        return sb.toString();
    }
}
