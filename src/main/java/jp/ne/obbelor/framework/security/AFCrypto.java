/*
 * Encrypts and decrypts byte arrays with AES under a raw key supplied by the caller, using PKCS7
 * padding. Each call builds its own cipher, so no state is shared between calls. Any exception
 * inside the try is swallowed, and the method returns null.
 */
package jp.ne.obbelor.framework.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AFCrypto {

	public static byte[] encryptAES(byte[] key, byte[] clear) {
		// Built outside the try, so an exception from the key spec reaches the caller instead of
		// giving null.
		final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		byte[] enc = null;

		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			enc = cipher.doFinal(clear);

		} catch (final Exception e) {

		}

		return enc;
	}

	public static byte[] decryptAES(byte[] key, byte[] enc) {
		final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		byte[] dec = null;

		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			dec = cipher.doFinal(enc);

		} catch (final Exception e) {
		}

		return dec;
	}

}
