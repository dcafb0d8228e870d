package video.pano.rtc.audio;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import video.pano.rtc.base.util.Compatibility;
import video.pano.rtc.impl.PLogger;

/**
 * Routes call audio among speakerphone, wired headset, earpiece and Bluetooth through
 * AudioManager, and keeps the screen off near the ear while the earpiece is in use.
 */
public class AudioDeviceManager {
    private static final String TAG = "[pano]";

    // Device codes, shared with RtcAudioDeviceMgrImpl.setPlayoutDevice.
    public static final int DEVICE_NONE = -1;
    public static final int DEVICE_SPEAKER_PHONE = 0;
    public static final int DEVICE_WIRED_HEADSET = 1;
    public static final int DEVICE_EARPIECE = 2;
    public static final int DEVICE_BLUETOOTH = 3;

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final CallProximityManager mProximityManager;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The "state" extra is 1 when plugged and 0 when unplugged.
                mWiredHeadset = intent.getIntExtra("state", 0) == 1;
                PLogger.i(TAG, "AudioDeviceManager, wired headset plugged=" + mWiredHeadset);
            }
            // A Bluetooth broadcast only triggers a recheck of the SCO outputs.
            if (mRunning) {
                updateAudioDevice();
            }
        }
    };

    private boolean mRunning = false;
    private AudioManagerEvents mEvents;
    private int mDefaultDevice = DEVICE_SPEAKER_PHONE;
    // Off until the app calls RtcAudioDeviceManager.enablePlayoutDeviceSelection(true).
    private boolean mSelectionEnabled = false;
    private int mUserSelectedDevice = DEVICE_NONE;
    private int mSelectedDevice = DEVICE_NONE;
    /**
     * Every available set contains the speaker, so the first update after start always differs
     * from this empty set and reports.
     */
    private Set<Integer> mAvailableDevices = Collections.emptySet();
    private boolean mWiredHeadset = false;
    private boolean mScoOn = false;
    // Route state found at start, put back on stop.
    private int mSavedMode;
    private boolean mSavedSpeakerphoneOn;

    public interface AudioManagerEvents {
        default void onAudioDeviceChanged(int selectedAudioDevice, Set<Integer> availableAudioDevices) {
        }

        default void onAudioSelectedDeviceChanged(int device) {
        }
    }

    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManager(context);
    }

    private AudioDeviceManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mProximityManager = new CallProximityManager(context, new CallProximityManager.ProximityDirector() {
            @Override
            public boolean shouldActivateProximity() {
                // The proximity lock is wanted only while running on the earpiece.
                return mRunning && mSelectedDevice == DEVICE_EARPIECE;
            }

            @Override
            public void onProximityTrackingChanged(boolean shouldActiveProximityLock) {
                PLogger.i(TAG, "AudioDeviceManager, proximity lock=" + shouldActiveProximityLock);
            }
        });
    }

    /**
     * The third argument has no known meaning (its one caller passes false) and is ignored. A second
     * start while running only takes the new values.
     */
    public void start(int defaultDevice, int audioMode, boolean unused, AudioManagerEvents events) {
        PLogger.i(TAG, "AudioDeviceManager.start, defaultDevice=" + defaultDevice + ", audioMode=" + audioMode);
        mDefaultDevice = defaultDevice;
        mEvents = events;
        if (mRunning) {
            setAudioMode(audioMode);
            updateAudioDevice();
            return;
        }
        // Saved only on the first start; a second start does not overwrite it, so stop restores
        // the state from before the call.
        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mAudioManager.setMode(audioMode);
        mWiredHeadset = mAudioManager.isWiredHeadsetOn();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Only system broadcasts, so no export flag is needed on API 34.
        mContext.registerReceiver(mReceiver, filter);
        mRunning = true;
        // NONE so that the first update counts as a change and routes.
        mSelectedDevice = DEVICE_NONE;
        mAvailableDevices = Collections.emptySet();
        // Routes, reports and starts proximity tracking, since the selection changes from none.
        updateAudioDevice();
    }

    public void stop() {
        if (!mRunning) {
            return;
        }
        PLogger.i(TAG, "AudioDeviceManager.stop");
        mRunning = false;
        // Unregistered first so no broadcast reroutes during teardown.
        mContext.unregisterReceiver(mReceiver);
        mProximityManager.stopTracking();
        // SCO is ended before the speaker and mode are put back.
        setScoOn(false);
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMode(mSavedMode);
        mSelectedDevice = DEVICE_NONE;
        // The next start must supply its events again.
        mEvents = null;
    }

    /**
     * 0 (speakerphone) or 2 (earpiece). While running the route follows at once.
     */
    public void setDefaultAudioDevice(int device) {
        mDefaultDevice = device;
        if (mRunning) {
            updateAudioDevice();
        }
    }

    /**
     * While stopped, the device that start would pick now.
     */
    public int getSelectedAudioDevice() {
        if (mRunning) {
            return mSelectedDevice;
        }
        // Reads the headset state from AudioManager, since the stored one goes stale once the
        // receiver is gone.
        return pickDevice(availableDevices(mAudioManager.isWiredHeadsetOn()));
    }

    /**
     * Forces a device while selection is enabled and the device is available; -1 goes back to the
     * automatic choice.
     */
    public void selectAudioDevice(int device) {
        if (!mSelectionEnabled) {
            PLogger.w(TAG, "AudioDeviceManager.selectAudioDevice, selection disabled, device=" + device);
            return;
        }
        // Kept even while stopped or unavailable, and takes effect once running with that device
        // present.
        mUserSelectedDevice = device;
        if (mRunning) {
            updateAudioDevice();
        }
    }

    public void enableAudioDeviceSelection(boolean enabled) {
        // Disabling keeps the user's choice, so enabling again restores it.
        mSelectionEnabled = enabled;
        if (mRunning) {
            updateAudioDevice();
        }
    }

    /**
     * Applies at once while running; otherwise the next start brings its own mode.
     */
    public void setAudioMode(int audioMode) {
        if (mRunning) {
            mAudioManager.setMode(audioMode);
        }
    }

    private Set<Integer> availableDevices(boolean wiredHeadset) {
        Set<Integer> devices = new HashSet<>();
        devices.add(DEVICE_SPEAKER_PHONE);
        // A plugged headset takes the earpiece's place; only phones have an earpiece.
        if (wiredHeadset) {
            devices.add(DEVICE_WIRED_HEADSET);
        } else if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(DEVICE_EARPIECE);
        }
        if (hasScoDevice()) {
            devices.add(DEVICE_BLUETOOTH);
        }
        return devices;
    }

    /**
     * A connected hands-free headset shows up as a SCO output (API 23 and up; older releases
     * cannot tell without the Bluetooth profile proxy, so Bluetooth is not offered there).
     */
    private boolean hasScoDevice() {
        if (!Compatibility.runningOnMarshmallowOrHigher()) {
            return false;
        }
        for (AudioDeviceInfo info : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }

    private int pickDevice(Set<Integer> available) {
        // Priority: user choice, wired headset, Bluetooth, earpiece when it is the default, then
        // speaker. A default of earpiece with Bluetooth connected gives Bluetooth.
        if (mSelectionEnabled && mUserSelectedDevice != DEVICE_NONE && available.contains(mUserSelectedDevice)) {
            return mUserSelectedDevice;
        }
        if (available.contains(DEVICE_WIRED_HEADSET)) {
            return DEVICE_WIRED_HEADSET;
        }
        if (available.contains(DEVICE_BLUETOOTH)) {
            return DEVICE_BLUETOOTH;
        }
        if (mDefaultDevice == DEVICE_EARPIECE && available.contains(DEVICE_EARPIECE)) {
            return DEVICE_EARPIECE;
        }
        return DEVICE_SPEAKER_PHONE;
    }

    private void updateAudioDevice() {
        Set<Integer> available = availableDevices(mWiredHeadset);
        int device = pickDevice(available);
        boolean availableChanged = !available.equals(mAvailableDevices);
        mAvailableDevices = available;
        // Read once, so a callback that calls stop does not null it midway.
        AudioManagerEvents events = mEvents;
        if (device != mSelectedDevice) {
            PLogger.i(TAG, "AudioDeviceManager, route " + mSelectedDevice + " -> " + device + ", available=" + available);
            mSelectedDevice = device;
            // SCO is switched before the speakerphone, so Bluetooth routing is settled before the
            // speaker is turned off.
            setScoOn(device == DEVICE_BLUETOOTH);
            mAudioManager.setSpeakerphoneOn(device == DEVICE_SPEAKER_PHONE);
            // Restart tracking so the proximity lock is weighed again for the new route.
            mProximityManager.stopTracking();
            mProximityManager.startTracking();
            if (events != null) {
                events.onAudioSelectedDeviceChanged(device);
            }
        }
        if (availableChanged && events != null) {
            // Reported even when the selected device is unchanged; listeners get a read-only view.
            events.onAudioDeviceChanged(device, Collections.unmodifiableSet(available));
        }
    }

    private void setScoOn(boolean on) {
        // SCO is started and stopped only when the requested state changes.
        if (on == mScoOn) {
            return;
        }
        mScoOn = on;
        if (on) {
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        } else {
            // Torn down in the reverse order of starting.
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
    }
}
