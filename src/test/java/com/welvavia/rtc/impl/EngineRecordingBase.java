/*
 * Extends the engine test base with a Robolectric shadow of the native engine bridge. The shadow
 * logs each call as a name with bracketed arguments in a static list and answers with a settable
 * int. Tests read that list, and the captured config, observers and render targets, to check what
 * the Java engine sent down. The state is static and so is shared by every engine created in a
 * test, which is why a JUnit rule clears it before each test. JUnit runs rules outside @Before
 * methods, so the base's own engine creation is recorded too.
 */
package com.welvavia.rtc.impl;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;

import com.welvavia.rtc.api.RtcAudioExProcessor;
import com.welvavia.rtc.api.RtcAudioIndication;

import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.pano.VideoSink;

/**
 * The engine test base with a recording engine stand-in whose state is cleared before the engine
 * is created.
 */
@Config(shadows = EngineRecordingBase.Native.class)
public abstract class EngineRecordingBase extends EngineTestBase {
    // A rule, so the stand-in is cleared before the base creates the engine.
    @Rule
    public final ExternalResource resetNative = new ExternalResource() {
        @Override
        protected void before() {
            Native.clear();
        }
    };

    /**
     * The engine stand-in, recording what reaches the native side as "name[args]" (handles left
     * out) and answering the recorded calls with {@link #result}.
     */
    @Implements(RtcEngineImpl.class)
    public static class Native extends ShadowRtcEngineImpl {
        /**
         * Calls in arrival order across every engine instance a test creates; tests often clear it
         * after setup to see only their own calls.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Returned by every recording method that returns int, and by queryDeviceRating; 0 after
         * clear.
         */
        static int result;
        /**
         * Config given to the most recent createRtcEngine, kept so tests can read the settings the
         * engine was built with.
         */
        static RtcAndroidConfig androidConfig;
        /**
         * Set by setMediaStatsObserver, and like indication captured rather than added to calls.
         */
        static RtcJsonStatsObserver statsObserver;
        static RtcAudioIndication indication;
        /** The last render handed to the engine. */
        static VideoSink sink;

        /**
         * Resets the inherited shadow state as well as this class's fields.
         */
        static void clear() {
            ShadowRtcEngineImpl.reset();
            calls.clear();
            result = 0;
            androidConfig = null;
            statsObserver = null;
            indication = null;
            sink = null;
        }

        /**
         * Formats with Arrays.toString, so rec("setBoolOption", 1, true) adds "setBoolOption[1,
         * true]" and returns result. Object arguments appear through their own toString.
         */
        private static int rec(String name, Object... args) {
            calls.add(name + Arrays.toString(args));
            return result;
        }

        @Implementation
        protected long createRtcEngine(Context context, RtcAndroidConfig config) {
            // The config is captured before delegating, and the handle comes from the parent
            // shadow. Only AEC type and scenario are recorded, which is what the lifecycle tests
            // compare across rebuilds.
            androidConfig = config;
            long handle = super.createRtcEngine(context, config);
            rec("createRtcEngine", config.getAudioAecType(), config.getAudioScenario());
            return handle;
        }

        @Implementation
        protected void destroyRtcEngine(long handle) {
            // Records the call without calling the parent shadow.
            rec("destroyRtcEngine");
        }

        @Implementation
        protected int initRtcEngine(long handle, RtcEngineConfigImpl config,
                                    RtcEngineCallbackImpl callback) {
            // Records the server URI, then lets the parent shadow produce the return value, so
            // result has no effect on init.
            rec("initRtcEngine", config.getServerURI());
            return super.initRtcEngine(handle, config, callback);
        }

        @Implementation
        protected int updateAndroidConfig(long handle, RtcAndroidConfig config) {
            // No arguments are recorded; DocshowTest counts these entries to see whether settings
            // were pushed.
            return rec("updateAndroidConfig");
        }

        /** Confirms as the stand-in does while {@link #result} is OK, else fails with it. */
        @Implementation
        protected int joinChannel(long handle, String channelId, long userId,
                                  RtcChannelConfigImpl channelConfig) {
            // The token is recorded as the third argument. With result set to -4, for example, -4
            // is returned and the parent shadow is never called.
            int ret = rec("joinChannel", channelId, userId, channelConfig.getToken());
            return ret != 0 ? ret : super.joinChannel(handle, channelId, userId, channelConfig);
        }

        @Implementation
        protected int leaveChannel(long handle) {
            return rec("leaveChannel");
        }

        @Implementation
        protected int startAudio(long handle) {
            return rec("startAudio");
        }

        @Implementation
        protected int muteAudio(long handle) {
            return rec("muteAudio");
        }

        @Implementation
        protected int subscribeAudio(long handle, long userId) {
            return rec("subscribeAudio", userId);
        }

        @Implementation
        protected int setBoolOption(long handle, int optionType, boolean enabled) {
            return rec("setBoolOption", optionType, enabled);
        }

        @Implementation
        protected int setIntOption(long handle, int optionType, int value) {
            return rec("setIntOption", optionType, value);
        }

        @Implementation
        protected int setAudioProfile(long handle, int sampleRate, int channel, int quality) {
            return rec("setAudioProfile", sampleRate, channel, quality);
        }

        @Implementation
        protected int startAudioDump(long handle, String fileName, long maxDumpSize) {
            return rec("startAudioDump", fileName, maxDumpSize);
        }

        @Implementation
        protected int setAudioEqualization(long handle, int option) {
            return rec("setAudioEqualization", option);
        }

        @Implementation
        protected int setAudioReverb(long handle, int option) {
            return rec("setAudioReverb", option);
        }

        @Implementation
        protected int setMediaProcessor(long handle, int type, RtcAudioExProcessor processor) {
            // The processor appears in the entry through its own toString.
            return rec("setMediaProcessor", type, processor);
        }

        @Implementation
        protected int setMediaStatsObserver(long handle, RtcJsonStatsObserver observer) {
            // Stored rather than recorded, and answers 0 whatever result holds.
            statsObserver = observer;
            return 0;
        }

        @Implementation
        protected int setAudioIndication(long handle, RtcAudioIndication indicator) {
            indication = indicator;
            return 0;
        }

        @Implementation
        protected int queryDeviceRating(long handle) {
            // Not recorded; tests set result to choose the rating int that the engine then maps.
            return result;
        }

        @Implementation
        protected void notifyNetworkChanged(long handle, int networkType) {
            rec("notifyNetworkChanged", networkType);
        }

        @Implementation
        protected int setParameters(long handle, String params) {
            return rec("setParameters", params);
        }

        @Implementation
        protected int sendFeedback(long handle, int type, String product, String description,
                                   String contact, String extraInfo, boolean uploadLogs) {
            return rec("sendFeedback", type, product, description, contact, extraInfo, uploadLogs);
        }

        @Implementation
        protected int startVideo(long h, ProxyVideoRender render, int profile, boolean front)
                throws CameraAccessException {
            // The parent runs first, so if it throws CameraAccessException neither sink nor calls
            // changes.
            super.startVideo(h, render, profile, front);
            sink = render;
            return rec("startVideo", profile, front);
        }

        @Implementation
        protected int startPreview(long h, VideoSink render, int profile, boolean front)
                throws CameraAccessException {
            super.startPreview(h, render, profile, front);
            sink = render;
            return rec("startPreview", profile, front);
        }

        @Implementation
        protected int switchCamera(long h) throws CameraAccessException {
            super.switchCamera(h);
            return rec("switchCamera");
        }

        @Implementation
        protected int stopPreview(long h) {
            return rec("stopPreview");
        }

        @Implementation
        protected int muteVideo(long h) {
            return rec("muteVideo");
        }

        @Implementation
        protected int unmuteVideo(long h) {
            return rec("unmuteVideo");
        }

        @Implementation
        protected int setVideoFrameRate(long h, int type) {
            return rec("setVideoFrameRate", type);
        }

        @Implementation
        protected int stopVideo(long h) {
            return rec("stopVideo");
        }

        @Implementation
        protected int subscribeVideo(long h, long userId, ProxyVideoRender render, int profile) {
            // Unlike startVideo, no parent shadow is called; the render is only kept in sink.
            sink = render;
            return rec("subscribeVideo", userId, profile);
        }

        @Implementation
        protected int unsubscribeVideo(long h, long userId) {
            return rec("unsubscribeVideo", userId);
        }

        @Implementation
        protected int snapshotVideo(long h, String dir, long userId, int format, boolean mirror) {
            return rec("snapshotVideo", dir, userId, format, mirror);
        }

        @Implementation
        protected int startScreen(long h) {
            return rec("startScreen");
        }

        @Implementation
        protected int stopScreen(long h) {
            return rec("stopScreen");
        }

        @Implementation
        protected int subscribeScreen(long h, long userId, VideoSink render) {
            // sink holds only the latest render from any of these methods, so a later subscribe
            // replaces an earlier preview's sink.
            sink = render;
            return rec("subscribeScreen", userId);
        }

        @Implementation
        protected int unsubscribeScreen(long h, long userId) {
            // As in every method here, the handle is left out and only the user id is recorded.
            return rec("unsubscribeScreen", userId);
        }
    }
}
