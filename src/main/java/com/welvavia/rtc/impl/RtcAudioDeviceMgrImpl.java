/*
 * Implements the app's audio device interface with two back ends. Routing choices (loudspeaker,
 * earpiece, headset, Bluetooth, whether selection is enabled, and the audio mode) go to a Java
 * AudioDeviceManager. Mute, volumes, levels and device tests go to native methods keyed by the
 * handle given at construction. Native int results become QResult values through QResult.valueOf,
 * while routing calls return OK without checking anything. start hands the default device and
 * audio mode to the Java manager, and stop and releaseDeviceManager both stop it.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcAudioDeviceManager;

import video.pano.rtc.audio.AudioDeviceManager;
import video.pano.rtc.impl.GlobalRef;

public class RtcAudioDeviceMgrImpl implements RtcAudioDeviceManager {
    private final static String TAG = "[pano]";

    /**
     * Identifies the native object that each native call below acts on; it is fixed for the life
     * of this wrapper.
     */
    private final long mNativeHandle;
    private final AudioDeviceManager mDeviceMgr;

    RtcAudioDeviceMgrImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
        // Built from the process-wide application context held in GlobalRef rather than from a
        // context the caller supplies.
        mDeviceMgr = AudioDeviceManager.create(GlobalRef.applicationContext);
    }

    void start(int defaultDevice, int audioMode) {
        mDeviceMgr.start(defaultDevice, audioMode, false, new AudioDeviceManager.AudioManagerEvents() {
            @Override
            public void onAudioSelectedDeviceChanged(int device) {

            }
        });

    }

    void stop() {
        mDeviceMgr.stop();
    }

    void releaseDeviceManager(){
        mDeviceMgr.stop();
    }

    /* RtcAudioDeviceManager interface */
    @Override
    public Constants.QResult setLoudspeakerStatus(boolean onoff) {
        // Turning the loudspeaker off selects the earpiece as default.
        mDeviceMgr.setDefaultAudioDevice(onoff
                ? AudioDeviceManager.DEVICE_SPEAKER_PHONE : AudioDeviceManager.DEVICE_EARPIECE);
        return Constants.QResult.OK;
    }

    @Override
    public boolean isLoudspeakerOn() {
        // True only while the selected device is the speakerphone.
        return mDeviceMgr.getSelectedAudioDevice() == AudioDeviceManager.DEVICE_SPEAKER_PHONE;
    }

    @Override
    public Constants.QResult setMicrophoneMuteStatus(boolean enabled) {
        // Muting is applied in native code, not by the Java device manager, and the native status
        // code is mapped to a QResult.
        int ret = setMicrophoneMuteStatus(mNativeHandle, enabled);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setRecordDeviceVolume(int volume) {
        return Constants.QResult.valueOf(setRecordDeviceVolume(mNativeHandle, volume));
    }

    @Override
    public int getRecordDeviceVolume() {
        return getRecordDeviceVolume(mNativeHandle);
    }

    @Override
    public Constants.QResult setPlayoutDeviceVolume(int volume) {
        return Constants.QResult.valueOf(setPlayoutDeviceVolume(mNativeHandle, volume));
    }

    @Override
    public int getPlayoutDeviceVolume() {
        return getPlayoutDeviceVolume(mNativeHandle);
    }

    /**
     * Both device ids are passed to native code unchanged, and stopAudioDeviceTest ends the test
     * through the same handle.
     */
    public Constants.QResult startAudioDeviceTest(String recordDeviceId, String playoutDeviceId) {
        return Constants.QResult.valueOf(startAudioDeviceTest(mNativeHandle, recordDeviceId, playoutDeviceId));
    }

    public Constants.QResult stopAudioDeviceTest() {
        return Constants.QResult.valueOf(stopAudioDeviceTest(mNativeHandle));
    }

    /**
     * Levels come straight from native code as raw ints with no QResult mapping, so callers see
     * the native value as is.
     */
    @Override
    public int getRecordingLevel() {
        return getRecordingLevel(mNativeHandle);
    }

    @Override
    public int getPlayoutLevel() {
        return getPlayoutLevel(mNativeHandle);
    }

    @Override
    public Constants.QResult setPlayoutDevice(Constants.AudioDevice device) {
        int dev;
        // Any other enum value passes DEVICE_NONE.
        switch (device) {
            case Speakerphone:
                dev = AudioDeviceManager.DEVICE_SPEAKER_PHONE;
                break;
            case WiredHeadset:
                dev = AudioDeviceManager.DEVICE_WIRED_HEADSET;
                break;
            case Earpiece:
                dev = AudioDeviceManager.DEVICE_EARPIECE;
                break;
            case Bluetooth:
                dev = AudioDeviceManager.DEVICE_BLUETOOTH;
                break;
            default:
                dev = AudioDeviceManager.DEVICE_NONE;
                break;
        }
        // Routing goes only to the Java manager, so the native handle plays no part in choosing
        // the playout device.
        mDeviceMgr.selectAudioDevice(dev);

        // Always OK, even when DEVICE_NONE is passed for an unmapped device.
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult enablePlayoutDeviceSelection(boolean enabled) {
        // Forwards the flag to the Java manager and reports OK whatever that call does.
        mDeviceMgr.enableAudioDeviceSelection(enabled);
        return Constants.QResult.OK;
    }

    /**
     * Changes the mode on the Java manager after start has set the first one.
     */
    public void setAudioMode(int audioMode) {
        mDeviceMgr.setAudioMode(audioMode);
    }



    /* interecting with jni layer */

    private native int setMicrophoneMuteStatus(long nativeHandle, boolean enabled);

    /**
     * Each native method takes the handle first. The set and test methods return status codes that
     * are fed to QResult.valueOf, and the getters return their values directly.
     */
    private native int setRecordDeviceVolume(long nativeHandle, int volume);

    private native int getRecordDeviceVolume(long nativeHandle);

    private native int setPlayoutDeviceVolume(long nativeHandle, int volume);

    private native int getPlayoutDeviceVolume(long nativeHandle);

    private native int startAudioDeviceTest(long nativeHandle, String recordDeviceId, String playoutDeviceId);

    private native int stopAudioDeviceTest(long nativeHandle);

    private native int getRecordingLevel(long nativeHandle);

    private native int getPlayoutLevel(long nativeHandle);
}
