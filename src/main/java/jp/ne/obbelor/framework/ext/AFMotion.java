/*
 * Listens to the first accelerometer and keeps a low-pass-filtered estimate of gravity, which
 * getMotion reports as a unit direction string. start must succeed before any readings arrive.
 * Until the first event, gravity is all zero and getMotion returns "0,0,0". stop unregisters this
 * listener from every sensor.
 */
package jp.ne.obbelor.framework.ext;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;
import java.util.Locale;

import jp.ne.obbelor.amblib.AMBApplication;
import jp.ne.obbelor.framework.AFNativeGlue;

public class AFMotion implements SensorEventListener
{
    private	SensorManager	_sensorMgr;
    private	float[]	_values;
    private	float[]	_gravity;
    private float[] _linearAcceleration;


    /** Creates a new instance of AFMotion */
    public AFMotion()
    {
        this._sensorMgr = (SensorManager)AMBApplication.getCurrActivity().getSystemService(Context.SENSOR_SERVICE);

        this._values = new float[3];
        this._gravity = new float[3];
        this._linearAcceleration = new float[3];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            this._values = event.values;

            extractGravity(this._values, this._gravity, this._linearAcceleration);
        }
    }


    public boolean start()
    {
        boolean retVal = true;

        List<Sensor> sensors = this._sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);

        // With no accelerometer, the user gets a message box, the caller gets false, and no
        // listener is registered.
        if ((sensors.size() > 0))
        {
            this._sensorMgr.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
        }
        else
        {
            retVal = false;
            AFNativeGlue.showMessageBox("", "Accelerometer unavailable");
        }

        return retVal;
    }

    public void stop()
    {
        this._sensorMgr.unregisterListener(this);
    }

    /**
     * Each event moves gravity 20% toward the new reading. Starting from zero with z = 9.8,
     * gravity z becomes 1.96 and then 3.528, and linear z after the first event is 9.8 - 1.96 =
     * 7.84.
     */
    private void extractGravity(float[] values, float[] gravity, float[] linearAcceleration)
    {
        //constant is calculated as  t / (t + dT) : t = low-Pass filter's time constant , dT = event delivery rate
        final float	alpha = 0.8f;

        // Isolate the force of gravity with the low-pass filter.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * values[2];

        // Remove the gravity contribution with the high-pass filter.
        linearAcceleration[0] = values[0] - gravity[0];
        linearAcceleration[1] = values[1] - gravity[1];
        linearAcceleration[2] = values[2] - gravity[2];
    }

    /**
     * Returns gravity divided by its negated length, so each component lies in [-1, 1] with its
     * sign flipped; a resting gravity of (0, 0, 9.8) gives a z of -1.000000.
     */
    public String getMotion()
    {
        String retStr;
        //calculate normalize value of gravity
        double square = this._gravity[0] * this._gravity[0] + this._gravity[1] * this._gravity[1] + this._gravity[2] * this._gravity[2];

        // A zero length, as before the first event, would otherwise divide by zero.
        if (square == 0)
        {
            retStr = "0,0,0";
        }
        else
        {
            //s is rate of gravity value per world gravity
            double s = -1 * Math.sqrt(square);

            retStr = String.format(Locale.US, "%f,%f,%f", this._gravity[0] / s, this._gravity[1] / s, this._gravity[2] / s);
        }

        return retStr;
    }


}
