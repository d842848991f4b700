/*
 * Tests the AES helpers in AFCrypto and RSA key loading, encryption and signing in AFCryptoRSA.
 * The activity is launched first so that asset paths resolve. roundTrip loads a certificate and a
 * PKCS#12 key store, then checks encryption, decryption, signing and verification. copy writes an
 * asset into the cache dir so the same keys also load from an absolute file path.
 */
package jp.ne.obbelor.framework.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AFCryptoTest {
    /**
     * The 9-byte UTF-8 message used by every round trip.
     */
    private static final byte[] CLEAR = "score=100".getBytes(StandardCharsets.UTF_8);
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aesRoundTripAndBadKey() {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] enc = AFCrypto.encryptAES(key, CLEAR);
        // AES output comes in 16-byte blocks, so the 9 input bytes come back as one padded block.
        assertEquals(16, enc.length);
        assertArrayEquals(CLEAR, AFCrypto.decryptAES(key, enc));
        // Five bytes is not a valid AES key length, and both directions return null instead of
        // throwing.
        assertNull(AFCrypto.encryptAES(new byte[5], CLEAR));
        assertNull(AFCrypto.decryptAES(new byte[5], enc));
    }

    private static void roundTrip(AFCryptoRSA rsa, String cert, String p12) {
        // -1 means no public key is loaded yet.
        assertEquals(-1, rsa.getPublicKeyBlockSize());
        assertTrue(rsa.loadPublicKey(cert));
        // A 256-byte block is a 2048-bit key, and RSA ciphertext is always that size, as the next
        // check shows.
        assertEquals(256, rsa.getPublicKeyBlockSize());
        assertTrue(rsa.loadPrivateKey(p12, "secret"));
        byte[] enc = rsa.encrypt(CLEAR);
        assertEquals(256, enc.length);
        assertArrayEquals(CLEAR, rsa.decrypt(enc));
        byte[] sign = rsa.sign(CLEAR);
        assertTrue(rsa.verify(CLEAR, sign));
        // Changing the message must make the same signature fail.
        assertFalse(rsa.verify("score=999".getBytes(StandardCharsets.UTF_8), sign));
    }

    private String copy(String asset) throws Exception {
        File file = new File(activity.getCacheDir(), asset);
        try (InputStream in = activity.getAssets().open(asset)) {
            Files.copy(in, file.toPath());
        }
        return file.getAbsolutePath();
    }

    @Test
    public void rsaKeysFromAssetsAndFromAPath() throws Exception {
        // An "assets/" prefix reads from the app's assets; the second call loads the same keys
        // from copied files.
        roundTrip(new AFCryptoRSA(), "assets/rsa.cer", "assets/rsa.p12");
        roundTrip(new AFCryptoRSA(), copy("rsa.cer"), copy("rsa.p12"));
    }

    @Test
    public void badKeyFilesAreRefused() throws Exception {
        AFCryptoRSA rsa = new AFCryptoRSA();
        // Each failure case: a key store given as a certificate, a missing file, a wrong password,
        // and a certificate given as a key store.
        assertFalse(rsa.loadPublicKey("assets/rsa.p12"));
        assertFalse(rsa.loadPublicKey(activity.getCacheDir() + "/missing.cer"));
        assertFalse(rsa.loadPrivateKey("assets/rsa.p12", "wrong"));
        assertFalse(rsa.loadPrivateKey("assets/rsa.cer", "secret"));
        // After only failed loads, no public key is held and decrypt returns null.
        assertEquals(-1, rsa.getPublicKeyBlockSize());
        assertNull(rsa.decrypt(new byte[256]));
    }
}
