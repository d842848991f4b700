/*
 * Extends StreamBuffer with the settings CipherOps needs: algorithm, mode, padding, a key stream,
 * and whether key size adjustment is on. The defaults are Blowfish with mode and padding NONE,
 * which gives the bare transformation "Blowfish".
 */
package jp.ralravex.smaad.util.crypto.cipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jp.ralravex.smaad.util.crypto.StreamBuffer;

public class CipherSession extends StreamBuffer {

	private Algorithm algorithm = Algorithm.Blowfish;
	private CipherMode mode = CipherMode.NONE;
	private Padding padding = Padding.NONE;
	private boolean adjustKeySize = true;

	private boolean keyInMemory = false;
	private InputStream keyInput = null;

	public void setMode(CipherMode mode) {
		this.mode = mode;
	}

	public void setPadding(Padding padding) {
		this.padding = padding;
	}

	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	public void setKeyInput(InputStream input) {
		this.keyInMemory = (input != null && (input instanceof ByteArrayInputStream));
		this.keyInput = input;
	}

	/**
	 * Key text is converted with the session encoding, which is UTF-8 unless changed.
	 */
	public void setKeyString(String source) throws UnsupportedEncodingException {
		this.setKeyInput(new ByteArrayInputStream(source.getBytes(this.getEncoding())));
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	/**
	 * Joins the algorithm, mode and padding names with slashes, as in "Blowfish/ECB/PKCS7Padding".
	 * The algorithm name is returned alone only when both mode and padding are NONE.
	 */
	public String getTransformation() {
		String result = null;
		if (this.mode == CipherMode.NONE && this.padding == Padding.NONE) {
			result = this.algorithm.getName();
		} else {
			String algorithm = this.algorithm.getName();
			String mode = this.mode.getName();
			String padding = this.padding.getName();

			result = algorithm + "/" + mode + "/" + padding;
		}
		return result;
	}

	public boolean isAdjustKeySize() {
		return adjustKeySize;
	}

	/**
	 * Reads the key stream to its end, so a second call on the same stream returns an empty array.
	 * Returns null when no key is set or reading fails.
	 */
	public byte[] readKey() {
		byte[] result = null;
		try {
			if (this.keyInput != null) {
				int readCount;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] databuffer = new byte[8196];
				while ((readCount = this.keyInput.read(databuffer, 0, databuffer.length)) > -1) {
					baos.write(databuffer, 0, readCount);
				}
				result = baos.toByteArray();
			}
		} catch (Exception ex) {
		}
		return result;
	}
}
