/* Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TSPTimeStampToken (not served by any registry): an RFC 3161 time-stamp token. */
package iaik.xml.crypto.xades.timestamp;

public interface TSPTimeStampToken extends TimeStampToken {

    byte[] getDEREncoded() throws TimeStampTokenException;
}
