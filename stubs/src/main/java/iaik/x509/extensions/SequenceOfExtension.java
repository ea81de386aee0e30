/* Stubs-only helper (IAIK has no class of this name): the shared part of the extension stand-ins whose value is a
   SEQUENCE OF one structure (certificate policies, QC statements, CRL distribution points, ...). The subclass
   decodes each element from BouncyCastle 1.46's; the extension keeps the value it was given. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;

public abstract class SequenceOfExtension<T> extends V3Extension {

    private ASN1Object value;
    protected Vector<T> elements = new Vector<T>();

    /** One element of the sequence. */
    protected abstract T decode(DEREncodable element) throws Exception;

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        Vector<T> result = new Vector<T>();
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(BC.toBC(obj));
            for (int i = 0; i < seq.size(); i++) {
                result.add(decode(seq.getObjectAt(i)));
            }
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid " + getClass().getSimpleName() + ": " + e.getMessage());
        }
        elements = result;
        value = obj;
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (T element : elements) {
            sb.append(sb.length() == 0 ? "" : "\n").append(element);
        }
        return sb.toString();
    }
}
