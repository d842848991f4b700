/*
 * Robolectric tests for AFLocation: each test starts MainActivity, turns the shadowed network
 * provider off, then drives the shadow LocationManager and reads the engine calls AFLocation logs
 * through EngineLog. The first test covers the enable-services dialog when location is off. The
 * second feeds GPS fixes and status changes and checks that nothing more is forwarded once updates
 * are stopped.
 */
package jp.ne.obbelor.framework.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.provider.Settings;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class AFLocationTest {
    private MainActivity activity;
    private ShadowLocationManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Counts exact matches rather than checking presence, so each assertion also catches a call
     * reported twice.
     */
    private long count(String call) {
        return EngineLog.calls().stream().filter(call::equals).count();
    }

    @Test
    public void disabledProviderAsksToEnableIt() {
        // With location off, requestServicesEnabling is expected to return false and post a
        // dialog; idling the looper lets that posted dialog show before it is looked up.
        manager.setLocationEnabled(false);
        AFLocation location = new AFLocation("0xbeef");
        assertFalse(location.requestServicesEnabling());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location", shadowOf(dialog).getTitle());
        assertEquals("Location services are off. Open the settings to turn them on?", shadowOf(dialog).getMessage());
        // Declining must report locationServicesDisabled exactly once.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("locationServicesDisabled(0xbeef)"));

        // In the second round, accepting opens the system location settings. Starting updates
        // while location is still off reports disabled again (count 2) and registers no listener.
        assertFalse(location.requestServicesEnabling());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        location.startUpdatingLocation();
        assertEquals(2, count("locationServicesDisabled(0xbeef)"));
        assertTrue(manager.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fixesAndFailuresReachTheEngineUntilStopped() {
        AFLocation location = new AFLocation("0xcafe");
        // Location is on here, so no dialog is expected and startUpdatingLocation registers with
        // the manager.
        assertTrue(location.requestServicesEnabling());
        location.startUpdatingLocation();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.681236);
        fix.setLongitude(139.767125);
        manager.simulateLocation(fix);
        // The fix is expected to reach the engine with the same six-decimal coordinates it was
        // given.
        assertEquals("locationUpdate(0xcafe,35.681236,139.767125)", EngineLog.await("locationUpdate("));
        // OUT_OF_SERVICE has the value 0, which is why the failure text ends in "gps, 0".
        location.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals(1, count("locationServicesFail(0xcafe,<onStatusChanged> gps, 0)"));
        location.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        // Turning the GPS provider off after an AVAILABLE status is expected to reach the engine
        // as locationServicesDisabled.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("locationServicesDisabled(0xcafe)"));

        // After stop, re-enabling GPS and sending the same fix must leave the update count at 1.
        location.stopUpdatingLocation();
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        manager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("locationUpdate(0xcafe,35.681236,139.767125)"));
    }
}
