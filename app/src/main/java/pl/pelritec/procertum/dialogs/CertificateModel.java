/*
 * Builds the ordered rows of a certificate-details table from an IAIK certificate. The constructor
 * fills the inherited properties list in a fixed order: basic fields from CertificateInfoHelpers,
 * then all extension rows, then a SHA-1 fingerprint pair. toXMLString serialises that same list.
 * setCertificate swaps only the stored reference and does not rebuild the rows.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.X509Certificate;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;

/**
 * Klasa reprezentuje model szczegółów certyfikatu
 * (tablicę zbudowaną z {@link pl.pelritec.procertum.dialogs.Property Property}).
 */
public class CertificateModel extends PropertyTableModel
{
    private static final Logger  log = LoggerFactory.getLogger(CertificateModel.class);

    private X509Certificate certificate;

    /**
     * Konstruktor
     * @param cert szczegóły tego certyfikatu będą zawarte w modelu
     */
    public CertificateModel(X509Certificate cert)
    {
        super();
        this.certificate = cert;
        // Assigns a fresh list to the inherited properties field, so table row order is exactly
        // the order of the add calls below.
        this.properties = new ArrayList<Property>();
        Property prop = null;

        // Each helper may return null; that row is then omitted and later rows move up, so row
        // indexes are not fixed per field.
        prop = CertificateInfoHelpers.getVersionProperty(cert);
        if (prop != null)
            properties.add(prop);

        prop = CertificateInfoHelpers.getSerialNumberProperty(cert);
        if (prop != null)
            properties.add(prop);

        prop = CertificateInfoHelpers.getSigAlgProperty(cert);
        if (prop != null)
            properties.add(prop);

        prop = CertificateInfoHelpers.getIssuerProperty(cert);
        if (prop != null)
            properties.add(prop);

        prop = CertificateInfoHelpers.getValidNotBeforeProperty(cert);
        if (prop != null)
            properties.add(prop);

        prop = CertificateInfoHelpers.getValidNotAfterProperty(cert);
        if (prop != null)
            properties.add(prop);

        prop = CertificateInfoHelpers.getSubjectProperty(cert);
        if (prop != null)
            properties.add(prop);

        prop = CertificateInfoHelpers.getPublicKeyProperty(cert);
        if (prop != null)
            properties.add(prop);

        prop = CertificateInfoHelpers.getPublicKeyHashProperty(cert);
        if (prop != null)
            properties.add(prop);

        // Extension rows come after all basic fields and may number zero or many.
        properties.addAll(CertificateInfoHelpers.getExtensionsProperties(cert));

        try
        {
            // The digest is computed before either fingerprint row is added, so a failure adds
            // neither row; the error is logged and construction still completes with the rows
            // gathered so far.
            String str = HexUtil.bytesToHex(cert.getFingerprint("SHA1"));
            properties.add(new Property(bundle.getString("certPropFingerPrintAlg"), "sha1", Property.OnlyProp));
            properties.add(new Property(bundle.getString("certPropFingerPrint"), StringUtils.addSpaces(str, 2), Property.OnlyProp));
        }
        catch (Exception e)
        {
            log.error("",e);
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * zwraca zawartosc modelu jako string w XML
     */
    public String toXMLString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<X509ertificate>" + SystemUtils.LINE_SEPARATOR);

        // Iterates the rows built in the constructor, so the output follows the table order.
        for(Property prop : this.properties) {
            sb.append("<attribute>" + SystemUtils.LINE_SEPARATOR);
            sb.append("<name>" + StringEscapeUtils.escapeXml(prop.getPropName()) + "</name>" + SystemUtils.LINE_SEPARATOR);
            sb.append("<value>" + StringEscapeUtils.escapeXml(prop.getPropValue().toString()) + "</value>" + SystemUtils.LINE_SEPARATOR);
            sb.append("<extendedValue>" + StringEscapeUtils.escapeXml(prop.getExtendedPropValue().toString()) + "</extendedValue>" + SystemUtils.LINE_SEPARATOR);
            sb.append("</attribute>" + SystemUtils.LINE_SEPARATOR);
        }

        sb.append("</X509ertificate>" + SystemUtils.LINE_SEPARATOR);
        return sb.toString();
    }
}
