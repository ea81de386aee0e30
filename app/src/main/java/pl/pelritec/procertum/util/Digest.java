/*
 * Computes a MessageDigest hash over a file, a stream or a byte array. Every overload funnels into
 * the InputStream version, which reads the data once through a DigestInputStream. An unknown
 * algorithm name surfaces as NoSuchAlgorithmException from MessageDigest.getInstance.
 */
package pl.pelritec.procertum.util;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

public class Digest {

	public static byte[] digest(File file, String alg) throws IOException, NoSuchAlgorithmException {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return digest(is, alg);
		} finally {
			// Runs whether hashing succeeds or throws, so the file handle is released either way.
			IOUtils.closeQuietly(is);
		}
		
	}
	
	public static byte[] digest(InputStream is, String alg) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(alg);
		DigestInputStream dis = new DigestInputStream(is, digest);
		
		// Draining the stream into a discarding sink is what feeds each byte to the digest; the
		// stream is left open for the caller to close.
		IOUtils.copy(dis,new NullOutputStream());
		byte[] hash = digest.digest();
		return hash;
	}

	public static byte[] digest(InputStream is, AlgorithmID alg) throws IOException, NoSuchAlgorithmException {
		return digest(is, alg.getName());
	}

	public static byte[] digest(byte[] bytes, String alg) throws NoSuchAlgorithmException, IOException{
		return digest(new ByteArrayInputStream(bytes), alg);
	}
	
	public static String digestString(byte[] bytes, String alg, int columnSize) throws NoSuchAlgorithmException, IOException{
		byte[] bs = digest(new ByteArrayInputStream(bytes), alg);
		return StringUtils.addSpaces(HexUtil.bytesToHex(bs), columnSize);
	}
	
}
