/*
 * Builds one-line text summaries of OCSP responses for logging, giving the responder name and
 * production time of each basic OCSP response. The list overload walks each collection, the
 * collection overload walks each encoded response, and the byte-array overload parses one response
 * with IAIK's BasicOCSPResponse. At each level entries are joined with "; " inside square
 * brackets, so a list holding two collections gives "[[…]; […]]". A null at any level prints as
 * "null", and bytes that cannot be decoded print as "<Coding error>".
 */
package pl.pelritec.procertum.util.ocsp;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.util.Collection;
import java.util.List;

public class OCSPInfoUtil {
    
    /**
     * Only CodingException is caught, so the text falls back to "<Coding error>" just for decoding
     * failures.
     */
    public static String getResponderNameAndProducedAt(byte[] basicOcspBytes) {
        if (null == basicOcspBytes) {
                return "null";
            }
            String res = null;
            try {
                BasicOCSPResponse basicOCSPResponse = new BasicOCSPResponse(basicOcspBytes);
                res = "responder: " + basicOCSPResponse.getResponderID().getName() + "; producedAt: " + basicOCSPResponse.getProducedAt();
            } catch (CodingException e) {
                res = "<Coding error>";
            }
            return res;
    }
        
    public static String getResponderNameAndProducedAt(List<Collection<byte[]>> ocspVals) {
        if (null == ocspVals) {
            return "null";
        }
        // An empty list gives "[]"; the first flag keeps the separator from appearing before the
        // first entry.
        StringBuilder res = new StringBuilder("[");
        boolean first = true;
        for (Collection<byte[]> ocspColl : ocspVals) {
            if (!first) {
                res.append("; ");
            }
            res.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspColl));
            first = false;
        }
        res.append("]");
        return res.toString();
    }
        
    public static String getResponderNameAndProducedAt(Collection<byte[]> ocspColl) {
        if (null == ocspColl) {
            return "null";
        }
        StringBuilder res = new StringBuilder("[");
        boolean first = true;
        for (byte[] basicOcspResp : ocspColl) {
            if (!first) {
                res.append("; ");
            }
            res.append(OCSPInfoUtil.getResponderNameAndProducedAt(basicOcspResp));
            first = false;
        }
        res.append("]");
        return res.toString();
    }

}
