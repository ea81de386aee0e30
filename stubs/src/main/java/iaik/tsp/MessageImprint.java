/* Stand-in for IAIK's iaik.tsp.MessageImprint (not served by any registry): hash algorithm and hashed message of a
   time-stamp request or token (BouncyCastle 1.46 asn1.tsp.MessageImprint). */
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.BCUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageImprint {
    private final AlgorithmID hashAlgorithm;
    private final byte[] hashedMessage;

    public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
        this.hashAlgorithm = hashAlgorithm;
        this.hashedMessage = hashedMessage;
    }

    MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint bc) {
        this(BCUtil.alg(bc.getHashAlgorithm()), bc.getHashedMessage());
    }

    org.bouncycastle.asn1.tsp.MessageImprint toBC() {
        return new org.bouncycastle.asn1.tsp.MessageImprint(BCUtil.bc(hashAlgorithm), hashedMessage);
    }

    public static byte[] calculateHash(byte[] data, AlgorithmID hashAlgorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(BCUtil.digestName(hashAlgorithm.getAlgorithm().getID())).digest(data);
    }

    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    public byte[] getHashedMessage() {
        return hashedMessage;
    }
}
