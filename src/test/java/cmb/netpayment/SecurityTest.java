/*
 * Checks Security's verification of bank notices with a fresh RSA key pair per test. The public
 * half is written to a temporary file that Security loads, and the private half signs test
 * messages laid out like the bank's notices. The tests expect true only for an untouched signed
 * message, false rather than an exception for tampered or malformed ones, and a constructor
 * exception for a missing key file.
 */
package cmb.netpayment;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Security security() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		File keyFile = folder.newFile("bank.pub");
		FileOutputStream out = new FileOutputStream(keyFile);
		out.write(pair.getPublic().getEncoded());
		out.close();
		// security() must run before sign(), because it sets the signer that sign() uses.
		signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
		return new Security(keyFile.getPath());
	}

	private Signature signer;

	/**
	 * Signs the fields' GB2312 bytes, then appends each signature byte as an unsigned decimal
	 * followed by '|'; a byte of -1 becomes "255|".
	 */
	private String sign(String fields) throws Exception {
		signer.update(fields.getBytes("GB2312"));
		StringBuffer message = new StringBuffer(fields + "&signature=");
		for (byte b : signer.sign())
			message.append(b & 0xff).append('|');
		return message.toString();
	}

	@Test
	public void checksTheBanksSignature() throws Exception {
		Security security = security();
		String message = sign("CoNo=000001&BillNo=000101&Amount=12.50&Date=20261212&Summary=what&");
		assertTrue(security.checkInfoFromBank(message));
		// Changing the amount leaves the signature unchanged, so it no longer matches the signed
		// text.
		assertFalse(security.checkInfoFromBank(message.replace("12.50", "12.60")));
	}

	@Test
	public void refusesMalformedMessages() throws Exception {
		Security security = security();
		String message = sign("CoNo=000001&BillNo=000101");
		assertFalse(security.checkInfoFromBank(message.replace("&", "")));
		assertFalse(security.checkInfoFromBank(message.replaceFirst("signature=\\d+", "signature=x")));
	}

	@Test
	public void reportsAMissingKeyFile() {
		try {
			new Security("no-such-file");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Load publickey files failed because"));
		}
	}
}
