/*
 * Runs ARDownloadService by hand after ARDownloadService.start queues it. It counts the engine
 * calls it makes and checks the notification left once the service is destroyed. A first start
 * with both arguments true leaves a completion notice. A second start with the second argument
 * false leaves no notification at all.
 */
package jp.ne.obbelor.runtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;
import jp.ne.obbelor.googleplay_toyfli.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ARDownloadServiceTest {

    @Test
    public void runsEngineStepsAndPostsCompletion() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Clears the log so the call counts below include only this service run.
        ShadowLog.clear();

        ARDownloadService.start(true, true);
        Intent started = shadowOf(app).getNextStartedService();
        IntentServiceController<ARDownloadService> service =
                Robolectric.buildIntentService(ARDownloadService.class, started).create().handleIntent();
        // One fewer percentage read than step run, five against four, is the pattern the service's
        // loop must keep.
        assertEquals(5, Collections.frequency(EngineLog.calls(), "nativeExecOnce()"));
        assertEquals(4, Collections.frequency(EngineLog.calls(), "nativeGetPercentage()"));
        // The completion notice is checked after destroy.
        service.destroy();
        // Posted under the service's class name as tag, with id 0, and not flagged ongoing, so the
        // user can dismiss it.
        Notification n = notes.getNotification("ARDownloadService", 0);
        assertEquals("Download is complete", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Toyfli", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);

        ARDownloadService.start(true, false);
        Robolectric.buildIntentService(ARDownloadService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent().destroy();
        // Nothing remains after this run, including the earlier completion notice.
        assertEquals(0, notes.size());
    }
}
