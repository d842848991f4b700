/*
 * Checks AFNativeGlue's static services against a launched MainActivity. These cover storage
 * paths, app metadata, device ID, user agent, key-value storage, localized strings, frame timing,
 * URL opening and a message box raised from another thread.
 */
package jp.ne.obbelor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;

import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AFNativeGlueTest {
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void infoAndStorageForTheEngine() {
        assertEquals(activity.getFilesDir().getAbsolutePath(), AFNativeGlue.getWritablePath());
        assertEquals(activity.getCacheDir().getAbsolutePath(), AFNativeGlue.getTmpPath());
        assertEquals("Toyfli", AFNativeGlue.getAppName());
        assertEquals("googleplay_toyfli", AFNativeGlue.getAppProduct());
        assertEquals("1.0", AFNativeGlue.getAppVersion());
        assertEquals(1, AFNativeGlue.getAppCode());
        // makeNominalID must return the ANDROID_ID set here.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", AFNativeGlue.makeNominalID());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("docomo");
        // The carrier name is upper-cased into the agent, so docomo becomes DOCOMO. A non-null
        // argument is appended after a slash, and null adds nothing.
        String ua = "googleplay_toyfli/1.0(" + Build.MODEL + "; Android OS " + Build.VERSION.RELEASE
                + ")/AMBITION_UA/Android-DOCOMO";
        assertEquals(ua + "/game", AFNativeGlue.createUserAgent("game"));
        assertEquals(ua, AFNativeGlue.createUserAgent(null));
        // A missing key yields the given default until a value is stored.
        assertEquals("none", AFNativeGlue.getStringForKey("k", "none"));
        AFNativeGlue.setStringForKey("k", "v");
        assertEquals("v", AFNativeGlue.getStringForKey("k", "none"));
        assertEquals("Quit the game?", AFNativeGlue.localizedString("AJ_MAc_QuitMessage"));
        // The frame interval is 33 ms by default; after setFps(60) it is 16, which is 1000 / 60
        // truncated.
        assertEquals(33, AFNativeGlue.getFrameInterval());
        AFNativeGlue.setFps(60);
        assertEquals(16, AFNativeGlue.getFrameInterval());
    }

    @Test
    public void openUrlStartsTheBrowser() {
        AFNativeGlue.openUrl("http://example.com/page");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/page", intent.getDataString());
        // Both bits of the 0x40800000 mask must be set.
        assertEquals(0x40800000, intent.getFlags() & 0x40800000);
    }

    @Test
    public void messageBoxFromTheEngineThreadShowsWithOk() throws Exception {
        // Requests the box off the main thread, then joins and idles so the posted dialog is
        // shown.
        Thread engine = new Thread(() -> AFNativeGlue.showMessageBox("Title", "Body"));
        engine.start();
        engine.join();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Body", shadowOf(dialog).getMessage().toString());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
