/*
 * Checks that the device id from DeviceInfo.getUuid is written to app storage in encrypted form
 * and read back from there once UniversalStorage's in-memory state is cleared.
 */
package jp.ralravex.smaad.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

import jp.ralravex.smaad.util.crypto.StringCipher;
import jp.ralravex.smaad.util.storage.UniversalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** UniversalStorage keeps its folders and values for the process: start it afresh. */
    private static void restartStorage() throws Exception {
        // Clears the static fields dirs and cache through reflection; each must be a Map or a
        // Collection, or the cast fails.
        for (String name : new String[] {"dirs", "cache"}) {
            Field field = UniversalStorage.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((Collection<?>) value).clear();
            }
        }
    }

    @Test
    public void deviceIdIsKeptEncryptedAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        restartStorage();
        String id = DeviceInfo.getUuid(app, false);
        assertEquals(40, id.length());

        // The file is named by the decimal String.hashCode of "uuid" under the Universally folder;
        // its text must not hold the id in plain form but must decrypt to it with StringCipher.
        File file = new File(app.getFilesDir(), "Universally/" + "uuid".hashCode());
        String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertFalse(stored.contains(id));
        assertEquals(id, StringCipher.decrypt(stored));

        // With the in-memory copies cleared, the second call cannot take the id from memory and
        // must get it from the stored file.
        restartStorage();
        assertEquals(id, DeviceInfo.getUuid(app, false));
    }
}
