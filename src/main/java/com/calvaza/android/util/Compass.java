/*
 * Turns rotation-vector readings into a compass heading from 0 to 360 degrees, rotates an optional
 * needle view to it and forwards it to an optional MapHelper. start registers both sensors and
 * stop unregisters them. The magnetic sensor is used only to check accuracy and to prompt
 * calibration, at most once a minute. The latest heading is kept in static fields, so it can be
 * read without a Compass instance.
 */
package com.calvaza.android.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.calvaza.iwtmaster.R;

public class Compass implements SensorEventListener {

    /**
     * Static, so only the first warning in the process is an alert, and later warnings from any
     * instance are toasts.
     */
    private static int mAccuracyMsgNum = 0;
    private static boolean hasAzimuth = false;
    private static float azimuth = 0;
    private final Sensor rtSensor, mgSensor;
    private final SensorManager sensorManager;
    /**
     * Receives the 4x4 rotation matrix from getRotationMatrixFromVector.
     */
    public final float[] RR;
    private float prevAzimuth = 0;
    /**
     * Degrees the heading must move from prevAzimuth before the needle, the map and the rounded
     * value are updated; smaller jitter is ignored.
     */
    private final float minChange = 1.5f;
    public MapHelper mapHelper;
    public View needle = null;
    /**
     * Stays -1 until an accuracy is known, which lets onSensorChanged trigger one early check.
     */
    public int mAccuracy = -1;
    private long lastMsgTime = 0;
    private final float[] orientation = new float[3];

    public Compass(final Context ctx) {
        RR = new float[16];

        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        
        rtSensor = sensorManager.getDefaultSensor(
                Sensor.TYPE_ROTATION_VECTOR);

        mgSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setMapHelper(final MapHelper mapHelper) {
        this.mapHelper = mapHelper;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

        //A view containing a compass image.
        if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD || needle == null) return;

        mAccuracy = accuracy;

        //The values returned by this sensor cannot be trusted because the device needs to be calibrated.
        final boolean dangerState = (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE);

        //This sensor's accuracy is low and may be improved by calibration.
        final boolean warningState = (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW);

        //If accuracy is Unreliable (0) or Low (1) -> send message.
        if ((dangerState || warningState) && SystemClock.elapsedRealtime() - lastMsgTime >= 60000) {
            lastMsgTime = SystemClock.elapsedRealtime();
            try {
                final Context ctx = needle.getContext();
                if (++mAccuracyMsgNum == 1)
                    Utils.Show.showAlertDialog(ctx, ctx.getString(R.string.compass_calibration_suggestion));
                else
                    Utils.Show.showToast(ctx, ctx.getString(R.string.compass_calibration_needed));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {

        synchronized (this) {

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(RR, event.values.clone());
                SensorManager.getOrientation(RR, orientation);
                // orientation[0] is the azimuth in radians from -π to π; adding 360 and taking the
                // remainder maps it into 0 to 360, so -90 becomes 270.
                final float gradation = (((float) Math.toDegrees(orientation[0])) + 360) % 360;

                processOrientation(gradation, event);

            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // If no accuracy callback has arrived and the event's accuracy is below high (3),
                // the check runs once from the event itself.
                if (mAccuracy == -1 && event.accuracy < 3) {
                    Utils.printMsg("onSensorChanged()@event.accuracy=" + event.accuracy);
                    onAccuracyChanged(event.sensor, event.accuracy);
                }
            }
        }
    }

    public static boolean hasAzimuth() {
        return hasAzimuth;
    }

    public static float getAzimuth() {
        return azimuth;
    }

    public void processOrientation(float gradation, SensorEvent event) {

        Compass.hasAzimuth = true;
        Compass.azimuth = gradation;

        // The difference is not wrapped. With prevAzimuth 100, a reading of 101 is ignored while
        // 102 updates everything; a move from 359 to 1 counts as 358 degrees.
        final float change = prevAzimuth - gradation;

        if ((change > minChange) || ((change * -1) > minChange)) {

            Compass.azimuth = (float) Utils.round(gradation, 0);

            if (needle != null) {
                // The angles are negated so the needle turns opposite to the heading. A duration
                // of 0 with fill-after simply sets the new angle.
                final Animation an = new RotateAnimation(-prevAzimuth, -Compass.azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                an.setDuration(0);
                an.setRepeatCount(0);
                an.setFillAfter(true);

                needle.startAnimation(an);
            }

            if (mapHelper != null) mapHelper.onAzimuthChanged(Compass.azimuth);

            prevAzimuth = Compass.azimuth;
        }
    }

    /**
     * Shifts startDegrees by a full turn when the raw difference exceeds 180. For example, start
     * 350 and end 10 give a change of -340, so it returns -10, from which turning to 10 takes 20
     * degrees.
     */
    public static float getShortestRotation(final float startDegrees, final float endDegrees) {
        final double change = endDegrees - startDegrees;
        if (change > 180) return startDegrees + 360;
        else if (change < -180) return startDegrees - 360;
        return startDegrees;
    }

    public void start() {

        if (rtSensor != null)
            sensorManager.registerListener(this, rtSensor, SensorManager.SENSOR_DELAY_UI);
        if (mgSensor != null)
            sensorManager.registerListener(this, mgSensor, SensorManager.SENSOR_DELAY_UI);

        // Without both sensors, the needle is hidden and dropped, so no rotation or accuracy
        // message uses it.
        if (needle != null && (mgSensor == null || rtSensor == null)) {
            needle.setVisibility(View.GONE);
            needle = null;
        }
    }

    public void stop() {
        if (rtSensor != null)
            sensorManager.unregisterListener(this, rtSensor);
        if (mgSensor != null)
            sensorManager.unregisterListener(this, mgSensor);
    }
}
