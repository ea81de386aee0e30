package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

/**
 * Klasa reprezentujaca pojedynczy wpis o liscie CRL w magazynie CRL.
 */
class CRLEntry {

    /** Lista CRL */
    final X509CRL crl;
    /** Identyfikator z ktorym powiazano tą listę podczas przechowywania w magazynie */
    final String key;
    /** czas, kiedy lista CRL jest przeterminowana */
    final long expiresAt;

    /**
     * Cache lifetime in milliseconds. DownloadingCRLStore refetches an entry once the current time
     * is past its expiresAt.
     */
    static final long CACHE_LIFETIME_MS = 60000;

    /**
     * Tworzy wpis listy CRL. Ustala czas przedawnienia listy CRL na {@value #CACHE_LIFETIME_MS} ms.
     *
     * @param aCrl
     *            lista CRL
     * @param aKey
     *            indentyfikator pod którym będzie przechowywana lista (nie zawsze ma znaczenie)
     */
    public CRLEntry(X509CRL aCrl, String aKey) {
        this.crl = aCrl;
        this.key = aKey;
        // The lifetime counts from construction, not from the list's own dates. An entry built at
        // t ms expires at t + 60000, one minute later.
        this.expiresAt = System.currentTimeMillis() + CRLEntry.CACHE_LIFETIME_MS;
    }

    /**
     * @return lista CRL
     */
    public X509CRL getCrl() {
        return this.crl;
    }

    /**
     * @return czas, kiedy lista bedzie przeterminowana
     */
    public long getExpiresAt() {
        return this.expiresAt;
    }

    public String getKey() {
        return this.key;
    }
}
