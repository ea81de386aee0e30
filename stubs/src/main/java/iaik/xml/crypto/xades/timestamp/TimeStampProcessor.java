/*
 * Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TimeStampProcessor (not served by any registry): the
 * time-stamp source a caller puts into the DOMExtensionContext under this interface's class name; the XAdES
 * engine asks it for a token over the canonicalized data when it appends a time-stamp property.
 */
package iaik.xml.crypto.xades.timestamp;

public interface TimeStampProcessor {

    /** Returns an RFC 3161 time-stamp token over the given data (the processor picks the hash). */
    TimeStampToken timeStamp(byte[] data) throws TimeStampTokenException;
}
