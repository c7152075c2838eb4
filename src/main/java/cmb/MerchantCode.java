package cmb;

import java.security.MessageDigest;

public class MerchantCode {
	// Digest of the text's GB2312 bytes under the named algorithm, as lowercase hex digits.
	public static String hashString(String text, String algorithm) throws Exception {
		byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("GB2312"));
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// The & 0xf clears the bits sign extension brings in, so each byte gives exactly two
			// digits: byte 0xAB gives "ab".
			hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
			hex.append(Character.forDigit(digest[i] & 0xf, 16));
		}
		return hex.toString();
	}
}
