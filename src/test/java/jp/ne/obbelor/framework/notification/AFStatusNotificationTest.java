/*
 * Tests scheduled local notifications. AFStatusNotification.schedule stores a tag:message row in
 * status_notification and sets one RTC alarm per tag. Firing that alarm reaches
 * AFNotificationService, which posts the message under the tag with id 1. cancel(tag) removes that
 * tag's row, alarm and shown notification, and cancel() removes everything. rows() reads the table
 * back, and fire() replays what the system would do when an alarm goes off.
 */
package jp.ne.obbelor.framework.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;

import jp.ne.obbelor.framework.helper.AFSQLite;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;
import jp.ne.obbelor.googleplay_toyfli.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AFStatusNotificationTest {
    private MainActivity activity;
    private Application app;
    private AFStatusNotification status;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        status = new AFStatusNotification(activity);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String rows() {
        AFSQLite db = new AFSQLite(app);
        // group_concat folds every row into one comma-joined "tag:msg" string and yields null for
        // an empty table, which assertNull(rows()) relies on.
        Cursor c = db.query("SELECT group_concat(tag || ':' || msg) FROM status_notification");
        String rows = c.getString(0);
        c.close();
        db.close();
        return rows;
    }

    /** Fires the alarm as AlarmManager would, then runs the service the receiver started. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // Makes sure the alarm's receiver started the notification service and not some other
        // component before running it.
        assertEquals(AFNotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(AFNotificationService.class, started).create().handleIntent();
    }

    @Test
    public void scheduledAlarmPostsNotificationAndCancelRemovesAll() throws Exception {
        long now = System.currentTimeMillis();
        // The delay is in seconds: 120 should put the alarm about 120000 ms after now.
        status.schedule("daily", 120, "It's time", true);
        assertEquals("daily:It's time", rows());
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The 5000 ms slack covers the time between reading now and the schedule call.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 120_000) < 5_000);

        fire(alarm);
        Notification n = notes.getNotification("daily", 1);
        assertEquals("Toyfli", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("It's time", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        // The last schedule argument was true, so the sound default is on; the weekly check
        // further down shows it off for false.
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification opens MainActivity, declared singleTask, so an already running
        // task is brought forward instead of a second instance being started.
        ActivityInfo target = app.getPackageManager().resolveActivity(tap, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);

        status.schedule("weekly", 600, "Bonus", false);
        // Cancelling daily also removes its shown notification, while the weekly row and alarm
        // stay.
        status.cancel("daily");
        assertNull(notes.getNotification("daily", 1));
        assertEquals("weekly:Bonus", rows());
        assertEquals(1, alarms.getScheduledAlarms().size());

        status.schedule("monthly", 900, "Gift", false);
        // The alarm fired here is the weekly one, as the notification lookup on the next line
        // shows; it was scheduled without sound.
        fire(alarms.getScheduledAlarms().get(0));
        assertEquals(0, notes.getNotification("weekly", 1).defaults & Notification.DEFAULT_SOUND);
        // With no tag, cancel clears notifications, alarms and rows, so rows() returns null.
        status.cancel();
        assertEquals(0, notes.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(rows());

        status.schedule("daily", 60, "Come back", false);
        // Scheduling an existing tag again replaces its row and its alarm instead of adding a
        // second one.
        status.schedule("daily", 60, "Soon", false);
        assertEquals("daily:Soon", rows());
        assertEquals(1, alarms.getScheduledAlarms().size());
        status.cancel("daily");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void laterLaunchKeepsEarlierAlarmsCancellableByTag() {
        status.schedule("weekly_reward", 3600, "Reward", false);
        // A fresh instance, as after a relaunch, must still cancel an alarm set by the earlier
        // one.
        AFStatusNotification relaunched = new AFStatusNotification(activity);
        relaunched.schedule("stamina_full", 600, "Stamina full", false);
        assertEquals(2, alarms.getScheduledAlarms().size());
        relaunched.cancel("weekly_reward");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm that is left carries its tag as the XKEY_TAG extra, which shows the stamina
        // alarm survived.
        Intent left = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("stamina_full", left.getStringExtra(AFStatusNotification.XKEY_TAG));
    }
}
