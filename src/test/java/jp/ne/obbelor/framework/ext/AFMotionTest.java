/*
 * Robolectric tests for AFMotion against a shadow SensorManager. With an accelerometer present,
 * start registers AFMotion as a listener and getMotion reports the reading as a unit gravity
 * direction. Without one, start fails and a message box is shown.
 */
package jp.ne.obbelor.framework.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Locale;

import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AFMotionTest {
    private ShadowSensorManager sensors;

    @Before
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sensors = shadowOf(activity.getSystemService(SensorManager.class));
    }

    @Test
    public void accelerometerGravityAsDirection() {
        // The shadow manager has no sensors until one is added, and the second test relies on
        // that.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        AFMotion motion = new AFMotion();
        assertTrue(motion.start());
        assertTrue(sensors.hasListener(motion, accelerometer));
        assertEquals("0,0,0", motion.getMotion());
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {2, 3, 6}).build());
        // Worked example: (2, 3, 6) has length 7, so the expected result is -(2/7), -(3/7),
        // -(6/7), rounded to six decimals.
        assertEquals("-0.285714,-0.428571,-0.857143", motion.getMotion());
        Locale before = Locale.getDefault();
        // German formatting uses a decimal comma, so the unchanged string shows that the output
        // does not follow the default locale; finally restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("-0.285714,-0.428571,-0.857143", motion.getMotion());
        } finally {
            Locale.setDefault(before);
        }
        motion.stop();
        assertFalse(sensors.hasListener(motion));
    }

    @Test
    public void noAccelerometerGivesMessageBoxAndFalse() {
        assertFalse(new AFMotion().start());
        // The dialog is expected to be posted, so the looper must run before it can be found.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accelerometer unavailable", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }
}
