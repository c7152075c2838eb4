/*
 * Verifies bank reply messages against an RSA public key. A constructor loads the key, from bytes
 * or a file, into the one field that every verification reads. The byte overload splits the
 * message at its last '&', reads the tail past the tag as '|'-terminated decimal bytes, and passes
 * the text before the '&' with those bytes to CheckSign. Malformed input and verification errors
 * return false instead of throwing.
 */
package cmb.netpayment;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

public class Security {
	private RSAPubKey m_RSAPubKey;
	

	private void SetPublicKey(byte[] keyBin) throws Exception {
		m_RSAPubKey = new RSAPubKey(keyBin, "NETPAYMENT");
	}

	public Security(byte[] keyBin) throws Exception {
		try {
			SetPublicKey(keyBin);
		} catch (Throwable te) {
			// Any Throwable, errors included, becomes a plain Exception that keeps only its
			// message.
			throw new Exception("Load publickey files failed because: " + te.getMessage());
		}
	}

	public Security(String keyFileName) throws Exception  {
		try {
			File keyFile = new File(keyFileName);
			byte[] keyBin = new byte[(int)keyFile.length()];
			FileInputStream in = new FileInputStream(keyFileName);
			in.read(keyBin);
			in.close();
			SetPublicKey(keyBin);
		} catch (Throwable te) {
			throw new Exception("Load publickey files failed because: " + te.getMessage());
		}

	}

	// Check the reply message which from server of the bank
	// The format of reply message is:
	// <infomation>&signature=<sign array>
	// for examle:
	// Date=2000/10/13&Time=14:25:23&Summary=what&&signature=127|230|128|37|140|255|4|222|254|120|
	// return:
	// 		true: the result is correct
	// 		false: failure
	public boolean checkInfoFromBank(String data) {
		try {
			// The message is encoded as GB2312; a null argument or an unsupported charset is
			// caught and reported as false.
			return checkInfoFromBank(data.getBytes("GB2312"));
		} catch (Throwable te) {
			return false;
		}
	}

	public boolean checkInfoFromBank(byte[] data) {
		int tagLength;
		byte[] orgData;
		byte[] signature;
		byte temp;
		int splitFlag = -1;
		int dataLength = data.length;
		String sEle;
		byte[] signtemp = new byte[1024];
		int signtempsize = 0;

		// Scanning from the end takes the last '&', so in the example the signed text is
		// everything up to and including 'Summary=what&'.
		for (int i = dataLength - 1; i >= 0; i--) {
			if(data[i] == '&') {
				splitFlag = i;
				break;
			}
		}

		if (splitFlag == -1) return false;

		// Only the tag's length is used; those 11 bytes are skipped without being compared.
		tagLength = "&signature=".length();
		// The signature text starts tagLength bytes past that '&'. A shorter tail is rejected.
		if (dataLength - splitFlag - tagLength < 0) return false;
		orgData = new byte[splitFlag];
		signature = new byte[dataLength - splitFlag - tagLength];
		System.arraycopy(data, 0, orgData, 0, splitFlag);
		System.arraycopy(data, splitFlag + tagLength,
			signature, 0, dataLength - splitFlag - tagLength);

		sEle = "";
		dataLength = signature.length;
		for (int i = 0; i < dataLength; i++) {
			temp = signature[i];

			if (temp == '|') {
				if (signtempsize >= signtemp.length) return false;
				try {
					// Element '230' parses to 230 and the cast wraps it to -26; an empty element,
					// as from '||', throws and returns false.
					signtemp[signtempsize++] = (byte) Integer.parseInt(sEle);
				} catch (NumberFormatException e) {
					return false;
				}
				sEle = "";

			}
			else
				sEle += (char) temp;
		}

		// Digits after the final '|' are never stored, so only terminated elements reach
		// CheckSign.
		data = new byte[signtempsize];
		System.arraycopy(signtemp, 0, data, 0, signtempsize);

		return CheckSign(orgData, data);
	}

	// Use the public key to check the signature
	// return:
	//		true: is correct success
	//		false: is wrong
	public boolean CheckSign(byte[] raw, byte[] sign) {
		// Stays false when any exception occurs; each one is printed to standard output, not
		// rethrown.
		boolean verifyOK = false;
		
		try
		{ 
			Signature rsaSig = Signature.getInstance("SHA1withRSA");
			rsaSig.initVerify(m_RSAPubKey);
			rsaSig.update(raw);
			verifyOK = rsaSig.verify(sign);
		}
		catch (NoSuchAlgorithmException e)
		{
			System.out.println("CheckSign: invalid Algorithm." + e.toString());
		}
		catch (InvalidKeyException e)
		{ 
			System.out.println("CheckSign: invalid public key." + e.toString());
		}
		catch (SignatureException e)
		{
			System.out.println("CheckSign: invalid sinature." + e.toString());
		}
		catch (Exception e)
		{
			   System.out.println("CheckSign: " + e.toString());
		}

		return verifyOK;
	}
}
