/*
 * Keeps tuning values that native code reads over JNI, and persists them in the private
 * "PanoDocshow" SharedPreferences file. The Context constructor fills every field from preferences
 * at once. Setters change only the in-memory value, and store() writes all of them back, so a
 * change survives a restart only if store() follows the setters. The copy constructor makes an
 * independent snapshot that shares the Context without reading preferences. Each value appears in
 * the field list, load(), store() and the copy constructor, and the key strings in load() and
 * store() must match for a value to round-trip.
 */
package com.welvavia.rtc.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

class DocshowSettings {
    /**
     * Used only to open the preferences file; the copy constructor shares the source's Context.
     */
    private final Context mContext;

    /**
     * Both constructors overwrite every field, so these initializers never reach native code. A
     * new instance takes load()'s fallbacks instead: with no stored AudioAecType it holds
     * kAudioAecDefault rather than kAudioAecBuiltIn, and with no stored Av1EncoderSetting it holds
     * 1 rather than 2.
     */
    private int audioAecType = RtcEngineConfigImpl.RTCAudioAecType.kAudioAecBuiltIn.getValue();
    private int audioSoftAecType = RtcEngineConfigImpl.RTCAudioSoftwareAecType.kAudioSoftwareAecDefault.getValue();
    private int audioAgcType = RtcEngineConfigImpl.RTCAudioAgcType.kAudioAgcDefault.getValue();
    private int audioNsType = RtcEngineConfigImpl.RTCAudioNsType.kAudioNsDefault.getValue();
    private int audioNsLevel = RtcEngineConfigImpl.RTCAudioNsLevel.kAudioNsLvlDefault.getValue();
    /**
     * These three are platform AudioManager and MediaRecorder constants rather than engine enum
     * values, so the getters hand the Android integers to native code unchanged.
     */
    private int audioMode = AudioManager.MODE_IN_COMMUNICATION;
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int audioStream = AudioManager.STREAM_VOICE_CALL;
    private int audioLayer = RtcEngineConfigImpl.RTCAudioLayer.kPlatformDefaultAudio.getValue();
    private int audioNearNG = 0;
    private int audioFarNG = 0;
    private float audioNearPreG = 1.0f;
    private float audioFarPreG = 1.0f;
    private int apmComplexity = 5;
    private String videoHwEncoder = "none";
    private String videoHwDecoder = "none";
    private int av1EncoderSetting = 2;
    private int av1DecoderSetting = 2;
    private int av1CpuFreq = 0;
    private int av1CpuCores = 1;
    private int vDenoise = 1;
    private int vFec = 0;

    private int deviceRating = 0;

    /**
     * Calls load() immediately, so the first typed read blocks until the preferences file is in
     * memory.
     */
    DocshowSettings(Context context) {
        mContext = context;
        load();
    }

    /**
     * Copies every field by value. Strings are immutable, so later setter calls on either object
     * never affect the other. No preference read happens here, so the copy also carries the
     * source's unsaved changes.
     */
    public DocshowSettings(DocshowSettings settings) {
        mContext = settings.mContext;
        audioAecType = settings.audioAecType;
        audioSoftAecType = settings.audioSoftAecType;
        audioAgcType = settings.audioAgcType;
        audioNsType = settings.audioNsType;
        audioNsLevel = settings.audioNsLevel;
        audioMode = settings.audioMode;
        audioSource = settings.audioSource;
        audioStream = settings.audioStream;
        audioLayer = settings.audioLayer;
        audioNearNG = settings.audioNearNG;
        audioFarNG = settings.audioFarNG;
        audioNearPreG = settings.audioNearPreG;
        audioFarPreG = settings.audioFarPreG;
        apmComplexity = settings.apmComplexity;
        videoHwEncoder = settings.videoHwEncoder;
        videoHwDecoder = settings.videoHwDecoder;
        av1EncoderSetting = settings.av1EncoderSetting;
        av1DecoderSetting = settings.av1DecoderSetting;
        av1CpuFreq = settings.av1CpuFreq;
        av1CpuCores = settings.av1CpuCores;
        vDenoise = settings.vDenoise;
        vFec = settings.vFec;
        deviceRating = settings.deviceRating;
    }

    /**
     * Each key falls back to the value shown when it is absent. If a key was written with a
     * different type, the typed getter throws ClassCastException. Key strings, including the
     * lower-case "apmComplexity", must match store() exactly, or a stored value is never read
     * back.
     */
    private void load() {
        SharedPreferences sp = mContext.getSharedPreferences("PanoDocshow",
                Context.MODE_PRIVATE);
        audioAecType = sp.getInt("AudioAecType", RtcEngineConfigImpl.RTCAudioAecType.kAudioAecDefault.getValue());
        audioSoftAecType = sp.getInt("AudioSoftAecType",
                RtcEngineConfigImpl.RTCAudioSoftwareAecType.kAudioSoftwareAecDefault.getValue());
        audioAgcType = sp.getInt("AudioAgcType", RtcEngineConfigImpl.RTCAudioAgcType.kAudioAgcDefault.getValue());
        audioNsType = sp.getInt("AudioNsType", RtcEngineConfigImpl.RTCAudioNsType.kAudioNsDefault.getValue());
        audioNsLevel = sp.getInt("AudioNsLevel", RtcEngineConfigImpl.RTCAudioNsLevel.kAudioNsLvlDefault.getValue());
        audioMode = sp.getInt("AudioMode", AudioManager.MODE_IN_COMMUNICATION);
        audioSource = sp.getInt("AudioSource", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        audioStream = sp.getInt("AudioStream", AudioManager.STREAM_VOICE_CALL);
        audioLayer = sp.getInt("AudioLayer", RtcEngineConfigImpl.RTCAudioLayer.kPlatformDefaultAudio.getValue());
        audioNearNG = sp.getInt("AudioNearNG", 0);
        audioFarNG = sp.getInt("AudioFarNG", 0);
        // Both PreG fallbacks are 0.0f, while the field initializers use 1.0f, so a fresh instance
        // with nothing stored holds 0.0f.
        audioNearPreG = sp.getFloat("AudioNearPreG", 0.0f);
        audioFarPreG = sp.getFloat("AudioFarPreG", 0.0f);
        apmComplexity = sp.getInt("apmComplexity", 5);
        // Storing a null flag through putString removes the key, so the next load yields "none"
        // rather than null.
        videoHwEncoder = sp.getString("VideoHwEncoder", "none");
        videoHwDecoder = sp.getString("VideoHwDecoder", "none");
        av1EncoderSetting = sp.getInt("Av1EncoderSetting", 1);
        av1DecoderSetting = sp.getInt("Av1DecoderSetting", 1);
        av1CpuFreq = sp.getInt("Av1CpuFreq", 0);
        av1CpuCores = sp.getInt("Av1CpuCores", 1);
        vDenoise = sp.getInt("VDenoise", 1);
        vFec = sp.getInt("VFec", 0);
        deviceRating = sp.getInt("DeviceRating", 0);
    }

    /**
     * Writes all values through one editor so they land together. apply() updates the in-memory
     * preferences at once and writes to disk asynchronously, so a new instance loaded later in
     * this process sees the new values even before the disk write finishes.
     */
    void store() {
        SharedPreferences sp = mContext.getSharedPreferences("PanoDocshow",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("AudioAecType", audioAecType);
        editor.putInt("AudioSoftAecType", audioSoftAecType);
        editor.putInt("AudioAgcType", audioAgcType);
        editor.putInt("AudioNsType", audioNsType);
        editor.putInt("AudioNsLevel", audioNsLevel);
        editor.putInt("AudioMode", audioMode);
        editor.putInt("AudioSource", audioSource);
        editor.putInt("AudioStream", audioStream);
        editor.putInt("AudioLayer", audioLayer);
        editor.putInt("AudioNearNG", audioNearNG);
        editor.putInt("AudioFarNG", audioFarNG);
        editor.putFloat("AudioNearPreG", audioNearPreG);
        editor.putFloat("AudioFarPreG", audioFarPreG);
        editor.putInt("apmComplexity", apmComplexity);
        editor.putString("VideoHwEncoder", videoHwEncoder);
        editor.putString("VideoHwDecoder", videoHwDecoder);
        editor.putInt("Av1EncoderSetting", av1EncoderSetting);
        editor.putInt("Av1DecoderSetting", av1DecoderSetting);
        editor.putInt("Av1CpuFreq", av1CpuFreq);
        editor.putInt("Av1CpuCores", av1CpuCores);
        editor.putInt("VDenoise", vDenoise);
        editor.putInt("VFec", vFec);
        editor.putInt("DeviceRating", deviceRating);
        editor.apply();
    }

    @Keep
    @CalledByNative
    public int getAudioAecType() {
        return audioAecType;
    }

    @Keep
    @CalledByNative
    public int getAudioSoftAecType() {
        return audioSoftAecType;
    }

    @Keep
    @CalledByNative
    public int getAudioAgcType() {
        return audioAgcType;
    }

    @Keep
    @CalledByNative
    public int getAudioNsType() {
        return audioNsType;
    }

    @Keep
    @CalledByNative
    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    @Keep
    @CalledByNative
    public int getAudioMode() {
        return audioMode;
    }

    @Keep
    @CalledByNative
    public int getAudioSource() {
        return audioSource;
    }

    @Keep
    @CalledByNative
    public int getAudioStream() {
        return audioStream;
    }

    @Keep
    @CalledByNative
    public int getAudioLayer() {
        return audioLayer;
    }

    @Keep
    @CalledByNative
    public int getAudioNearNG() {
        return audioNearNG;
    }

    @Keep
    @CalledByNative
    public int getAudioFarNG() {
        return audioFarNG;
    }

    @Keep
    @CalledByNative
    public float getAudioNearPreG() {
        return audioNearPreG;
    }

    @Keep
    @CalledByNative
    public float getAudioFarPreG() {
        return audioFarPreG;
    }

    @Keep
    @CalledByNative
    public int getApmComplexity() {
        return apmComplexity;
    }

    /**
     * Package-private access does not stop JNI, which calls methods regardless of Java visibility.
     */
    @Keep
    @CalledByNative
    String getVideoHwEncoderFlag() {
        return videoHwEncoder;
    }

    @Keep
    @CalledByNative
    String getVideoHwDecoderFlag() {
        return videoHwDecoder;
    }

    @Keep
    @CalledByNative
    int getAv1EncoderSetting() {
        return av1EncoderSetting;
    }

    @Keep
    @CalledByNative
    int getAv1DecoderSetting() {
        return av1DecoderSetting;
    }

    @Keep
    @CalledByNative
    int getAv1CpuFreq() {
        return av1CpuFreq;
    }

    @Keep
    @CalledByNative
    int getAv1CpuCores() {
        return av1CpuCores;
    }

    @Keep
    @CalledByNative
    public int getVDenoise() {
        return vDenoise;
    }

    @Keep
    @CalledByNative
    public int getVFec() {
        return vFec;
    }

    @Keep
    @CalledByNative
    public int getDeviceRating() {
        return deviceRating;
    }

    /**
     * The setters below change only this object and check no ranges, so any int or string reaches
     * native code as given. Call store() afterwards to persist the change.
     */
    void setAudioAecType(int audioAecType) {
        this.audioAecType = audioAecType;
    }

    void setAudioSoftAecType(int audioSoftAecType) {
        this.audioSoftAecType = audioSoftAecType;
    }

    void setAudioAgcType(int audioAgcType) {
        this.audioAgcType = audioAgcType;
    }

    void setAudioNsType(int audioNsType) {
        this.audioNsType = audioNsType;
    }

    void setAudioNsLevel(int audioNsLevel) {
        this.audioNsLevel = audioNsLevel;
    }

    void setAudioMode(int audioMode) {
        this.audioMode = audioMode;
    }

    void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    void setAudioStream(int audioStream) {
        this.audioStream = audioStream;
    }

    void setAudioLayer(int audioLayer) {
        this.audioLayer = audioLayer;
    }

    void setAudioNearNG(int audioNearNG) {
        this.audioNearNG = audioNearNG;
    }

    void setAudioFarNG(int audioFarNG) {
        this.audioFarNG = audioFarNG;
    }

    void setAudioNearPreG(float audioNearPreG) {
        this.audioNearPreG = audioNearPreG;
    }

    void setAudioFarPreG(float audioFarPreG) {
        this.audioFarPreG = audioFarPreG;
    }

    void setApmComplexity(int complexity) {
        this.apmComplexity = complexity;
    }

    void setVideoHwEncoderFlag(String hwEncoder) {
        this.videoHwEncoder = hwEncoder;
    }

    void setVideoHwDecoderFlag(String hwDecoder) {
        this.videoHwDecoder = hwDecoder;
    }

    void setAv1EncoderSetting(int av1EncoderSetting) {
        this.av1EncoderSetting = av1EncoderSetting;
    }

    void setAv1DecoderSetting(int av1DecoderSetting) {
        this.av1DecoderSetting = av1DecoderSetting;
    }

    void setAv1CpuFreq(int av1CpuFreq) {
        this.av1CpuFreq = av1CpuFreq;
    }

    void setAv1CpuCores(int av1CpuCores) {
        this.av1CpuCores = av1CpuCores;
    }

    void setVDenoise(int denoise) {
        this.vDenoise = denoise;
    }

    void setVFec(int fec) {
        this.vFec = fec;
    }

    void setDeviceRating(int deviceRating) {
        this.deviceRating = deviceRating;
    }
}
