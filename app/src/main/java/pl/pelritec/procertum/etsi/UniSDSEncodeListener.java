package pl.pelritec.procertum.etsi;

import iaik.cms.SDSEncodeListener;

import pl.pelritec.procertum.SignProperties;

/**
 * Listener do przekazania danych o aktualnym statusie operacji podpisu.
 * Status moze byc uzyskany z <code>getException()</code>.
 * Do parametrów podpisu mozna dostac sie uzywajac <code>getSignProperties</code>.
 */
abstract class UniSDSEncodeListener extends SDSEncodeListener {
    /**
     * Stays null unless a subclass records a failure. Callers read it through getException after
     * encoding.
     */
    protected Exception exception = null;
    protected SignProperties signProperties = null;
    protected byte[] dataDigest;

    /**
     * Pobiera ewentualny wyjątek zaistniały podczas podpisywania.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Pobiera parametry podpisu.
     */
    public SignProperties getSignProperties() {
        return signProperties;
    }

    public void setSignProperties(SignProperties signProperties) {
        this.signProperties = signProperties;
    }

    /**
     * Używane wewnętrznie.
     * @param dataDigest
     */
    public void setDataDigest(byte[] dataDigest) {
        // The array is stored without a copy, so later changes to the caller's array are visible
        // here.
        this.dataDigest = dataDigest;
    }
}
