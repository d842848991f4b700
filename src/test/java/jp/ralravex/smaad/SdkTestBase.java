/*
 * Base class for SDK tests. It starts an AdServer before each test and stops it after, turns on
 * SDK logging, and gives polling helpers for work done on the SDK's threads. await drains the main
 * looper and polls every 20 ms for up to 10 s, then fails with the given description. requests,
 * awaitLog and rows build their checks on await or on the databases the SDK writes.
 */
package jp.ralravex.smaad;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import example.adnetwork.AdServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.ralravex.smaad.advertiser.SPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The ad server stand-in started for each test, and waits on what the SDK's threads do. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected final AdServer server = new AdServer();
    protected Application app;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Turns on the SDK's log output, which awaitLog reads back through ShadowLog.
        SPManager.setOutputLog(true);
        server.start();
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    protected SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("SmaadPreference", 0);
    }

    protected boolean pref(String key) {
        return prefs().getBoolean(key, false);
    }

    protected static void await(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Idling first runs main-thread callbacks that the SDK's threads have posted.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the test then fails.
                break;
            }
        }
        fail("waited in vain for " + what);
    }

    /** Requests the stand-in received for a path, as urls; waits for the count-th. */
    protected List<Uri> requests(String path, int count) {
        List<Uri> found = new ArrayList<>();
        await(count + " requests to " + path, () -> {
            // Every poll rescans all recorded requests, so the list is rebuilt from empty each
            // time.
            found.clear();
            for (String target : server.requests()) {
                if (target.startsWith(path)) {
                    // A host prefix turns the request target into a full Uri, so callers can use
                    // getQueryParameter.
                    found.add(Uri.parse("https://ad.adnetwork.example" + target));
                }
            }
            // At least count; callers that need an exact number assert the size themselves.
            return found.size() >= count;
        });
        return found;
    }

    protected void awaitLog(String message) {
        // Matches the whole message exactly, under the SmaadSDK tag only.
        await("the log " + message, () -> ShadowLog.getLogsForTag("SmaadSDK").stream().anyMatch(l -> message.equals(l.msg)));
    }

    protected long rows(String database, String table) {
        // Opening read-only throws if the database file does not exist yet, so call this only
        // after the SDK has created it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, table);
        }
    }
}
