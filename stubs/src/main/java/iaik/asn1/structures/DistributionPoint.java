/* Stand-in for IAIK's iaik.asn1.structures.DistributionPoint (not served by any registry): a CRL distribution point
   (RFC 5280), decoded through BouncyCastle 1.46; loadCrl() fetches the CRL from its URIs (http/https/file/ldap).
   Reason flags are an int with bit i set for ReasonFlags bit i (unused = 1, keyCompromise = 2, ...); -1 = absent. */
package iaik.asn1.structures;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.DistributionPointName;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BC;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;

public class DistributionPoint implements ASN1Type {
    private ASN1Type distributionPointName;
    private int reasonFlags = -1;
    private GeneralNames crlIssuer;

    public DistributionPoint() {
    }

    public DistributionPoint(String[] uris) {
        GeneralNames gn = new GeneralNames();
        for (String u : uris) {
            gn.addName(new GeneralName(GeneralName.uniformResourceIdentifier, u));
        }
        distributionPointName = gn;
    }

    public DistributionPoint(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        org.bouncycastle.asn1.x509.DistributionPoint dp;
        try {
            dp = org.bouncycastle.asn1.x509.DistributionPoint.getInstance(BC.toBC(obj));
        } catch (RuntimeException e) {
            throw new CodingException("Invalid DistributionPoint: " + e.getMessage());
        }
        distributionPointName = null;
        DistributionPointName n = dp.getDistributionPoint();
        if (n != null) {
            if (n.getType() == DistributionPointName.FULL_NAME) {
                distributionPointName = new GeneralNames(BC.fromBC(n.getName()));
            } else {
                distributionPointName = new RDN(BC.fromBC(n.getName()));
            }
        }
        reasonFlags = dp.getReasons() == null ? -1 : toInt(dp.getReasons());
        crlIssuer = dp.getCRLIssuer() == null ? null : new GeneralNames(BC.fromBC(dp.getCRLIssuer()));
    }

    static int toInt(DERBitString bits) {
        byte[] b = bits.getBytes();
        int v = 0;
        for (int i = 0; i < b.length * 8 && i < 31; i++) {
            if ((b[i / 8] & (0x80 >> (i % 8))) != 0) {
                v |= 1 << i;
            }
        }
        return v;
    }

    static BIT_STRING toBits(int v) {
        int n = 32 - Integer.numberOfLeadingZeros(v);
        byte[] b = new byte[(n + 7) / 8];
        for (int i = 0; i < n; i++) {
            if ((v & (1 << i)) != 0) {
                b[i / 8] |= 0x80 >> (i % 8);
            }
        }
        return new BIT_STRING(b, b.length * 8 - n);
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        if (distributionPointName != null) {
            int tag = distributionPointName instanceof RDN ? 1 : 0;
            seq.addComponent(new CON_SPEC(0, BC.fromBC(new DERTaggedObject(false, tag,
                BC.toBC(distributionPointName.toASN1Object())))));
        }
        if (reasonFlags != -1) {
            seq.addComponent(BC.fromBC(new DERTaggedObject(false, 1, BC.toBC(toBits(reasonFlags)))));
        }
        if (crlIssuer != null) {
            seq.addComponent(BC.fromBC(new DERTaggedObject(false, 2, BC.toBC(crlIssuer.toASN1Object()))));
        }
        return seq;
    }

    /** GeneralNames (fullName) or RDN (nameRelativeToCRLIssuer), or null. */
    public ASN1Type getDistributionPointName() {
        return distributionPointName;
    }

    public void setDistributionPointName(ASN1Type name) {
        distributionPointName = name;
    }

    public String[] getDistributionPointNameURIs() {
        List<String> l = new ArrayList<String>();
        if (distributionPointName instanceof GeneralNames) {
            for (GeneralName g : ((GeneralNames) distributionPointName).getNames(GeneralName.uniformResourceIdentifier)) {
                l.add((String) g.getName());
            }
        }
        return l.toArray(new String[0]);
    }

    public boolean containsUriDpName() {
        return getDistributionPointNameURIs().length > 0;
    }

    public int getReasonFlags() {
        return reasonFlags;
    }

    public GeneralNames getCrlIssuer() {
        return crlIssuer;
    }

    /** The first directoryName of the cRLIssuer field, or null. */
    public Name getCrlIssuerName() {
        if (crlIssuer == null) {
            return null;
        }
        GeneralName[] d = crlIssuer.getNames(GeneralName.directoryName);
        return d.length == 0 ? null : (Name) d[0].getName();
    }

    /** Fetches the CRL from the first URI that delivers one. */
    public X509CRL loadCrl() throws CRLException, IOException {
        String[] uris = getDistributionPointNameURIs();
        IOException last = new IOException("No URI in the distribution point");
        for (String uri : uris) {
            try {
                byte[] data = uri.toLowerCase().startsWith("ldap") ? fetchLdap(uri) : fetch(uri);
                return new iaik.x509.X509CRL(data);
            } catch (IOException e) {
                last = e;
            } catch (CRLException e) {
                last = new IOException("No CRL at " + uri + ": " + e.getMessage(), e);
            }
        }
        throw last;
    }

    private static byte[] fetch(String uri) throws IOException {
        URLConnection c = new URL(uri).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        InputStream in = c.getInputStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static byte[] fetchLdap(String uri) throws IOException {
        int q = uri.indexOf('?');
        String attr = q > 0 ? uri.substring(q + 1).split("[?;]")[0] : "certificateRevocationList";
        String base = q > 0 ? uri.substring(0, q) : uri;
        int slash = base.indexOf('/', base.indexOf("//") + 2);
        String server = slash > 0 ? base.substring(0, slash) : base;
        String dn = slash > 0 ? java.net.URLDecoder.decode(base.substring(slash + 1), "UTF-8") : "";
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, server);
        env.put("java.naming.ldap.attributes.binary", attr + " " + attr + ";binary");
        try {
            InitialDirContext ctx = new InitialDirContext(env);
            try {
                Attributes a = ctx.getAttributes(dn, new String[] { attr + ";binary", attr });
                javax.naming.directory.Attribute v = a.get(attr + ";binary");
                if (v == null) {
                    v = a.get(attr);
                }
                if (v == null) {
                    throw new IOException("No " + attr + " at " + uri);
                }
                return (byte[]) v.get();
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new IOException("LDAP fetch of " + uri + " failed: " + e, e);
        }
    }

    public boolean equals(Object o) {
        try {
            return o instanceof DistributionPoint
                && java.util.Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((DistributionPoint) o).toASN1Object()));
        } catch (CodingException e) {
            return false;
        }
    }

    public int hashCode() {
        try {
            return java.util.Arrays.hashCode(DerCoder.encode(toASN1Object()));
        } catch (CodingException e) {
            return 0;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("DistributionPoint:");
        if (distributionPointName != null) {
            sb.append(" name=").append(distributionPointName);
        }
        if (reasonFlags != -1) {
            sb.append(" reasons=").append(Integer.toBinaryString(reasonFlags));
        }
        if (crlIssuer != null) {
            sb.append(" cRLIssuer=").append(crlIssuer);
        }
        return sb.toString();
    }
}
