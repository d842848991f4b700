/*
 * A StreamBuffer that also carries a DigestAlgorithm, which is MD5 unless set. It renders its
 * output bytes through toHex as its output string.
 */
package jp.ralravex.smaad.util.digest;

import jp.ralravex.smaad.util.crypto.StreamBuffer;

public class DigestJob extends StreamBuffer {
	private DigestAlgorithm algorithm = DigestAlgorithm.MD5;

	public void setAlgorithm(DigestAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public String getOutputString() {
		return toHex(this.getOutputBytes());
	}

	public DigestAlgorithm getAlgorithm() {
		return algorithm;
	}
}
