/*
 * Runs encryption or decryption over a CipherSession. It derives a SecretKeySpec from the
 * session's key bytes, builds a Cipher from the session's transformation, and streams the session
 * input through a CipherInputStream into the session output. Input and a key must be set on the
 * session beforehand. Output defaults to an in-memory buffer, and the session is closed afterwards
 * when its auto-close flag is on.
 */
package jp.ralravex.smaad.util.crypto.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CipherOps {

	public static CipherSession encrypt(CipherSession session)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {

		runCipher(session, Cipher.ENCRYPT_MODE);
		return session;
	}

	private static void copyStream(InputStream input,
		OutputStream output) throws IOException {
		int length;
		byte[] buffer = new byte[8192];
		// Copies 8192 bytes at a time until read returns -1; the output is flushed but left open.
		while ((length = input.read(buffer, 0, buffer.length)) != -1) {
			output.write(buffer, 0, length);
		}
		output.flush();
	}

	private static void runCipher(CipherSession session, int mode)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {

		SecretKeySpec key = CipherOps.buildKeySpec(session);

		Cipher cipher = Cipher.getInstance(session.getTransformation());
		cipher.init(mode, key);

		CipherInputStream encrypted = new CipherInputStream(
			session.getInput(), cipher);
		CipherOps.copyStream(encrypted, session.getOutput());

		session.closeIfAutoClose();
	}

	public static CipherSession decrypt(CipherSession session)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {

		runCipher(session, Cipher.DECRYPT_MODE);

		return session;
	}

	// Pads or truncates the key data when its bit length fits none of the algorithm's key sizes
	private static SecretKeySpec buildKeySpec(CipherSession session) {
		byte[] keyData = session.readKey();
		int keyDataLength = keyData.length * 8;

		boolean keySizeFits = false;
		if (session.isAdjustKeySize()) {
			for (int[] keySize : session.getAlgorithm().getKeySizes()) {
				if (keySize.length == 1) {
					if (keySize[0] == keyDataLength) {
						keySizeFits = true;
						break;
					}
				} else if (keySize.length == 2) {
					if (keySize[0] <= keyDataLength
						&& keyDataLength <= keySize[1]) {
						keySizeFits = true;
						break;
					}
				}
			}

			if (keySizeFits == false) {
				// Takes the largest value of each key-size entry as a candidate length.
				int[] defaultKeySize = new int[session.getAlgorithm().getKeySizes().length];
				for (int i = 0; i < session.getAlgorithm().getKeySizes().length; i++) {
					defaultKeySize[i] = session.getAlgorithm().getKeySizes()[i][session.getAlgorithm().getKeySizes()[i].length - 1];
				}

				// For AES with a 20-byte key (160 bits), the candidates are 128, 192 and 256.
				// Since 160 lies between 128 and 192, the key is zero-padded to 24 bytes. A
				// 40-byte key (320 bits) fits no range and reaches the last entry, so it is
				// truncated to 32 bytes.
				for (int i = 0; i < defaultKeySize.length; i++) {
					int pre = (i == 0 ? 0 : defaultKeySize[i - 1]);
					int cur = defaultKeySize[i];

					if ((pre <= keyDataLength && keyDataLength <= cur)
						|| (defaultKeySize.length - 1 == i)) {
						int copyLength = (keyDataLength < cur ? keyData.length : cur / 8);

						byte[] newKeyData = new byte[cur / 8];
						System.arraycopy(keyData, 0, newKeyData, 0, copyLength);

						keyData = newKeyData;
						break;
					}
				}
			}
		}

		return new SecretKeySpec(keyData, session.getAlgorithm().getName());
	}
}
