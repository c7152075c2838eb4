/*
 * Pairs a byte array with a separate count of its used bytes.
 */
package cmb.netpayment;

class mybuf {

	public mybuf(byte[] buf, int size) {
		this.buf = buf;
		this.size = size;
	}

	public byte[] buf;
	public int size;
}
