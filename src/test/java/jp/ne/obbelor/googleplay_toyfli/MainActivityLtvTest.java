/*
 * Checks that LTV reports made through MainActivity's static calls end up in the SDK's log
 * database, and that a report made right after a send is held back. unsentLogs lists the unsent
 * rows as "scene#ltvCount".
 */
package jp.ne.obbelor.googleplay_toyfli;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.ralravex.smaad.advertiser.ltv.db.LtvLogDatabase;
import jp.ralravex.smaad.util.prefs.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLtvTest {
    private static final String LAST_SEND = "smaad_ltv_last_send_time";
    private Activity activity;

    /** The engine's call, then a wait until the report's send try is over. */
    private void report(Runnable call) throws Exception {
        // Resetting the last send time to 0 lets the poll below see a new write, and also lifts
        // the hold that blocks a report right after a send.
        Preferences.putLong(activity, LAST_SEND, 0);
        // Runs the call on its own thread, as the engine would, and joins it before polling.
        Thread engine = new Thread(call);
        engine.start();
        engine.join();
        // Polls at most 250 times 20 ms, about 5 s, and stops early once a send time is written;
        // on timeout it returns without failing.
        for (int i = 0; i < 250 && Preferences.getLong(activity, LAST_SEND, 0) == 0; i++) {
            Thread.sleep(20);
        }
    }

    private List<String> unsentLogs() {
        List<String> logs = new ArrayList<>();
        LtvLogDatabase db = new LtvLogDatabase(activity);
        try (Cursor c = db.queryUnsentLogs()) {
            while (c.moveToNext()) {
                logs.add(c.getString(c.getColumnIndex("scene")) + "#" + c.getInt(c.getColumnIndex("ltvCount")));
            }
        } finally {
            db.close();
        }
        return logs;
    }

    @Test
    public void ltvReportsFromTheEngineAreLoggedAndThrottled() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        report(MainActivity::SPLTVreportLTV1);
        // After the send attempt, the first report stays as an unsent row with count 1.
        assertEquals(List.of("ltv1#1"), unsentLogs());

        // Called straight after a send without the reset, so nothing new is logged.
        MainActivity.SPLTVreportLTV2();
        assertEquals(List.of("ltv1#1"), unsentLogs());

        // After the reset, the second report is logged with count 2.
        report(MainActivity::SPLTVreportLTV2);
        assertEquals(List.of("ltv1#1", "ltv2#2"), unsentLogs());
    }
}
