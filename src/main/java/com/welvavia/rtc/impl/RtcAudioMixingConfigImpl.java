/*
 * Carries one audio-mixing configuration to native code. RtcAudioMixingMgrImpl copies the app's
 * config into a new instance through the package-private setters, and native code reads it through
 * the annotated getters. By default publishing is on at volume 100, loopback is on at volume 0,
 * cycle is 1 and the microphone is not replaced.
 */
package com.welvavia.rtc.impl;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class RtcAudioMixingConfigImpl {
    private boolean enablePublish = true;
    private int publishVolume = 100;
    private boolean enableLoopback = true;
    private int loopbackVolume = 0;
    private int cycle = 1;
    private boolean replaceMicrophone = false;

    /**
     * Native code reads these getters by name, so their names and signatures must stay fixed.
     */
    @Keep
    @CalledByNative
    public boolean getEnablePublish() {
        return enablePublish;
    }

    @Keep
    @CalledByNative
    public int getPublishVolume() {
        return publishVolume;
    }

    @Keep
    @CalledByNative
    public boolean getEnableLoopback() {
        return enableLoopback;
    }

    @Keep
    @CalledByNative
    public int getLoopbackVolume() {
        return loopbackVolume;
    }

    @Keep
    @CalledByNative
    public int getCycle() {
        return cycle;
    }

    @Keep
    @CalledByNative
    public boolean getReplaceMicrophone() {
        return replaceMicrophone;
    }

    /**
     * The setters are package-private, so only package code such as the mixing manager fills an
     * instance.
     */
    void setEnablePublish(boolean enablePublish) {
        this.enablePublish = enablePublish;
    }

    void setPublishVolume(int publishVolume) {
        this.publishVolume = publishVolume;
    }

    void setEnableLoopback(boolean enableLoopback) {
        this.enableLoopback = enableLoopback;
    }

    void setLoopbackVolume(int loopbackVolume) {
        this.loopbackVolume = loopbackVolume;
    }

    void setCycle(int cycle) {
        this.cycle = cycle;
    }

    void setReplaceMicrophone(boolean replaceMicrophone) {
        this.replaceMicrophone = replaceMicrophone;
    }
}
