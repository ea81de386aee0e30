/*
 * Pairs a certificate entry with its private key. The two-argument constructor rejects null for
 * either value. The no-argument constructor and the setters allow nulls, so the getters can return
 * null on objects built that way.
 */
package pl.pelritec.pcja.keys;

import java.security.PrivateKey;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

public class CertificateKeyHolder {

  private CertificateEntry certificateEntry;
  private PrivateKey privateKey;

  public CertificateKeyHolder(CertificateEntry certificateEntry,
      PrivateKey privateKey) {
    if (certificateEntry == null || privateKey == null) {
      throw new IllegalArgumentException("certificateEntry or privateKey is null");
    }
    this.certificateEntry = certificateEntry;
    this.privateKey = privateKey;
  }

  public CertificateKeyHolder() {
  }

  public CertificateEntry getCertificateEntry() {
    return certificateEntry;
  }

  public void setCertificateEntry(CertificateEntry certificateEntry) {
    this.certificateEntry = certificateEntry;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(PrivateKey privateKey) {
    this.privateKey = privateKey;
  }
}
