// Stand-in for the native media engine (libpanortc), which can't be had here: a Robolectric
// shadow giving only what the Java layer reads back.
package com.welvavia.rtc.impl;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import video.pano.VideoSink;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native media engine (libpanortc), which can't be had here. It keeps only what
 * the Java layer reads back: engine handles, the callback target, the camera that stream 0 opens
 * and the current whiteboard of each engine. Every native method that is not shadowed keeps
 * Java's default (0 is OK).
 */
@Implements(RtcEngineImpl.class)
public class ShadowRtcEngineImpl {
    private static long sNextHandle = 1;
    private static final Map<Long, RtcEngineCallbackImpl> sCallbacks = new HashMap<>();
    private static final Map<Long, String> sCurrentBoards = new HashMap<>();

    @Resetter
    public static void reset() {
        sNextHandle = 1;
        sCallbacks.clear();
        sCurrentBoards.clear();
    }

    static String currentBoard(long handle) {
        String wbId = sCurrentBoards.get(handle);
        return wbId != null ? wbId : "default";
    }

    static void setCurrentBoard(long handle, String wbId) {
        sCurrentBoards.put(handle, wbId);
    }

    @Implementation
    protected long createRtcEngine(Context context, RtcAndroidConfig config) {
        return sNextHandle++;
    }

    @Implementation
    protected String nativeGetSdkVersion() {
        return "1.0.0";
    }

    @Implementation
    protected static boolean nativeWhiteboardSupported() {
        return true;
    }

    @Implementation
    protected int initRtcEngine(long handle, RtcEngineConfigImpl config,
                                RtcEngineCallbackImpl callback) {
        sCallbacks.put(handle, callback);
        return 0;
    }

    /** The engine confirms a join asynchronously, on the main thread. */
    @Implementation
    protected int joinChannel(long handle, String channelId, long userId,
                              RtcChannelConfigImpl channelConfig) {
        RtcEngineCallbackImpl callback = sCallbacks.get(handle);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onChannelJoinConfirm(0));
        }
        return 0;
    }

    @Implementation
    protected int switchWhiteboard(long handle, String whiteboardId) {
        setCurrentBoard(handle, whiteboardId);
        return 0;
    }

    /** Starting video or preview opens the first camera of the asked facing for stream 0. */
    @Implementation
    protected int startVideo(long handle, ProxyVideoRender render, int profileType,
                             boolean frontCamera) throws CameraAccessException {
        return openCamera(frontCamera);
    }

    @Implementation
    protected int startPreview(long handle, VideoSink render, int profileType,
                               boolean frontCamera) throws CameraAccessException {
        return openCamera(frontCamera);
    }

    private static int openCamera(boolean front) throws CameraAccessException {
        ShadowRtcVideoStreamMgrImpl.sDevices.put(0, ShadowRtcVideoDeviceMgrImpl.firstCamera(front));
        return 0;
    }

    /** Stream 0 moves to the first camera of the other facing. */
    @Implementation
    protected int switchCamera(long handle) throws CameraAccessException {
        String device = ShadowRtcVideoStreamMgrImpl.deviceOf(0);
        return device == null ? 0 : openCamera(device.endsWith("back"));
    }
}
