/*
 * Tests remote-notification registration and incoming push handling under Robolectric. register
 * clears the captured log, calls AFRemoteNotification.registerRemoteId and returns the engine call
 * that EngineLog.await finds for the given prefix. push broadcasts a receive intent carrying the
 * app's package as category and drains the main looper so the receiver runs. It then runs the
 * service that the receiver started by hand, because Robolectric only records started services.
 * The first test covers four registration cases: services missing, success, a reused stored id,
 * and a stale stored version. The second test checks that only a plain message posts a
 * notification.
 */
package jp.ne.obbelor.framework.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AFRemoteNotificationTest {
    /**
     * Prefixes of the logged engine calls; a full entry is prefix, argument, then ")".
     */
    private static final String FAILED = "nativeErrorRegisterRemoteId(";
    private static final String REGISTERED = "nativeRegisteredRemoteId(";

    private Application app;

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
    }

    private String register(boolean isShowAlert, String report) {
        // Drops earlier log entries so the report awaited below comes from this call and not from
        // an earlier registration in the same test.
        ShadowLog.clear();
        AFRemoteNotification.registerRemoteId(isShowAlert, "4711");
        return EngineLog.await(report);
    }

    private void push(String type, String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        intent.putExtra("message_type", type).putExtra("message", message);
        app.sendBroadcast(intent);
        // Idling runs the receiver, which queues the service start that getNextStartedService
        // reads next.
        ShadowLooper.idleMainLooper();
        Robolectric.buildIntentService(AFNotificationService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
    }

    @Test
    public void registersOnceWithPlayServicesAndReportsToEngine() {
        // No services package is installed, so registration reports the reason text, and because
        // isShowAlert is true it also shows the dialog checked next.
        assertEquals(FAILED + "No running PlayServices.)", register(true, FAILED));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google Play services are missing on this device.", shadowOf(dialog).getMessage());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Once a package with the services name is installed, the next registration succeeds and
        // reports an id.
        shadowOf(app.getPackageManager()).installPackage(gms);
        String registered = register(false, REGISTERED);
        // Cuts the prefix and the closing ")"; for example "nativeRegisteredRemoteId(abc)" yields
        // "abc", which must equal the id stored in preferences.
        String id = registered.substring(REGISTERED.length(), registered.length() - 1);
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString("AMB_KEY_REG_ID", null));

        // With the package removed, registration still reports the same id, so the stored id is
        // reused without the services.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        assertEquals(registered, register(false, REGISTERED));
        // A stored version of -1 no longer matches, so the stored id is not reused, and with the
        // services gone registration fails.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AMB_KEY_REG_VER", -1).commit();
        assertEquals(FAILED + "No running PlayServices.)", register(false, FAILED));
    }

    @Test
    public void pushMessagePostsNotification() {
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Error and deleted-message types must post nothing, as the count of 0 confirms.
        push("send_error", "x");
        push("deleted_messages", "y");
        assertEquals(0, notes.size());
        push(null, "New stage!");
        // The message notification is looked up under this id with no tag.
        Notification n = notes.getNotification(-2147483647);
        assertEquals("New stage!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Toyfli", n.extras.getString(Notification.EXTRA_TITLE));
    }
}
