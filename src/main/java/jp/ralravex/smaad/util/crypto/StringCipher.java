/*
 * Encrypts and decrypts strings with Blowfish in ECB mode with PKCS7 padding under a fixed key,
 * and hashes strings with SHA-1. Ciphertext passes through TextCodec so that it travels as a
 * string. Each call builds a fresh CipherSession and hands it to CipherOps. Any failure is logged
 * at debug level and yields null.
 */
package jp.ralravex.smaad.util.crypto;

import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.crypto.cipher.Algorithm;
import jp.ralravex.smaad.util.crypto.cipher.CipherMode;
import jp.ralravex.smaad.util.crypto.cipher.CipherOps;
import jp.ralravex.smaad.util.crypto.cipher.CipherSession;
import jp.ralravex.smaad.util.crypto.cipher.Padding;
import jp.ralravex.smaad.util.crypto.codec.TextCodec;
import jp.ralravex.smaad.util.digest.DigestAlgorithm;
import jp.ralravex.smaad.util.digest.Digester;

public final class StringCipher {

	public static String encrypt(String value) {
		return encryptWith(value, Algorithm.Blowfish,
			"BLOWFISH_KEY_PLACEHOLDER");
	}

	/**
	 * The value and the key are both turned into bytes with the session's encoding, which is UTF-8
	 * by default.
	 */
	private static String encryptWith(String value, Algorithm algorithm,
		String key) {

		String result = null;
		try {
			CipherSession session = new CipherSession();
			session.setInputString(value);
			session.setKeyString(key);
			session.setAlgorithm(algorithm);
			session.setMode(CipherMode.ECB);
			session.setPadding(Padding.PKCS7Padding);

			CipherOps.encrypt(session);

			result = TextCodec.encode(session.getOutputBytes());
		} catch (Exception ex) {
			Logger.debug(ex);
		}
		return result;
	}

	public static String decrypt(String value) {
		return decryptWith(value, Algorithm.Blowfish,
			"BLOWFISH_KEY_PLACEHOLDER");
	}

	/**
	 * Reverses encryptWith: it decodes the text back to cipher bytes, decrypts them, and reads the
	 * output as a string in the session encoding.
	 */
	private static String decryptWith(String value, Algorithm algorithm,
		String key) {

    	String result = null;
		try {
			byte[] cipherBytes = TextCodec.decode(value);

			CipherSession session = new CipherSession();
	    	session.setInputBytes(cipherBytes);
	    	session.setKeyString(key);
	    	session.setAlgorithm(algorithm);
	    	session.setMode(CipherMode.ECB);
	    	session.setPadding(Padding.PKCS7Padding);

        	CipherOps.decrypt(session);

        	result = session.getOutputString();
        } catch (Exception ex) {
        	Logger.debug(ex);
        }
    	return result;
	}

	/**
	 * Null or empty input, or a digest failure, returns data unchanged.
	 */
	public static String sha1Hash(String data) {
		try {
			if (data != null && data.length() != 0) {
				data = Digester.digest(data, DigestAlgorithm.SHA1);
			}
		} catch (Exception ex) {
			Logger.debug(ex);
		}
		return data;
	}
}
