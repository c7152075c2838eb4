/*
 * Parses the key file's bytes as an X.509 RSA public key once, in the constructor, and answers
 * each RSAPublicKey method from that parsed JDK key. This lets the bank's key be passed wherever a
 * standard RSA public key is expected.
 */
package cmb.netpayment;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

// The bank's RSA public key, read from the X.509 (SubjectPublicKeyInfo) DER bytes of its key file.
public class RSAPubKey implements RSAPublicKey {
	private RSAPublicKey m_key;

	public RSAPubKey(byte[] keyBin, String keyName) throws Exception {
		KeyFactory factory = KeyFactory.getInstance("RSA");
		m_key = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(keyBin));
	}

	public BigInteger getModulus() {
		return m_key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return m_key.getPublicExponent();
	}

	public String getAlgorithm() {
		return m_key.getAlgorithm();
	}

	public String getFormat() {
		return m_key.getFormat();
	}

	public byte[] getEncoded() {
		return m_key.getEncoded();
	}
}
