/*
 * Gives the app control of audio-mixing tasks by forwarding each call, with its task id, to native
 * methods keyed by the handle given at construction. Int results are mapped to QResult with
 * QResult.valueOf. Start and update copy the app's config into a new RtcAudioMixingConfigImpl,
 * which native code reads through its getters. State changes arrive through
 * onAudioMixingStateChanged and go to whatever Callback setCallback stored last.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcAudioMixingConfig;
import com.welvavia.rtc.api.RtcAudioMixingMgr;

public class RtcAudioMixingMgrImpl implements RtcAudioMixingMgr, RtcAudioMixingMgrCallback {
    private final static String TAG = "[pano]";

    private final long mNativeHandle;
    /**
     * Null until setCallback is called, and null again if setCallback is given null, in which case
     * events are dropped.
     */
    private Callback mCallback;

    RtcAudioMixingMgrImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    /* RtcAudioMixingMgr interface */
    @Override
    public Constants.QResult setCallback(Callback callback) {
        // Replaces any earlier callback without checking it, and returns OK even for null.
        mCallback = callback;
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult createAudioMixingTask(long id, String url) {
        // The caller chooses the id, and that id names the task in every later call; the url
        // reaches native code unchanged.
        return Constants.QResult.valueOf(createAudioMixingTask(mNativeHandle, id, url));
    }

    @Override
    public Constants.QResult destroyAudioMixingTask(long id) {
        return Constants.QResult.valueOf(destroyAudioMixingTask(mNativeHandle, id));
    }

    @Override
    public Constants.QResult startAudioMixingTask(long id, RtcAudioMixingConfig config) {
        // A null config throws NullPointerException on the first field read, before native code is
        // reached. Copying each field means native code only ever sees this annotated object,
        // never the app's object.
        RtcAudioMixingConfigImpl jconfig = new RtcAudioMixingConfigImpl();
        jconfig.setEnablePublish(config.enablePublish);
        jconfig.setPublishVolume(config.publishVolume);
        jconfig.setEnableLoopback(config.enableLoopback);
        jconfig.setLoopbackVolume(config.loopbackVolume);
        jconfig.setCycle(config.cycle);
        jconfig.setReplaceMicrophone(config.replaceMicrophone);
        return Constants.QResult.valueOf(startAudioMixingTask(mNativeHandle, id, jconfig));
    }

    @Override
    public Constants.QResult updateAudioMixingTask(long id, RtcAudioMixingConfig config) {
        // Builds the same field copy as startAudioMixingTask, so any new config field has to be
        // added to both copies.
        RtcAudioMixingConfigImpl jconfig = new RtcAudioMixingConfigImpl();
        jconfig.setEnablePublish(config.enablePublish);
        jconfig.setPublishVolume(config.publishVolume);
        jconfig.setEnableLoopback(config.enableLoopback);
        jconfig.setLoopbackVolume(config.loopbackVolume);
        jconfig.setCycle(config.cycle);
        jconfig.setReplaceMicrophone(config.replaceMicrophone);
        return Constants.QResult.valueOf(updateAudioMixingTask(mNativeHandle, id, jconfig));
    }

    @Override
    public Constants.QResult stopAudioMixingTask(long id) {
        return Constants.QResult.valueOf(stopAudioMixingTask(mNativeHandle, id));
    }

    @Override
    public Constants.QResult resumeAudioMixing(long id) {
        return Constants.QResult.valueOf(resumeAudioMixing(mNativeHandle, id));
    }

    @Override
    public Constants.QResult pauseAudioMixing(long id) {
        return Constants.QResult.valueOf(pauseAudioMixing(mNativeHandle, id));
    }

    @Override
    public long getAudioMixingDuration(long id) {
        // Duration and timestamp are returned unchanged from native code, with no QResult mapping.
        return getAudioMixingDuration(mNativeHandle, id);
    }

    @Override
    public long getCurrentAudioMixingTimestamp(long id) {
        return getCurrentAudioMixingTimestamp(mNativeHandle, id);
    }

    @Override
    public Constants.QResult seekAudioMixing(long id, long position) {
        return Constants.QResult.valueOf(seekAudioMixing(mNativeHandle, id, position));
    }

    @Override
    public void onAudioMixingStateChanged(long id, Constants.AudioMixingState state) {
        // Events arriving before setCallback or after it is set to null are dropped. Read once:
        // the app may clear it from another thread while the engine's thread delivers.
        Callback callback = mCallback;
        if (callback != null)
            callback.onAudioMixingStateChanged(id, state);
    }

    /* interecting with jni layer */

    private native int createAudioMixingTask(long nativeHandle, long id, String url);

    private native int destroyAudioMixingTask(long nativeHandle, long id);

    private native int startAudioMixingTask(long nativeHandle, long id, RtcAudioMixingConfigImpl config);

    private native int updateAudioMixingTask(long nativeHandle, long id, RtcAudioMixingConfigImpl config);

    private native int stopAudioMixingTask(long nativeHandle, long id);

    private native int resumeAudioMixing(long nativeHandle, long id);

    private native int pauseAudioMixing(long nativeHandle, long id);

    private native long getAudioMixingDuration(long nativeHandle, long id);

    private native long getCurrentAudioMixingTimestamp(long nativeHandle, long id);

    private native int seekAudioMixing(long nativeHandle, long id, long position);
}
