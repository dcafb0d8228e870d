/*
 * Carries channel-join settings to native code, which reads the token, gslb response, 1v1 mode,
 * service flags, user name and subscribe-all-audio flag through the annotated getters. Package
 * code fills them through package-private setters. The strings start as empty strings, not null,
 * so each getter returns a non-null value unless a setter stores null.
 */
package com.welvavia.rtc.impl;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class RtcChannelConfigImpl {
    private String token = "";
    private String gslbResponse = "";
    private boolean mode_1v1 = false;
    private int serviceFlags = 0;
    private String userName = "";
    private boolean subscribeAudioAll = true;
    private long cid = 0;

    @Keep
    @CalledByNative
    public String getToken() {
        return token;
    }

    @Keep
    @CalledByNative
    public String getGslbResponse() {
        return gslbResponse;
    }


    @Keep
    @CalledByNative
    public boolean getMode_1v1() {
        return mode_1v1;
    }

    @Keep
    @CalledByNative
    public int getServiceFlags() {
        return serviceFlags;
    }

    @Keep
    @CalledByNative
    public String getUserName() {
        return userName;
    }

    @Keep
    @CalledByNative
    public boolean getSubscribeAudioAll() {
        return subscribeAudioAll;
    }

    void setToken(String token) {
        this.token = token;
    }

    void setGslbResponse(String response) {
        this.gslbResponse = response;
    }

    void setMode_1v1(boolean mode_1v1) {
        this.mode_1v1 = mode_1v1;
    }

    void setServiceFlags(int serviceFlags) {
        this.serviceFlags = serviceFlags;
    }

    void setUserName(String userName) {
        this.userName = userName;
    }

    void setSubscribeAudioAll(boolean subscribeAudioAll) {
        this.subscribeAudioAll = subscribeAudioAll;
    }

    /**
     * cid has no getter that native code can look up. It stays 0 until setCid is called, and only
     * package code reads it.
     */
    long getCid() {
        return cid;
    }
    void setCid(long cid){
        this.cid = cid;
    }
}
