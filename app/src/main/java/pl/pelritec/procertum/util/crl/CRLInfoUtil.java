/*
 * Formats CRLs as readable text for log and exception messages. The single-CRL methods print the
 * issuer and thisUpdate, and one of them also prints nextUpdate. The collection overload brackets
 * these strings and joins them with "; ", and the list overload nests that output, giving text
 * such as [[a; b]; [c]].
 */
package pl.pelritec.procertum.util.crl;

import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.List;

public class CRLInfoUtil {
    public static String getIssuerAndThisUpdate(X509CRL crl){
        if(null==crl){
            return "<null>";
        }
        return "issuer: "+crl.getIssuerX500Principal().toString() + "; thisUpdate: " + crl.getThisUpdate();
    }

	public static String getIssuerThisUpdateNextUpdate(X509CRL crl){
		if(null==crl){
			return "<null>";
		}
		return "issuer: "+crl.getIssuerX500Principal().toString() + "; thisUpdate: " + crl.getThisUpdate()+"; nextUpdate: "+crl.getNextUpdate();
	}

    /**
     * A null collection yields "null", a null element inside it yields "<null>", and an empty
     * collection yields "[]".
     */
    public static String getIssuerAndThisUpdate(Collection<X509CRL> crls){
        if(null==crls){
            return "null";
        }
        StringBuilder res = new StringBuilder("[");
        // The separator is added before every item except the first, so two CRLs give "[x; y]"
        // with no trailing separator.
        boolean first=true;
        for (X509CRL crl: crls){
            if(!first){
                res.append("; ");
            }
            res.append(getIssuerAndThisUpdate(crl));
            first=false;
        }
        res.append("]");
        return res.toString();
    }

    public static String getIssuerAndThisUpdate(List<Collection<X509CRL>> crls){
        if(null==crls){
            return "null";
        }
        StringBuilder res = new StringBuilder("[");
        boolean first=true;
        for (Collection<X509CRL> crlColl: crls){
            if(!first){
                res.append("; ");
            }
            res.append(getIssuerAndThisUpdate(crlColl));
            first=false;
        }
        res.append("]");
        return res.toString();
    }
}
