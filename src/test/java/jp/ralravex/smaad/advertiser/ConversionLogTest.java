/*
 * Tests the SDK's four conversion kinds: daily, frequency, in-app purchase and LTV. Each send
 * writes a log row, and the row goes once the server answers, with either success or 403. sent
 * waits for exactly count requests to a conversion path and checks that the last one carries the
 * SDK's UID. Some cases are set up by editing the SDK's preferences directly; the last test checks
 * that the SDK resends rows left by failed sends when it starts.
 */
package jp.ralravex.smaad.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.CookieManager;

import example.adnetwork.AdServer;

import java.util.List;

import jp.ne.obbelor.googleplay_toyfli.MainActivity;
import jp.ralravex.smaad.SdkTestBase;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.daily.SPDailyManager;
import jp.ralravex.smaad.advertiser.frequency.SPFrequencyManager;
import jp.ralravex.smaad.advertiser.iap.SPIAPManager;
import jp.ralravex.smaad.advertiser.ltv.SPLTVManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ConversionLogTest extends SdkTestBase {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void converted() {
        // Marks the initial conversion as done before each test, and again after tests clear the
        // preferences.
        SPConversionManager.setEndedInitConversion(app, true);
    }

    private void awaitRows(String database, String table, long count) {
        await(count + " rows in " + table, () -> rows(database, table) == count);
    }

    private Uri sent(String mpo, int count) {
        // requests waits for at least count; the assertion makes the number exact.
        List<Uri> sent = requests("/mpoFromAppli.php?mpo=" + mpo + "&pf=android", count);
        assertEquals(count, sent.size());
        Uri last = sent.get(count - 1);
        assertEquals(SPConversionManager.getUID(app), last.getQueryParameter("uu"));
        return last;
    }

    @Test
    public void dailyIsSentOnceADayAndFinishesOn403() {
        SPDailyManager.sendConversion(app);
        assertEquals("1", sent("daily", 1).getQueryParameter("count"));
        // A successful send removes the log row; a second send on the same day logs a message and
        // makes no request.
        awaitRows("smaad.daily.log.db", "dailyConversionLog", 0);
        SPDailyManager.sendConversion(app);
        awaitLog("same before daily conversion");

        // Removing the stored day makes the next send look like a later day.
        prefs().edit().remove("smaad_daily_conversion_before_monthday").commit(); // a day later
        server.forbid(true);
        // With the server answering 403, the request still goes out with count 2, but daily ends:
        // the finish flag is set, the row is dropped and later calls send nothing.
        SPDailyManager.sendConversion(app);
        assertEquals("2", sent("daily", 2).getQueryParameter("count"));
        await("daily finished", () -> pref("smaad_finish_daily_conversion"));
        awaitRows("smaad.daily.log.db", "dailyConversionLog", 0);
        SPDailyManager.sendConversion(app);
        awaitLog("finished daily conversion");
        sent("daily", 2);
    }

    @Test
    public void dailyStopsThirtyDaysAfterTheFirstConversion() {
        // A first conversion 20 days back still allows a daily send.
        prefs().edit().putLong("smaad_lanched_conversion_time", System.currentTimeMillis() - 20 * DAY).commit();
        SPDailyManager.sendConversion(app);
        sent("daily", 1);

        prefs().edit().remove("smaad_daily_conversion_before_monthday")
                .putLong("smaad_lanched_conversion_time", System.currentTimeMillis() - 31 * DAY).commit();
        SPDailyManager.sendConversion(app);
        await("daily finished", () -> pref("smaad_finish_daily_conversion"));
        sent("daily", 1);
    }

    @Test
    public void frequencyIsSentThirtyOneTimesAndFinishesOn403() {
        // A stored count of 30 makes the next send the 31st, after which the next call ends
        // frequency without a request.
        prefs().edit().putInt("smaad_frequency_conversion_number", 30).commit();
        SPFrequencyManager.sendConversion(app);
        assertEquals("31", sent("freq", 1).getQueryParameter("count"));
        awaitRows("smaad.frequency.log.db", "frequencyConversionLog", 0);
        SPFrequencyManager.sendConversion(app);
        await("frequency finished", () -> pref("smaad_finish_frequency_conversion"));
        sent("freq", 1);

        prefs().edit().clear().commit();
        converted();
        // After clearing, the first send gets a 403, which ends frequency and drops its row.
        server.forbid(true);
        SPFrequencyManager.sendConversion(app);
        sent("freq", 2);
        await("frequency finished", () -> pref("smaad_finish_frequency_conversion"));
        awaitRows("smaad.frequency.log.db", "frequencyConversionLog", 0);
    }

    @Test
    public void iapSendsChargeTypesOneToTenAndDropsThe403dLog() {
        // Charge types 0 and 11 are outside 1 to 10 and send nothing, so 10 is the only request.
        SPIAPManager.sendConversion(app, 0);
        SPIAPManager.sendConversion(app, 11);
        SPIAPManager.sendConversion(app, 10);
        assertEquals("10", sent("iap", 1).getQueryParameter("charge_type"));
        awaitRows("smaad.iap.log.db", "iapConversionLog", 0);

        server.forbid(true);
        // A 403 drops the IAP row but does not stop later sends.
        SPIAPManager.sendConversion(app, 1);
        assertEquals("1", sent("iap", 2).getQueryParameter("charge_type"));
        awaitRows("smaad.iap.log.db", "iapConversionLog", 0);
    }

    @Test
    public void ltvReportsAreRateLimitedWindowedAndEndedByTheServer() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.SPLTVreportLTV1();
        Uri ltv = requests("/ltvFromAppli.php", 1).get(0);
        assertEquals("ltv1", ltv.getQueryParameter("report"));
        // The first report is sent as ltv1 with cnt 1.
        assertEquals("1", ltv.getQueryParameter("cnt"));
        assertEquals(SPConversionManager.getUID(app), ltv.getQueryParameter("uu"));
        await("the send time", () -> prefs().getLong("smaad_ltv_last_send_time", 0) != 0);
        awaitRows("smaad.ltv.log.db", "ltvLog", 0);
        // A report straight after a send is held back, as the logged limit message shows.
        MainActivity.SPLTVreportLTV2();
        awaitLog("exceeded the limit of send ltv.");

        // With the send time removed and the start date set to just before now, the next report
        // ends LTV: both the finish and the disable flags get set.
        prefs().edit().remove("smaad_ltv_last_send_time").putLong("smaad_init_ltv_date", System.currentTimeMillis() - 1).commit();
        SPLTVManager.reportLTV2(app);
        await("ltv finished", () -> pref("smaad_finish_ltv_conversion"));
        assertTrue(pref("smaad_disable_ltv_conversion"));

        prefs().edit().clear().commit();
        converted();
        // The server answers "2" on the LTV path; after a withdrawal report, LTV ends and its row
        // is dropped.
        server.answer("/ltvFromAppli.php", "2");
        SPLTVManager.reportWithdrawal(app);
        assertEquals("withdrawal", requests("/ltvFromAppli.php", 2).get(1).getQueryParameter("report"));
        await("ltv finished", () -> pref("smaad_finish_ltv_conversion"));
        awaitRows("smaad.ltv.log.db", "ltvLog", 0);
    }

    @Test
    public void unsentLogsAreSentWhenTheSdkStartsAfterTheConversion() throws Exception {
        // With the server down, every send fails and leaves one row per kind; "AP" is the word the
        // SDK logs for IAP.
        server.stop();
        SPDailyManager.sendConversion(app);
        SPFrequencyManager.sendConversion(app);
        SPIAPManager.sendConversion(app, 2);
        SPLTVManager.reportLTV1(app);
        for (String kind : new String[] {"daily", "frequency", "AP", "ltv"}) {
            awaitLog("failed to send " + kind + ".");
        }
        assertEquals(1, rows("smaad.daily.log.db", "dailyConversionLog"));
        assertEquals(1, rows("smaad.frequency.log.db", "frequencyConversionLog"));
        assertEquals(1, rows("smaad.iap.log.db", "iapConversionLog"));
        assertEquals(1, rows("smaad.ltv.log.db", "ltvLog"));

        AdServer back = new AdServer();
        back.start();
        try {
            // Starting the SDK resends all four rows: exactly four non-ping requests empty every
            // table, the initial conversion is logged as already done, and a cookie holding the
            // UID is set.
            new SPSmaad(app).onCreate();
            awaitRows("smaad.daily.log.db", "dailyConversionLog", 0);
            awaitRows("smaad.frequency.log.db", "frequencyConversionLog", 0);
            awaitRows("smaad.iap.log.db", "iapConversionLog", 0);
            awaitRows("smaad.ltv.log.db", "ltvLog", 0);
            assertEquals(4, back.requests().stream().filter(r -> !r.startsWith("/ping/")).count());
            awaitLog("already conversion.");
            assertEquals("smaadltv_app=" + SPConversionManager.getUID(app), CookieManager.getInstance().getCookie("adnetwork.example"));
        } finally {
            back.stop();
        }
    }
}
