package pl.pelritec.procertum.dialogs;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * Zrodlo aktualnej listy certyfikatow dla okna wyboru certyfikatu (przycisk odswiezenia).
 */
public interface RefreshCertificatesListener {

    Collection<CertificateEntry> getCertificates() throws IOException, CertificateException;
}
