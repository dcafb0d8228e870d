/*
 * Handles proximity during a call in one of two ways, chosen once in the constructor. If
 * reflection shows that the proximity-screen-off wake lock level is supported, a wake lock is
 * used; otherwise the default proximity sensor is read directly. startTracking and stopTracking
 * turn the sensor listener, the accelerometer and, on Lollipop or later, a display listener on and
 * off together, and stopTracking ends by releasing the lock. Orientation reports from the
 * accelerometer drive acquiring and releasing the lock. Both the lock path and the sensor path ask
 * the ProximityDirector whether proximity should apply and report the outcome back to it.
 */
package video.pano.rtc.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import video.pano.rtc.base.util.Compatibility;
import video.pano.rtc.impl.PLogger;

class CallProximityManager implements SensorEventListener, AccelerometerListener.OrientationListener {

    private final static String TAG = "CallProximityManager";

    private final SensorManager mSensorManager;
    private Sensor mProximitySensor;

    /**
     * A reading counts as near only if it is non-negative, below 5 and below the sensor's maximum
     * range. For example, a sensor with maximum range 5 that reports only 0 or 5 gives near for 0
     * and far for 5.
     */
    private static final float PROXIMITY_THRESHOLD = 5.0f;

    /**
     * True only while this object is registered with the sensor manager; it prevents double
     * registration and gates onSensorChanged.
     */
    private boolean mProximitySensorTracked = false;

    /**
     * Set again on every registration, so the first event after each registerListener call is
     * skipped.
     */
    private boolean mIsFirstRun = true;

    private ProximityDirector mDirector = null;

    private PowerManager.WakeLock mProximityWakeLock;

    private final AccelerometerListener mAccelerometerManager;
    /**
     * Last orientation from the accelerometer; it stays 0 until the first orientationChanged call.
     */
    private int mOrientation;
    private boolean mAccelerometerEnabled = false;
    /**
     * Passed to release when the device lies flat, so the lock is dropped with the
     * wait-for-no-proximity flag instead of plainly.
     */
    private static final int WAIT_FOR_PROXIMITY_NEGATIVE = PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY;

    /**
     * Static, so the reflective lookup of release(int) is shared by all instances; while it is
     * null, release() without arguments is used.
     */
    private static Method sPowerLockReleaseIntMethod;

    /**
     * Stays null before Lollipop, which is why every use of it is null-checked.
     */
    private ProximityDisplayListener mProximityDisplayListener;

    @SuppressLint("InvalidWakeLockTag")
    CallProximityManager(Context context, ProximityDirector director) {
        PLogger.nd(TAG, "CallProximityManager ctor");
        mDirector = director;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mAccelerometerManager = new AccelerometerListener(context, this);

        if (Compatibility.runningOnLollipopOrHigher()) {
            mProximityDisplayListener = new ProximityDisplayListener(
                    (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE));
        }

        if (powerManager != null) {
            try {
                // The constant is read reflectively; its value serves both as the wake lock level
                // and as the bit tested in the supported-flags mask.
                Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                int proximityScreenOffWakeLock = (Integer) f.get(null);
                // Check whether the PROXIMITY_SCREEN_OFF_WAKE_LOCK level is supported
                boolean supportProximity;
                // From 4.2 on, the level is checked with isWakeLockLevelSupported; older releases
                // return a bit mask from getSupportedWakeLockFlags instead.
                if (Compatibility.runningOnJellyBeanMR1OrHigher()) {
                    Method method = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
                    supportProximity = (Boolean) method.invoke(powerManager, proximityScreenOffWakeLock);
                    PLogger.nd(TAG, "Use 4.2 detection way for proximity sensor detection. Result is " +
                            supportProximity);
                } else {
                    Method method = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
                    int supportedFlags = (Integer) method.invoke(powerManager);
                    PLogger.nd(TAG, "Proximity flags supported : " + supportedFlags);
                    supportProximity = ((supportedFlags & proximityScreenOffWakeLock) != 0x0);
                }

                if (supportProximity) {
                    PLogger.nd(TAG, "We can use native screen locker !!");
                    mProximityWakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, "com.welvavia.nrtc.CallProximity");
                    // Not reference counted, so a single release undoes any number of acquires;
                    // acquire() also checks isHeld before acquiring.
                    mProximityWakeLock.setReferenceCounted(false);
                }
            } catch (Exception e) {
                PLogger.ni(TAG, "Impossible to get power manager supported wake lock flags ");
            }
            if (sPowerLockReleaseIntMethod == null) {
                try {
                    sPowerLockReleaseIntMethod = mProximityWakeLock.getClass().getDeclaredMethod("release", int.class);
                } catch (Exception e) {
                    PLogger.ni(TAG, "Impossible to get power manager release with it");
                }
            }
        }
        // The sensor is used only when there is no wake lock, and it can still be null on a device
        // without a proximity sensor, in which case startTracking skips sensor registration.
        if (mProximityWakeLock == null) {
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    void startTracking() {
        PLogger.ni(TAG, "start tracking");
        if (mProximitySensor != null) {
            if (!mProximitySensorTracked) {
                // Resetting the flag here makes onSensorChanged drop the first reading after this
                // registration.
                mIsFirstRun = true;
                Log.d(TAG, "Register sensor");
                mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                mProximitySensorTracked = true;
            }
        }

        if (!mAccelerometerEnabled) {
            // The accelerometer feeds orientationChanged, which is the only path to acquire().
            mAccelerometerManager.enable(true);
            mAccelerometerEnabled = true;
        }

        if (mProximityDisplayListener != null) mProximityDisplayListener.register();
    }

    void stopTracking() {
        PLogger.ni(TAG, "stop tracking");
        if (mProximitySensor != null) {
            if (mProximitySensorTracked) {
                mProximitySensorTracked = false;
                mSensorManager.unregisterListener(this);
                PLogger.nd(TAG, "Unregister to sensor is done !!!");
            }
        }

        if (mAccelerometerEnabled) {
            mAccelerometerManager.enable(false);
            mAccelerometerEnabled = false;
        }

        if (mProximityDisplayListener != null) mProximityDisplayListener.unregister();
        // Called with flag 0, so a held lock is dropped at once and the director is told false.
        release(0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are ignored when the listener is not tracked or this is the first event since
        // registering; the block at the end only clears the first-run flag.
        if (mProximitySensorTracked && !mIsFirstRun) {
            boolean active = false;
            float distance = event.values[0];

            // Example: a reading of 3 on a sensor with maximum range 8 is near; a reading of 5 or
            // a negative reading is far.
            if (distance >= 0.0 && distance < PROXIMITY_THRESHOLD && distance < event.sensor.getMaximumRange()) {
                active = true;
            }
            PLogger.nd(TAG, "Distance is now " + distance);
            boolean isValidCallState = false;
            if (mDirector != null) {
                isValidCallState = mDirector.shouldActivateProximity();
            }
            // Every accepted reading sends exactly one value to the director: true only when it is
            // near and the director allows proximity, false otherwise.
            if (isValidCallState && active) {
                if (mDirector != null) {
                    mDirector.onProximityTrackingChanged(true);
                }
            } else {
                if (mDirector != null) {
                    mDirector.onProximityTrackingChanged(false);
                }
            }
        }

        if (mIsFirstRun) {
            mIsFirstRun = false;
        }
    }

    /**
     * The flag goes to release(int) when that method was found. If it is missing or the invoke
     * throws, release() is used instead. The director is told false even when no lock was held.
     */
    private void release(int flag) {
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
            boolean useNormalRelease = true;
            if (sPowerLockReleaseIntMethod != null) {
                try {
                    sPowerLockReleaseIntMethod.invoke(mProximityWakeLock, flag);
                    useNormalRelease = false;
                } catch (Exception e) {
                    PLogger.ni(TAG, "Error calling new release method " + e);
                }
            }

            if (useNormalRelease) {
                mProximityWakeLock.release();
            }
        }
        if (mDirector != null) {
            mDirector.onProximityTrackingChanged(false);
        }
    }

    /**
     * The lock is acquired only when it is not already held, which keeps repeated orientation
     * reports harmless.
     */
    private void acquire() {
        if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {
            mProximityWakeLock.acquire();
        }
        // Without the wake lock only a near reading in onSensorChanged turns proximity on.
        if (mDirector != null && mProximityWakeLock != null) {
            mDirector.onProximityTrackingChanged(true);
        }
    }

    private void updateProximitySensorMode() {
        // When the device lies flat, the lock is never acquired, even during a call.
        boolean horizontal = (mOrientation == AccelerometerListener.ORIENTATION_HORIZONTAL);
        boolean activeRegardingCalls = false;
        if (mDirector != null) {
            activeRegardingCalls = mDirector.shouldActivateProximity();
        }

        PLogger.nd(TAG, "Horizontal : " + horizontal + " and activate for calls " + activeRegardingCalls);

        // Call active and upright: acquire. Device flat: release with the wait flag. Call inactive
        // and upright: release at once with flag 0.
        if (activeRegardingCalls && !horizontal) {
            acquire();
        } else {
            release(horizontal ? WAIT_FOR_PROXIMITY_NEGATIVE : 0);
        }

    }

    @Override
    public void orientationChanged(int orientation) {
        mOrientation = orientation;
        updateProximitySensorMode();
    }

    /**
     * While the display is off the accelerometer is disabled, so orientation updates stop until
     * the display is on again.
     */
    private void onDisplayStateChanged(boolean isDisplayOn) {
        PLogger.ni(TAG, "isDisplayOn: " + isDisplayOn);
        mAccelerometerManager.enable(isDisplayOn);
    }

    /**
     * shouldActivateProximity is queried on each orientation change and on each accepted sensor
     * reading; onProximityTrackingChanged receives the decision.
     */
    interface ProximityDirector {
        boolean shouldActivateProximity();

        void onProximityTrackingChanged(boolean shouldActiveProximityLock);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ProximityDisplayListener implements DisplayManager.DisplayListener {
        private final DisplayManager mDisplayManager;
        /**
         * Starts true, so the first change passed on is the display turning off.
         */
        private boolean mIsDisplayOn = true;

        ProximityDisplayListener(DisplayManager displayManager) {
            PLogger.nd(TAG, "ProximityDisplayListener ctor");
            mDisplayManager = displayManager;
        }

        void register() {
            mDisplayManager.registerDisplayListener(this, null);
        }

        void unregister() {
            mDisplayManager.unregisterDisplayListener(this);
        }

        @Override
        public void onDisplayAdded(int displayId) {
            // do nothing
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // do nothing
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Only the default display affects the accelerometer.
            if (displayId != Display.DEFAULT_DISPLAY) {
                return;
            }

            Display display = mDisplayManager.getDisplay(displayId);
            // Any state other than STATE_OFF counts as on.
            boolean isDisplayOn = display.getState() != Display.STATE_OFF;
            // Repeated reports of the same state are dropped, so the accelerometer is toggled only
            // on a real change.
            if (isDisplayOn == mIsDisplayOn) {
                return;
            }
            mIsDisplayOn = isDisplayOn;

            onDisplayStateChanged(mIsDisplayOn);
        }
    }
}
