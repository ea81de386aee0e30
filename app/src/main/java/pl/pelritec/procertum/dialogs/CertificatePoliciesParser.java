/*
 * Renders a CertificatePolicies extension as indented, localised multi-line text. parse numbers
 * each policy, parsePolicyInfo writes its identifier and numbers its qualifiers, and
 * parsePolicyQualifierInfo sends each qualifier to parseCpsUri when it has a CPS URI or to
 * parseUserNotice otherwise. Depth is passed down as an integer that grows by one per nesting
 * level, and indent turns it into two spaces per level. One ResourceBundle is looked up in parse
 * and handed to every helper, so all labels share its locale.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.x509.extensions.CertificatePolicies;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import pl.pelritec.procertum.util.StringUtils;

public class CertificatePoliciesParser {

    public static String parse(CertificatePolicies certificatePolicies) {
        // Uses the JVM default locale for labels.
        return parse(certificatePolicies, Locale.getDefault());
    }

    public static String parse(CertificatePolicies certificatePolicies, Locale locale) {
        // A null extension is rejected, while a null locale falls back to the default.
        if(certificatePolicies == null)
            throw new IllegalArgumentException("certificatePolicies is null");
        if(locale == null)
            locale = Locale.getDefault();
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages", locale);
        StringBuilder res = new StringBuilder();
        PolicyInformation pis[] = certificatePolicies.getPolicyInformation();
        // Policies are numbered from 1; with two policies the text is "[1] label:" and its body,
        // then "[2] label:" and its body, each body followed by a newline and starting at depth 1
        // (two spaces).
        for (int i = 0; i < pis.length; i++) {
            res.append("[").append(i+1).append("] ").append(bundle.getString("Zasady certyfikatu") + ":");
            res.append("\n").append(parsePolicyInfo(pis[i], i, 1, bundle)).append("\n");
        }
        return res.toString();
    }

    /**
     * Only the start of s is prefixed: indent("a\nb", 1) gives "  a\nb", which is why callers
     * indent each line with its own call.
     */
    private static String indent(String s, int indent) {
        StringBuilder res = new StringBuilder();
        for(int i=0; i<indent; i++) res.append("  ");
        return res.append(s).toString();
    }

    private static String parsePolicyInfo(PolicyInformation policyInformation, int policyInfoIndex, int indentation, ResourceBundle bundle) {
        StringBuilder res = new StringBuilder();
        String oid = policyInformation.getPolicyIdentifier().getID();
        // 2.5.29.32.0 is the X.509 anyPolicy identifier; it is shown by name and every other OID
        // is shown in dotted form.
        if(oid.equals("2.5.29.32.0")) {
            oid = "anyPolicy";
        }
        res.append(indent(bundle.getString("Identyfikator polityki") + ": " + oid, indentation));
        PolicyQualifierInfo policyQualifierInfos[] = policyInformation.getPolicyQualifiers();
        // A policy without qualifiers yields only its identifier line.
        if(policyQualifierInfos != null) {
            for (int i = 0; i < policyQualifierInfos.length; i++) {
                // The label pairs the 1-based policy and qualifier numbers, e.g. the second
                // qualifier of the first policy is "[1,2]"; policyInfoIndex arrives zero-based,
                // hence the +1.
                res.append("\n" + indent("[" + (policyInfoIndex + 1) + "," + (i + 1) + "] " + bundle.getString("Informacje kwalifikatora zasad") + ":", indentation));
                res.append("\n" + parsePolicyQualifierInfo(policyQualifierInfos[i], indentation + 1, bundle));
            }
        }
        return res.toString();
    }

    private static String parseCpsUri(String cpsUri, int indentation, ResourceBundle bundle) {
        StringBuilder res = new StringBuilder();
        // The newline sits inside the indented string, ending the line; the next label gets its
        // colon and newline outside indent, and the URI goes one level deeper with no trailing
        // newline.
        res.append(indent(bundle.getString("Identyfikator kwalifikatora zasad") + "=" + bundle.getString("URI polityki certyfikacji") + "\n", indentation));
        res.append(indent(bundle.getString("Kwalifikator"), indentation) + ":\n");
        res.append(indent(cpsUri, indentation+1));
        return res.toString();
    }

    private static String parseUserNotice(PolicyQualifierInfo policyQualifierInfo, int indentation, ResourceBundle bundle) {
        StringBuilder res = new StringBuilder();
        res.append(indent(bundle.getString("Identyfikator kwalifikatora zasad") + "=" + bundle.getString("Powiadomienie u\u017cytkownika") + "\n", indentation));
        res.append(indent(bundle.getString("Kwalifikator") + ":", indentation));

        // The notice-reference heading appears when either organisation or notice numbers exist,
        // and each part below it is printed only if present.
        if(policyQualifierInfo.getOrganization() != null || policyQualifierInfo.getNoticeNumbers() != null) {
            res.append("\n" + indent(bundle.getString("Odwo\u0142anie do uwagi") + ":", indentation +1));

            if(policyQualifierInfo.getOrganization() != null) {
                res.append("\n" + indent(bundle.getString("Organizacja") + ":\n", indentation + 2));
                res.append(indent(policyQualifierInfo.getOrganization().getValue().toString(), indentation + 3));
            }

            if(policyQualifierInfo.getNoticeNumbers() != null) {
                res.append("\n" + indent(bundle.getString("Numer uwagi") + ":\n", indentation + 2));
                int noticeNumbers[] = policyQualifierInfo.getNoticeNumbers();
                ArrayList<String> noticeNumbersList = new ArrayList<String>();
                // Notice numbers {1, 2} become the strings "1" and "2", then are joined with ", ".
                for(int i : noticeNumbers)
                    noticeNumbersList.add("" + i);
                String temp = StringUtils.join(noticeNumbersList, ", ");
                res.append(indent(temp, indentation + 3));
            }
        }

        // Explicit text is independent of the notice reference and sits at the same depth as its
        // heading, one level below the qualifier label.
        if(policyQualifierInfo.getExplicitText() != null) {
            res.append("\n" + indent(bundle.getString("Tekst uwagi") + ":\n", indentation + 1));
            res.append(indent(policyQualifierInfo.getExplicitText().getValue().toString(), indentation + 2));
        }
        return res.toString();
    }

    private static String parsePolicyQualifierInfo(PolicyQualifierInfo policyQualifierInfo, int indentation, ResourceBundle bundle) {
        StringBuilder res = new StringBuilder();
        String cpsUri = policyQualifierInfo.getCPSuri();
        // Any qualifier without a CPS URI is rendered as a user notice.
        if(cpsUri != null) {
            res.append(parseCpsUri(cpsUri, indentation, bundle));
        } else {
            res.append(parseUserNotice(policyQualifierInfo, indentation, bundle));
        }
        return res.toString();
    }

}
