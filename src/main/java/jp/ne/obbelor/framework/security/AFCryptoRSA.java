/*
 * Holds one RSA key pair loaded from files and uses it with PKCS#1 v1.5 padding. The public key
 * comes from an X.509 certificate and serves encrypt, verify and the block-size query. The private
 * key comes from a PKCS12 store and serves decrypt and sign. A path that starts with the assets
 * keyword is read from the app's assets, and any other path from the file system. Failures are
 * swallowed: loaders return false, byte methods return null, and verify returns false.
 */
package jp.ne.obbelor.framework.security;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;

import jp.ne.obbelor.framework.AFNativeGlue;
import jp.ne.obbelor.framework.helper.AFUtil;

public class AFCryptoRSA {

	/**
	 * Set only by loadPrivateKey, and stays null until it succeeds, so decrypt and sign fail until
	 * then.
	 */
	private PrivateKey _privateKey;
	private PublicKey _publicKey;

	public boolean loadPublicKey(String fullPath) {
		boolean ret = false;
		InputStream stream;

		try {
			if (fullPath.startsWith(AFUtil.ASSETS_KEYWORD)) {
				AssetManager assetManager = AFNativeGlue.getAssetManager();
				// Strips the keyword, leaving the path relative to the assets root.
				stream = assetManager.open(fullPath.substring(AFUtil.ASSETS_KEYWORD.length()));
			} else {
				stream = new FileInputStream(fullPath);
			}

			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate cert = factory.generateCertificate(stream);
			// Closed only on success; an exception from the factory skips this close.
			stream.close();
			// Replaces any key loaded earlier only after the certificate has parsed.
			_publicKey = cert.getPublicKey();
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	public byte[] encrypt(byte[] clear) {
		byte[] enc = null;

		try {
			Cipher enc_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			enc_cipher.init(Cipher.ENCRYPT_MODE, _publicKey);
			enc = enc_cipher.doFinal(clear);
		} catch (Exception e) {
		}
		return enc;
	}

	// The signature is the data encrypted with the private key; decrypt it and compare
	public boolean verify(byte[] clear, byte[] sign) {
		boolean ret = false;

		try {
			Cipher dec_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			dec_cipher.init(Cipher.DECRYPT_MODE, _publicKey);

			// The public key undoes the transformation that sign made with the private key, giving
			// back the signed bytes.
			byte[] dec = dec_cipher.doFinal(sign);

			// Matches only if the signature was made over exactly these bytes; a mismatch in
			// length or content gives false.
			ret = Arrays.equals(clear, dec);
		} catch (Exception e) {
		}
		return ret;
	}

	public int getPublicKeyBlockSize() {
		int size = -1;

		if (_publicKey instanceof RSAKey) {
			RSAKey key = (RSAKey) _publicKey;
			// Modulus length in bytes, for example 2048 bits gives 256. Returns -1 when no RSA
			// public key is loaded.
			size = key.getModulus().bitLength() / 8;
		}

		return size;
	}

	public boolean loadPrivateKey(String fullPath, String pass) {
		boolean ret = false;

		try {
			InputStream stream;

			if (fullPath.startsWith(AFUtil.ASSETS_KEYWORD)) {
				AssetManager assetManager = AFNativeGlue.getAssetManager();
				stream = assetManager.open(fullPath.substring(AFUtil.ASSETS_KEYWORD.length()));
			} else {
				stream = new FileInputStream(fullPath);
			}

			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(stream, pass.toCharArray());
			stream.close();

			String alias;
			Enumeration<String> aliases = store.aliases();

			// Only the first alias is used. A store with no entries throws here, which is caught
			// and gives false.
			alias = aliases.nextElement();
			// The store password also serves as the key password.
			_privateKey = (PrivateKey) store.getKey(alias, pass.toCharArray());

			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	public byte[] decrypt(byte[] enc) {
		byte[] dec = null;

		try {
			Cipher dec_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			dec_cipher.init(Cipher.DECRYPT_MODE, _privateKey);
			dec = dec_cipher.doFinal(enc);
		} catch (Exception e) {
		}
		return dec;
	}

	public byte[] sign(byte[] clear) {
		byte[] enc = null;

		try {
			Cipher enc_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Pairs with verify, which recovers these bytes with the public key.
			enc_cipher.init(Cipher.ENCRYPT_MODE, _privateKey);
			enc = enc_cipher.doFinal(clear);
		} catch (Exception e) {
		}
		return enc;
	}

};
