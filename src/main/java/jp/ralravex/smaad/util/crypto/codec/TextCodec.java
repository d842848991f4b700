package jp.ralravex.smaad.util.crypto.codec;

import android.util.Base64;

/**
 * Cipher bytes as text (Base64), the form in which UniversalStorage keeps them.
 */
public final class TextCodec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
