/*
 * Holds the Android-side settings used to create the engine: the app context, a shared EGL
 * context, the codec factories, the audio scenario and echo-cancellation type, an H.264 profile
 * flag, a unique id and docshow settings. Code in this package fills it through setters, and
 * native code reads it back through the annotated getters. Object fields left unset stay null,
 * while the primitives start at the defaults shown below.
 */
package com.welvavia.rtc.impl;

import android.content.Context;

import com.welvavia.rtc.api.Constants;

import video.pano.EglBase;
import video.pano.VideoDecoderFactory;
import video.pano.VideoEncoderFactory;
import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class RtcAndroidConfig {
    private Context context;
    private EglBase.Context eglSharedContext;
    private boolean videoCodecHwAcceleration = false;
    private int audioScenario = 0;
    /**
     * Starts as the numeric value of the Default AEC type, so native code receives that value
     * unless setAudioAecType replaces it.
     */
    private int audioAecType = Constants.AudioAecType.Default.getValue();
    private VideoEncoderFactory encoderFactory;
    private VideoDecoderFactory decoderFactory;
    private boolean enableH264HighProfile = true;
    private String uniqueId;
    private DocshowSettings docshow;

    /**
     * Native code looks these getters up by name, so renaming one or changing its signature breaks
     * that lookup even though no Java caller uses it.
     */
    @Keep
    @CalledByNative
    public Context getContext() {
        return context;
    }

    @Keep
    @CalledByNative
    public EglBase.Context getEglSharedContext() {
        return eglSharedContext;
    }

    @Keep
    @CalledByNative
    public boolean isVideoCodecHwAcceleration() {
        return videoCodecHwAcceleration;
    }

    @Keep
    @CalledByNative
    public int getAudioScenario() {
        return audioScenario;
    }

    @Keep
    @CalledByNative
    public int getAudioAecType() {
        return audioAecType;
    }

    @Keep
    @CalledByNative
    public VideoEncoderFactory getEncoderFactory() {
        return encoderFactory;
    }

    @Keep
    @CalledByNative
    public VideoDecoderFactory getDecoderFactory() {
        return decoderFactory;
    }

    @Keep
    @CalledByNative
    public String getUniqueID() {
        return uniqueId;
    }

    @Keep
    @CalledByNative
    public DocshowSettings getDocshowSettings() {
        return docshow;
    }

    /**
     * Not annotated for native lookup and package-private, so only Java code in this package reads
     * it; it defaults to true.
     */
    boolean isEnableH264HighProfile() {
        return enableH264HighProfile;
    }

    /**
     * Only this setter, setVideoCodecHwAcceleration and setEnableH264HighProfile are public, so
     * code outside the package can set just these three values; package code fills the rest.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setVideoCodecHwAcceleration(boolean videoCodecHwAcceleration) {
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
    }

    void setEncoderFactory(VideoEncoderFactory factory) {
        encoderFactory = factory;
    }

    void setDecoderFactory(VideoDecoderFactory factory) {
        decoderFactory = factory;
    }

    void setEglSharedContext(EglBase.Context context) {
        eglSharedContext = context;
    }

    public void setEnableH264HighProfile(boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    void setUniqueID(String uniqueID) {
        uniqueId = uniqueID;
    }

    void setDocshowSettings(DocshowSettings settings) {
        docshow = settings;
    }

    void setAudioScenario(int audioScenario) {
        this.audioScenario = audioScenario;
    }

    void setAudioAecType(int type) {
        this.audioAecType = type;
    }
}
