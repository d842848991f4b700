/*
 * Checks SPManager's static switches in a plain Robolectric test: three ways the image disk cache
 * under the cache folder gets deleted, and that turning log output off hides a log line that shows
 * again once output is back on.
 */
package jp.ralravex.smaad.advertiser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.daily.SPDailyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SPManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes an empty file in the SDK's image cache folder, recreating the folder if a deletion
     * removed it; the assert fails if the file already exists, so each call needs the previous
     * file gone.
     */
    private File cachedImage() throws Exception {
        File image = new File(app.getCacheDir(), "smaadimagecache/cache_1");
        image.getParentFile().mkdirs();
        assertTrue(image.createNewFile());
        return image;
    }

    @Test
    public void diskCacheIsDeletedWhenAskedDisabledOrGivenNoCapacity() throws Exception {
        File image = cachedImage();
        // Turning the cache on with a capacity of 1024 leaves existing files in place;
        // deleteDiskCache then removes the whole folder, not just its files.
        SPManager.setUseDiskCache(app, true);
        SPManager.setDiskCacheCapacity(app, 1024);
        assertTrue(image.exists());
        SPManager.deleteDiskCache(app);
        assertFalse(image.getParentFile().exists());

        image = cachedImage();
        SPManager.setUseDiskCache(app, false);
        assertFalse(image.exists());
        image = cachedImage();
        SPManager.setDiskCacheCapacity(app, 0);
        assertFalse(image.exists());
    }

    @Test
    public void logOutputCanBeTurnedOff() {
        // With the conversion disabled, sendConversion logs "disable initial conversion", a line
        // easy to look for. ShadowLog keeps the log for the whole test, and the first check has
        // shown that line absent, so the second check finds only the line written after output was
        // turned back on.
        SPConversionManager.setDisableConversion(app, true);
        SPManager.setOutputLog(false);
        SPDailyManager.sendConversion(app);
        SPManager.setOutputLog(true);
        assertFalse(ShadowLog.getLogsForTag("SmaadSDK").stream().anyMatch(l -> l.msg.equals("disable initial conversion")));
        SPDailyManager.sendConversion(app);
        assertTrue(ShadowLog.getLogsForTag("SmaadSDK").stream().anyMatch(l -> l.msg.equals("disable initial conversion")));
    }
}
