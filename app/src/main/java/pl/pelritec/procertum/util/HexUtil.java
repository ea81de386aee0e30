/*
 * Converts between byte arrays, lowercase hex strings and BigIntegers using commons-codec Hex.
 */
package pl.pelritec.procertum.util;

import java.math.BigInteger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class HexUtil {
	
	private HexUtil(){
		
	}
	
	public static final String bytesToHex(byte[] b) {
		String result = new String(Hex.encodeHex(b));		
		return result;
	}
	
	public static final byte[] hexToBytes(String str) {
		try {
			// An odd length gets a leading '0', so "abc" decodes as "0abc", giving the bytes 0x0a
			// and 0xbc.
			if (str.length() % 2 != 0) {
				str = '0' + str;
			}
			return Hex.decodeHex(str.toCharArray());
		} catch (DecoderException e) {
			throw new IllegalArgumentException(
					"Can't decode hex string: " + e.getMessage());
		}
	}
	
	
	public static String biToHex(BigInteger bi){
		// toByteArray is two's complement, so 255 becomes "00ff", with a sign byte in front.
		String hexStr = bytesToHex(bi.toByteArray());
		return hexStr;
	}
	
}
