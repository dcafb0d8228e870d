/*
 * Robolectric tests that check how the engine drives Android audio routing, using the shadowed
 * AudioManager, PackageManager, PowerManager and SensorManager. Joining with telephony sets the
 * communication mode and speaker, and leaving restores the normal mode. Playout device choices
 * count only when selection is enabled and the device is plugged in. A screen-off wake lock
 * follows the earpiece route and the phone's upright position. The engine's microphone and volume
 * queries pass through natives that a shadow replaces with fixed answers. joinWithAccelerometer
 * destroys the shared engine and builds a new one only after the sensor and wake-lock support are
 * set, so the new engine starts with them.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.welvavia.rtc.api.Constants.AudioDevice;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcAudioDeviceManager;
import com.welvavia.rtc.api.RtcEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** Audio routing through AudioDeviceManager to AudioManager, and the engine's audio device calls. */
public class AudioDeviceTest extends EngineTestBase {
    /**
     * The asserts read the mode and speakerphone flag from this application-wide AudioManager, so
     * they see whatever the engine set on it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Turns the telephony feature on or off in the shadow package manager; a test that never calls
     * this runs as a device without an earpiece.
     */
    private void setPhone(boolean phone) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, phone);
    }

    /**
     * State 1 means plugged and 0 unplugged; idling the main looper delivers the broadcast to
     * registered receivers before the next assert runs.
     */
    private void plugHeadset(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loudspeakerFollowsTheCallAndLeaveRestoresTheMode() {
        setPhone(true);
        // With telephony, joining alone switches to MODE_IN_COMMUNICATION and routes to the
        // loudspeaker by default.
        join();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(engine.isLoudspeakerOn());

        // The engine's own flag and the AudioManager must agree after each toggle.
        assertEquals(QResult.OK, engine.setLoudspeakerStatus(false));
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(engine.isLoudspeakerOn());
        engine.setLoudspeakerStatus(true);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(engine.isLoudspeakerOn());

        // Leaving must hand back MODE_NORMAL, or other apps would stay in call mode.
        engine.leaveChannel();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /**
     * Without telephony there is no earpiece. The app opts in to choosing the device; a choice
     * counts only while the device is there.
     */
    @Test
    public void playoutDeviceNeedsSelectionEnabledAndTheDevicePresent() {
        RtcAudioDeviceManager mgr = engine.getAudioDeviceManager();
        join();
        // With no earpiece the request to turn the loudspeaker off has no effect, so the speaker
        // stays on.
        engine.setLoudspeakerStatus(false);
        assertTrue(engine.isLoudspeakerOn());
        // The call returns OK while selection is still disabled, but plugging the headset then
        // moves audio off the speaker on its own.
        assertEquals(QResult.OK, mgr.setPlayoutDevice(AudioDevice.WiredHeadset));
        plugHeadset(1);
        assertFalse(audio.isSpeakerphoneOn());
        // While selection is disabled this choice is ignored, so the headset keeps the audio.
        mgr.setPlayoutDevice(AudioDevice.Speakerphone);
        assertFalse(audio.isSpeakerphoneOn());

        assertEquals(QResult.OK, mgr.enablePlayoutDeviceSelection(true));
        // Once selection is enabled, each choice takes effect immediately.
        mgr.setPlayoutDevice(AudioDevice.Speakerphone);
        assertTrue(audio.isSpeakerphoneOn());
        mgr.setPlayoutDevice(AudioDevice.WiredHeadset);
        assertFalse(audio.isSpeakerphoneOn());
        // Unplugging the chosen headset falls back to the speaker, because a choice only counts
        // while its device is there.
        plugHeadset(0);
        assertTrue(audio.isSpeakerphoneOn());
        plugHeadset(1);
        mgr.setPlayoutDevice(AudioDevice.Speakerphone);
        // Disabling selection drops the speaker choice and returns to the plugged headset.
        mgr.enablePlayoutDeviceSelection(false);
        assertFalse(audio.isSpeakerphoneOn());
    }

    /**
     * A new engine on a phone with an accelerometer, in a call; the screen-off wake lock is
     * supported or not. Returns what stands the phone upright.
     */
    private Runnable joinWithAccelerometer(boolean wakeLock) throws Exception {
        // The shared engine must be destroyed before the sensor and wake-lock setup, so the engine
        // created below picks them up.
        RtcEngine.destroy();
        setPhone(true);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, wakeLock);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        // Replaces the inherited engine field, so later calls in the test go to the new instance.
        engine = (RtcEngineImpl) RtcEngine.create(config());
        join();
        // The reading of 9.8 on the y axis is gravity along the phone's long side, which means
        // upright; idling one second lets any delayed handling of the event run.
        return () -> {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accel).setValues(new float[]{0f, 9.8f, 0f}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        };
    }

    /** The screen-off lock is taken when the phone stands upright, only while the earpiece is routed. */
    @Test
    public void proximityLockOnlyWithTheEarpiece() throws Exception {
        Runnable upright = joinWithAccelerometer(true);
        // The most recently created wake lock is taken as the engine's proximity lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Right after joining the route is the loudspeaker, so standing upright takes no lock.
        upright.run();
        assertFalse(lock.isHeld());
        engine.setLoudspeakerStatus(false);
        upright.run();
        assertTrue(lock.isHeld());
        // Going back to the loudspeaker releases the lock at once, with no further sensor event.
        engine.setLoudspeakerStatus(true);
        assertFalse(lock.isHeld());
    }

    /** Without the wake lock only the proximity sensor tells near: standing upright does not. */
    @Test
    public void withoutTheWakeLockUprightIsNotNear() throws Exception {
        Runnable upright = joinWithAccelerometer(false);
        engine.setLoudspeakerStatus(false);
        upright.run();
        // The engine's log is the only sign of the near decision, so no entry may end with the
        // lock being true.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.endsWith("proximity lock=true")));
    }

    @Test
    @Config(shadows = EngineAudioDevice.class)
    public void micVolumesAndLevelsAreTheEngines() {
        join();
        // The native's -13 reaches the app as NoPrivilege, and the shadow shows the mute flag was
        // passed on.
        assertEquals(QResult.NoPrivilege, engine.setMicrophoneMuteStatus(true));
        assertEquals("mute true", EngineAudioDevice.last);
        // Both volumes and both levels pass through unchanged from the shadowed natives.
        assertEquals(40, engine.getRecordDeviceVolume());
        assertEquals(60, engine.getPlayoutDeviceVolume());
        assertEquals(3, engine.getRecordingLevel());
        assertEquals(4, engine.getPlayoutLevel());
    }

    /** The engine's audio device natives: fixed volumes and levels, mute refused. */
    @Implements(RtcAudioDeviceMgrImpl.class)
    public static class EngineAudioDevice {
        /**
         * Holds the last mute request as "mute <flag>" so the test can check the argument that
         * reached the native.
         */
        static String last;

        @Implementation
        protected int setMicrophoneMuteStatus(long handle, boolean enabled) {
            last = "mute " + enabled;
            // The test expects this code to come back as QResult.NoPrivilege.
            return -13;
        }

        @Implementation
        protected int getRecordDeviceVolume(long handle) {
            return 40;
        }

        @Implementation
        protected int getPlayoutDeviceVolume(long handle) {
            return 60;
        }

        @Implementation
        protected int getRecordingLevel(long handle) {
            return 3;
        }

        @Implementation
        protected int getPlayoutLevel(long handle) {
            return 4;
        }
    }
}
