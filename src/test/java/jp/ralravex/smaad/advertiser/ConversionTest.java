/*
 * Drives the advertiser SDK's install conversion end to end under Robolectric. An install-referrer
 * broadcast, manifest meta-data settings and SPSmaad's onCreate and onResume start it, and each
 * test then waits on the SDK's shared preference flags and checks the requests the ad server
 * received. The helpers below set up those inputs. The server's answers and its list of requests
 * last for the whole test, so later checks also see requests made by earlier rounds.
 */
package jp.ralravex.smaad.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.ne.obbelor.googleplay_toyfli.MainActivity;
import jp.ralravex.smaad.SdkTestBase;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.conversion.receiver.SPConversionInstallReceiver;
import jp.ralravex.smaad.util.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConversionTest extends SdkTestBase {

    /**
     * Idling the main looper makes the broadcast reach the SDK's receiver before this method
     * returns; without it the referrer might not yet be stored when the SDK starts.
     */
    private void sendReferrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(app.getMainLooper()).idle();
    }

    /** The SDK's settings in the app's manifest meta-data. */
    private void settings(String... keysAndValues) {
        // Arguments go in key, value pairs: settings("A", "1", "B", "2") puts A=1 and B=2, and an
        // odd count throws on the last key's missing value.
        Bundle meta = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            meta.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The new bundle replaces all earlier meta-data, so each call sets the whole list of
        // settings at once.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    }

    private void restart(String referrer) {
        // Clearing the preferences first keeps an earlier round's ended or disabled flag from
        // stopping the next round in the same test.
        prefs().edit().clear().commit();
        if (referrer != null) {
            sendReferrer(referrer);
        }
        // The referrer, when given, is broadcast before onCreate so the SDK finds it already
        // stored; a null referrer starts the SDK with none.
        new SPSmaad(app).onCreate();
    }

    @Test
    public void startPingsTheStoredReferrer() {
        sendReferrer("smaad__abc");
        // No SPSmaad is built in this test: the conversion awaited below follows from setting up
        // MainActivity alone.
        Robolectric.buildActivity(MainActivity.class).setup();
        await("the conversion", () -> pref("smaad_ended_init_conversion"));

        String pkg = app.getPackageName();
        String mi = DeviceInfo.getUuid(app, false);
        Uri check = requests("/ping/didconversion", 1).get(0);
        assertEquals(mi, check.getQueryParameter("mi"));
        assertEquals(pkg, check.getQueryParameter("pk"));
        assertEquals(pkg, requests("/api/natural_inflow/inflowCheck.php", 1).get(0).getQueryParameter("pid"));
        Uri ping = requests("/ping/referrer", 1).get(0);
        assertEquals("smaad__abc", ping.getQueryParameter("affid"));
        assertEquals("4.0.6", ping.getQueryParameter("v"));
        assertEquals(SPConversionManager.getUID(app), ping.getQueryParameter("uu"));
        assertEquals(mi, ping.getQueryParameter("mi"));
        assertEquals("1.0", ping.getQueryParameter("app_version"));
        assertTrue(pref("smaad_lanched_conversion"));
        assertFalse(pref("smaad_disable_conversion"));
        // no time server is reachable: the local clock stands
        assertTrue(Math.abs(System.currentTimeMillis() - SPConversionManager.getInitConversionEndedDate(app)) < 60000);
    }

    @Test
    public void siteOpenRoutesOpenTheBrowser() {
        String mi = DeviceInfo.getUuid(app, false);
        settings("SMAAD_APP_ID", "77", "SMAAD_URL", "shop.example/landing");
        // Both routes run in one test, and each clears the preferences so the second does not see
        // the first round's launched flag.
        for (String route : new String[] {"url", "scheme"}) {
            prefs().edit().clear().commit();
            SPSmaad smaad = new SPSmaad(app);
            // Only the scheme route calls setSiteOpenScheme, and it wins over SMAAD_URL: cus and
            // cuh then hold its scheme and host, "myapp" and "open", instead of "http" and the
            // manifest URL.
            if (route.equals("scheme")) {
                smaad.setSiteOpenScheme("77", "myapp", "open");
            }
            smaad.onCreate();
            // A one-slot array lets the polled lambda keep the started Intent, since a lambda can
            // only capture effectively final locals.
            Intent[] browser = new Intent[1];
            await("the browser", () -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null);

            Uri uri = browser[0].getData();
            assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
            assertEquals("/pingFromAppliRdr.php", uri.getPath());
            assertEquals("77", uri.getQueryParameter("appid"));
            assertEquals(app.getPackageName(), uri.getQueryParameter("pkid"));
            assertEquals(route.equals("url") ? "http" : "myapp", uri.getQueryParameter("cus"));
            assertEquals(route.equals("url") ? "shop.example/landing" : "open", uri.getQueryParameter("cuh"));
            assertEquals(SPConversionManager.getUID(app), uri.getQueryParameter("uu"));
            assertEquals(mi, uri.getQueryParameter("di"));
            assertTrue(pref("smaad_lanched_conversion"));
        }
    }

    @Test
    public void eachResumeAfterTheFirstChecksTheLaunchedConversion() {
        server.answer("/ping/didconversion", "2");
        // The launched flag is set in advance, so onCreate runs the launched-conversion check at
        // once (count 1); per the test name, the first onResume adds nothing and the second brings
        // the count to 2.
        prefs().edit().clear().putBoolean("smaad_lanched_conversion", true).commit();
        SPSmaad smaad = new SPSmaad(app);
        smaad.onCreate();
        await("the check at start", () -> prefs().getInt("smaad_lanched_conversion_count", 0) == 1);
        smaad.onResume();
        smaad.onResume();
        await("the check on resume", () -> prefs().getInt("smaad_lanched_conversion_count", 0) == 2);
    }

    @Test
    public void duplicateOrNaturalInflowAnswersStopTheConversion() {
        // Answer "1" ends the conversion without marking it launched; in the second round, "0"
        // with inflowCheck "0" and SMAAD_CHECK_NATURALINFLOW set disables it instead.
        server.answer("/ping/didconversion", "1");
        restart("smaad__abc");
        await("the conversion ended", () -> pref("smaad_ended_init_conversion"));
        assertFalse(pref("smaad_lanched_conversion"));

        server.answer("/ping/didconversion", "0");
        server.answer("/api/natural_inflow/inflowCheck.php", "0");
        settings("SMAAD_CHECK_NATURALINFLOW", "true");
        restart("smaad__abc");
        await("the conversion disabled", () -> pref("smaad_disable_conversion"));
        assertFalse(pref("smaad_lanched_conversion"));
        // The request list spans both rounds, so this shows neither round sent a referrer ping.
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("/ping/referrer")));
    }

    @Test
    public void refusedOrUnreachableReferrerPingDisablesTheConversion() throws Exception {
        // With every answer a 403 the referrer ping still goes out, but the conversion is disabled
        // rather than ended; with the server stopped the host is unreachable, and the result is
        // the same.
        server.forbid(true);
        restart("smaad__abc");
        await("the conversion disabled", () -> pref("smaad_disable_conversion"));
        requests("/ping/referrer", 1);
        assertFalse(pref("smaad_ended_init_conversion"));

        server.stop();
        restart("smaad__abc");
        await("the conversion disabled", () -> pref("smaad_disable_conversion"));
        assertFalse(pref("smaad_ended_init_conversion"));
    }

    @Test
    public void installReferrerConvertsOnceTheReferrerRouteHasRun() {
        // A referrer that arrives before the SDK starts is only stored; nothing is launched yet.
        sendReferrer("smaad__early");
        assertEquals("smaad__early", SPConversionInstallReceiver.getInstallReferrer(app));
        assertFalse(pref("smaad_lanched_conversion"));

        restart(null);
        // The SDK starts with no referrer and sets smaad_referrer_sending; a referrer sent after
        // that is the one converted, so affid carries smaad__late.
        await("the referrer route", () -> pref("smaad_referrer_sending"));
        sendReferrer("smaad__late");
        await("the conversion", () -> pref("smaad_ended_init_conversion"));
        assertEquals("smaad__late", requests("/ping/referrer", 1).get(0).getQueryParameter("affid"));

        restart(null);
        await("the referrer route", () -> pref("smaad_referrer_sending"));
        // A referrer such as utm_source=other disables the conversion instead; the single referrer
        // ping counted is the one from the smaad__late round.
        sendReferrer("utm_source=other");
        await("the conversion disabled", () -> pref("smaad_disable_conversion"));
        assertEquals(1, requests("/ping/referrer", 1).size());
    }
}
