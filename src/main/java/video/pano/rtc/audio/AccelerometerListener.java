package video.pano.rtc.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import video.pano.rtc.impl.PLogger;

/**
 * Tells from the accelerometer whether the device stands upright (as when held to the ear) or lies
 * flat, so that CallProximityManager can keep the proximity lock off while it lies on a table.
 */
class AccelerometerListener implements SensorEventListener {
    private static final String TAG = "[pano]";

    // Orientation codes; CallProximityManager tests for ORIENTATION_HORIZONTAL.
    private static final int ORIENTATION_UNKNOWN = 0;
    private static final int ORIENTATION_VERTICAL = 1;
    static final int ORIENTATION_HORIZONTAL = 2;

    // Tilt from the flat position, in degrees, above which the device counts as upright.
    private static final double VERTICAL_ANGLE = 50.0;
    // Going upright is reported quickly so the screen turns off as the phone reaches the ear;
    // lying down waits longer so a brief tilt does not release the lock.
    private static final long VERTICAL_DEBOUNCE_MS = 100;
    private static final long HORIZONTAL_DEBOUNCE_MS = 500;

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final OrientationListener mListener;
    /**
     * Debounced delivery always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mEnabled = false;
    // Last orientation delivered to the listener, and the last one computed (maybe still pending).
    private int mOrientation = ORIENTATION_UNKNOWN;
    private int mPendingOrientation = ORIENTATION_UNKNOWN;

    interface OrientationListener {
        void orientationChanged(int orientation);
    }

    AccelerometerListener(Context context, OrientationListener listener) {
        mListener = listener;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor, enable only records the flag.
        mSensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    void enable(boolean enable) {
        if (enable == mEnabled) {
            return;
        }
        // Set before the sensor check, so on a device without an accelerometer a repeated call
        // still returns early.
        mEnabled = enable;
        if (mSensor == null) {
            PLogger.w(TAG, "AccelerometerListener, no accelerometer on this device");
            return;
        }
        if (enable) {
            // Start from unknown so the first computed orientation is always delivered.
            mOrientation = ORIENTATION_UNKNOWN;
            mPendingOrientation = ORIENTATION_UNKNOWN;
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            mSensorManager.unregisterListener(this);
            // Drops a pending delivery so nothing is reported after disabling.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Angle between gravity and the screen's normal: 0 when flat on its back.
        double tilt = Math.toDegrees(Math.atan2(Math.sqrt(x * x + y * y), z));
        int orientation = tilt > VERTICAL_ANGLE ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL;
        // A repeat of the pending result keeps the scheduled delivery, so the debounce timer is
        // not restarted.
        if (orientation == mPendingOrientation) {
            return;
        }
        mPendingOrientation = orientation;
        mHandler.removeCallbacksAndMessages(null);
        // Returning to the delivered orientation within the debounce cancels the change and
        // reports nothing.
        if (orientation != mOrientation) {
            long delay = orientation == ORIENTATION_VERTICAL ? VERTICAL_DEBOUNCE_MS : HORIZONTAL_DEBOUNCE_MS;
            mHandler.postDelayed(() -> {
                mOrientation = orientation;
                mListener.orientationChanged(orientation);
            }, delay);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
