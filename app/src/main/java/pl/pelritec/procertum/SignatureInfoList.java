/*
 * Renders a list of SignatureInfo objects as indented, XML-like text. It recurses into each
 * entry's countersignatures, so nested signatures appear one tab level deeper inside a
 * CounterSignatures element.
 */
package pl.pelritec.procertum;

import java.util.ArrayList;
import java.util.List;

public class SignatureInfoList extends ArrayList<SignatureInfo> {

    private void format(List<SignatureInfo> silist, StringBuilder sb, String indention) {

        for (SignatureInfo si : silist) {
            sb.append(indention);
            sb.append("<" + si.getClass().getSimpleName() + " value=\"");
            sb.append(si.toString());
            sb.append("\">\n");
            // An empty countersignature list skips the CounterSignatures wrapper entirely.
            if (si.getCounterSignatures().size() > 0) {
                sb.append(indention + "\t<CounterSignatures>\n");
                format(si.getCounterSignatures(), sb, indention + "\t\t");
                sb.append(indention + "\t</CounterSignatures>\n");
            }
            sb.append(indention);
            sb.append("</" + si.getClass().getSimpleName() + ">");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An empty list yields an empty string.
        format(this, sb, "");

        return sb.toString();
    }
}
