/*
 * Exposes a native video stream manager to Java: each public call forwards to a native method with
 * the stored handle and turns the int result into a QResult, while the Java side keeps a
 * StreamInfo per stream, a proxy render per local stream and per remote user stream, and one
 * capture filter per stream bound to its device id through CocoNativeCapturerObserver. The first
 * successful local start registers camera availability and activity lifecycle callbacks, and they
 * are dropped again once no stream is started. When a camera is freed or an activity resumes,
 * streams marked for restart are started again with their saved profile and mute state, except
 * while channel failover is in progress. Native events reach the RtcVideoStreamMgrCallback methods
 * at the end and are relayed to the user Callback after their int codes are converted.
 */
package com.welvavia.rtc.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import com.welvavia.coco.impl.CocoNativeCapturerObserver;
import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.VideoProfileType;
import com.welvavia.rtc.api.IVideoRender;
import com.welvavia.rtc.api.RtcSnapshotVideoOption;
import com.welvavia.rtc.api.RtcVideoStreamManager;
import com.welvavia.rtc.api.model.BuiltinTransformParams;
import com.welvavia.rtc.api.model.QuadTransformParams;
import com.welvavia.rtc.api.model.VideoBrightnessParams;
import com.welvavia.rtc.video.CocoCaptureFrameObserver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import video.pano.EglBase;
import video.pano.rtc.base.thread.ThreadUtils;
import video.pano.rtc.impl.GlobalRef;
import video.pano.rtc.impl.PLogger;

/**
 * Implements both the public manager API and the native callback interface, so this same object is
 * what native code is given as its listener.
 */
public class RtcVideoStreamMgrImpl implements RtcVideoStreamManager, RtcVideoStreamMgrCallback {

    private static final String TAG = "[pano]";

    /**
     * Passed as the first argument to every native call; it is set once by the package-private
     * constructor and never changed here.
     */
    private final long mNativeHandle;

    RtcVideoStreamMgrImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    // ========================
    // Integration Methods
    // ========================

    @Override
    public QResult setCallback(Callback cb) {
        // The user callback is stored before native registration, so any event native code
        // delivers once registration completes already finds it.
        mCallback = cb;
        // Native code is given this object, not cb; its events land in the on* methods below,
        // which forward them to mCallback.
        return QResult.valueOf(setCallback(mNativeHandle, this));
    }

    @Override
    public int createVideoStream(String deviceId) {
        // A negative return means creation failed, and only a non-negative id gets a StreamInfo
        // record and a filter.
        int stream = createVideoStream(mNativeHandle, deviceId);
        if (stream >= 0) {
            StreamInfo streamInfo = new StreamInfo();
            streamInfo.streamId = stream;
            streamInfo.deviceId = deviceId;
            // The camera id is parsed from the device id, for example "Camera 1, Facing front"
            // becomes "1" (see getCameraId).
            streamInfo.cameraId = getCameraId(deviceId);
            // The filter takes the EGL context current at this moment; a context passed to
            // setEglSharedContext later is not seen by filters already built.
            streamInfo.internalFilter = new CocoCaptureFrameObserver(mEglSharedContext);
            addStream(stream, streamInfo);

            if (streamInfo.internalFilter != null) {
                CocoNativeCapturerObserver.setFilter(streamInfo.internalFilter, deviceId);
            }
        }

        return stream;
    }

    @Override
    public QResult destroyVideoStream(int streamId) {
        // The record is read before native destroy and removal because its device id and filter
        // are still needed afterwards.
        StreamInfo streamInfo = getStream(streamId);
        if (streamInfo != null) {
            // The filter is unbound from its device before the native stream is destroyed.
            CocoNativeCapturerObserver.setFilter(null, streamInfo.deviceId);
        }

        QResult result = QResult.valueOf(destroyVideoStream(mNativeHandle, streamId));
        // Java bookkeeping is dropped whatever the native result was.
        removeStream(streamId);
        if (streamInfo != null && streamInfo.internalFilter != null) {
            streamInfo.internalFilter.release();
            streamInfo.internalFilter = null;
        }

        return result;
    }

    @Override
    public QResult setCaptureDevice(int streamId, String deviceId) {
        // The native switch runs first; on a non-OK result the Java record keeps the old device
        // and camera id.
        QResult result = QResult.valueOf(setCaptureDevice(mNativeHandle, streamId, deviceId));
        StreamInfo streamInfo = getStream(streamId);
        if (null != streamInfo && result == QResult.OK) {
            streamInfo.deviceId = deviceId;
            streamInfo.cameraId = getCameraId(deviceId);
            // The same filter object is bound again under the new device id.
            CocoNativeCapturerObserver.setFilter(streamInfo.internalFilter, deviceId);
        }

        return result;
    }

    @Override
    public String getCaptureDevice(int streamId) {
        // Plain pass-through; the Java record's deviceId is not consulted.
        return getCaptureDevice(mNativeHandle, streamId);
    }

    @Override
    public QResult setLocalVideoRender(int streamId, IVideoRender render) {
        PLogger.i(TAG,
                "VideoStreamMgr.setLocalVideoRender, streamId=" + streamId + ", render=" + render);
        // Always returns OK: the proxy is created on demand, so a render can be attached before
        // the stream has started.
        targetLocalProxyRender(streamId, render);
        return QResult.OK;
    }

    @Override
    public QResult setRemoteVideoRender(long uid, int streamId, IVideoRender render) {
        PLogger.i(TAG, "VideoStreamMgr.setRemoteVideoRender, userId=" + uid + ", streamId=" + streamId
                        + ", render=" + render);
        // Same as the local case, with the proxy keyed by user id and stream id.
        targetRemoteProxyRender(uid, streamId, render);
        return QResult.OK;
    }

    @Override
    public QResult startVideo(int streamId, VideoProfileType maxProfile) {
        // The proxy (created if absent) is what native code renders into; it forwards frames to
        // whatever target setLocalVideoRender gave it.
        ProxyVideoRender videoRender = getLocalProxyRender(streamId);
        QResult result = QResult.valueOf(startVideo(mNativeHandle, streamId, videoRender, maxProfile.getValue()));
        if (result == QResult.OK) {
            // Records the profile and started state, and the first started stream registers the
            // camera and lifecycle callbacks.
            onLocalVideoStreamStarted(streamId, maxProfile);
        }

        // The filter is bound again to the current device whether or not the start succeeded.
        StreamInfo streamInfo = getStream(streamId);
        if (streamInfo != null) {
            CocoNativeCapturerObserver.setFilter(streamInfo.internalFilter, streamInfo.deviceId);
        }

        return result;
    }

    @Override
    public QResult stopVideo(int streamId) {
        // The proxy is removed and the stream state reset whatever the native result, so
        // setLocalVideoRender must be called again to show video after a later start.
        QResult result = QResult.valueOf(stopVideo(mNativeHandle, streamId));
        removeLocalProxyRender(streamId);
        // If this was the last started stream, the camera and lifecycle callbacks are
        // unregistered.
        onLocalVideoStreamStopped(streamId);
        return result;
    }

    @Override
    public QResult muteVideo(int streamId) {
        // The muted flag is kept so recoverLocalVideoStream can mute the stream again after
        // restarting it.
        QResult result = QResult.valueOf(muteVideo(mNativeHandle, streamId));
        if (result == QResult.OK) {
            onLocalVideoStreamMuteState(streamId, true);
        }
        return result;
    }

    @Override
    public QResult unmuteVideo(int streamId) {
        QResult result = QResult.valueOf(unmuteVideo(mNativeHandle, streamId));
        // As with muteVideo, the state is recorded only on success.
        if (result == QResult.OK) {
            onLocalVideoStreamMuteState(streamId, false);
        }
        return result;
    }

    @Override
    public QResult subscribeVideo(long uid, int streamId, VideoProfileType profile) {
        // Calling off the UI thread only logs a warning; the subscription still goes ahead.
        if (!ThreadUtils.runningOnUiThread()) {
            PLogger.w(TAG, "RtcVideoStreamMgr.subscribeVideo, not on main thread, userId=" + uid);
        }
        ProxyVideoRender videoRender = getRemoteProxyRender(uid, streamId);
        // Remote frames go through the proxy keyed "uid-streamId", which forwards them to the
        // render given by setRemoteVideoRender.
        return QResult.valueOf(subscribeVideo(mNativeHandle, uid, streamId, videoRender, profile.getValue()));
    }

    @Override
    public QResult unsubscribeVideo(long uid, int streamId) {
        QResult result = QResult.valueOf(unsubscribeVideo(mNativeHandle, uid, streamId));
        // The proxy is dropped whatever the native result was.
        removeRemoteProxyRender(uid, streamId);
        return result;
    }

    @Override
    public QResult snapshotVideo(long uid, int streamId, String filepath, final RtcSnapshotVideoOption snapshotVideoOption) {
        // snapshotVideoOption must not be null, since its format and mirror fields are read here.
        return QResult.valueOf(snapshotVideo(mNativeHandle, uid, streamId, filepath, snapshotVideoOption.format.getValue(), snapshotVideoOption.mirror));
    }

    @Override
    public QResult setEglSharedContext(EglBase.Context context) {
        // Only stored; it takes effect for filters built by later createVideoStream calls.
        mEglSharedContext = context;
        return QResult.OK;
    }

    @Override
    public QResult setOption(int streamId, PanoOptionType type, final Object param) {
        // An unknown stream returns NotExist before the option type is checked.
        StreamInfo streamInfo = getStream(streamId);
        if (streamInfo == null) {
            return QResult.NotExist;
        }

        // All three options share one internal filter, so enableInternalFilter always gets the OR
        // of every feature flag; for example disabling the transform while doExtBrightness is true
        // calls enableInternalFilter(true), keeping the filter on.
        switch (type) {
            case PanoOptionBuiltinTransform: {
                // Builtin and quad transforms exclude each other per stream: once either has been
                // applied, its use flag makes the other return InvalidArgs until the StreamInfo is
                // dropped.
                if (streamInfo.useQuadTrans) {
                    PLogger.nw(TAG, "VideoQuadTransform is used already.");
                    return QResult.InvalidArgs;
                }

                // A param of the wrong type breaks out of the switch and ends as InvalidArgs.
                if (param instanceof BuiltinTransformParams) {
                    // With no filter the call returns OK without changing anything.
                    if (streamInfo.internalFilter != null) {
                        boolean enable = ((BuiltinTransformParams) param).enable;
                        // The filter is toggled only when the requested state differs; if enabling
                        // fails, the flags stay untouched, so a retry will try again.
                        if (enable != streamInfo.doBuiltinTransform) {
                            QResult result = streamInfo.internalFilter.enableInternalFilter(
                                    enable || streamInfo.doFaceBeauty || streamInfo.doExtBrightness);
                            if (result != QResult.OK) {
                                return result;
                            }
                            streamInfo.internalFilter.setDoBuiltinTransform(enable);
                            streamInfo.doBuiltinTransform = enable;
                        }

                        // Parameters are pushed only while the transform is on; a disabling call
                        // ignores them.
                        if (streamInfo.doBuiltinTransform) {
                            boolean reset = ((BuiltinTransformParams) param).bReset;
                            float xScaling = ((BuiltinTransformParams) param).xScaling;
                            float yScaling = ((BuiltinTransformParams) param).yScaling;
                            float xRotation = ((BuiltinTransformParams) param).xRotation;
                            float yRotation = ((BuiltinTransformParams) param).yRotation;
                            float zRotation = ((BuiltinTransformParams) param).zRotation;
                            float xProjection = ((BuiltinTransformParams) param).xProjection;
                            float yProjection = ((BuiltinTransformParams) param).yProjection;
                            streamInfo.internalFilter.setBuiltinTransformParameters(
                                    reset, xScaling, yScaling,
                                    xRotation, yRotation, zRotation,
                                    xProjection, yProjection);
                        }
                        // Set even when enable is false, which still locks the quad transform out
                        // for this stream.
                        streamInfo.useBuiltinTrans = true;
                    }
                    return QResult.OK;
                }
                break;
            }

            case VideoQuadTransform: {
                if (streamInfo.useBuiltinTrans) {
                    PLogger.nw(TAG, "PanoOptionBuiltinTransform is used already.");
                    return QResult.InvalidArgs;
                }

                if (param instanceof QuadTransformParams) {
                    if (streamInfo.internalFilter != null) {
                        boolean enable = ((QuadTransformParams) param).enable;
                        // The quad transform uses the same doBuiltinTransform flag and
                        // setDoBuiltinTransform switch as the builtin transform.
                        if (enable != streamInfo.doBuiltinTransform) {
                            QResult result = streamInfo.internalFilter.enableInternalFilter(
                                    enable || streamInfo.doFaceBeauty || streamInfo.doExtBrightness);
                            if (result != QResult.OK) {
                                return result;
                            }

                            streamInfo.internalFilter.setDoBuiltinTransform(enable);
                            streamInfo.doBuiltinTransform = enable;
                        }

                        if (streamInfo.doBuiltinTransform) {
                            boolean bReset = ((QuadTransformParams) param).bReset;
                            boolean bMirror = ((QuadTransformParams) param).bMirror;
                            // Every corner delta starts at zero and only the corner named by index
                            // is filled, so one call moves one corner; for example index TopRight
                            // with xDeltaAxis 0.1 sends xTopRightDelta 0.1 and zero for all the
                            // others.
                            float xTopLeftDelta = 0.0f;
                            float yTopLeftDelta = 0.0f;
                            float xTopRightDelta = 0.0f;
                            float yTopRightDelta = 0.0f;
                            float xBottomLeftDelta = 0.0f;
                            float yBottomLeftDelta = 0.0f;
                            float xBottomRightDelta = 0.0f;
                            float yBottomRightDelta = 0.0f;

                            // Corners are matched by their int value; an index matching none of
                            // the four sends all-zero deltas.
                            if (((QuadTransformParams) param).index.getValue() == Constants.QuadIndex.TopLeft.getValue()) {
                                xTopLeftDelta = ((QuadTransformParams) param).xDeltaAxis;
                                yTopLeftDelta = ((QuadTransformParams) param).yDeltaAxis;
                            } else if (((QuadTransformParams) param).index.getValue() == Constants.QuadIndex.TopRight.getValue()) {
                                xTopRightDelta = ((QuadTransformParams) param).xDeltaAxis;
                                yTopRightDelta = ((QuadTransformParams) param).yDeltaAxis;
                            } else if (((QuadTransformParams) param).index.getValue() == Constants.QuadIndex.BottomLeft.getValue()) {
                                xBottomLeftDelta = ((QuadTransformParams) param).xDeltaAxis;
                                yBottomLeftDelta = ((QuadTransformParams) param).yDeltaAxis;
                            } else if (((QuadTransformParams) param).index.getValue() == Constants.QuadIndex.BottomRight.getValue()) {
                                xBottomRightDelta = ((QuadTransformParams) param).xDeltaAxis;
                                yBottomRightDelta = ((QuadTransformParams) param).yDeltaAxis;
                            }

                            streamInfo.internalFilter.setBuiltinTransformParameters(
                                    bReset, bMirror,
                                    xTopLeftDelta, yTopLeftDelta,
                                    xTopRightDelta, yTopRightDelta,
                                    xBottomLeftDelta, yBottomLeftDelta,
                                    xBottomRightDelta, yBottomRightDelta);
                        }
                        // Set even when enable is false, locking the builtin transform out for
                        // this stream.
                        streamInfo.useQuadTrans = true;
                    }
                    return QResult.OK;
                }
                break;
            }

            case VideoBrightnessAdjuster: {
                // Unlike the transform cases, a missing filter here breaks out and returns
                // InvalidArgs.
                if (param instanceof VideoBrightnessParams && streamInfo.internalFilter != null) {
                    boolean enable = ((VideoBrightnessParams) param).enable;
                    if (enable != streamInfo.doExtBrightness) {
                        // The filter stays on while face beauty or a transform still needs it.
                        QResult result = streamInfo.internalFilter.enableInternalFilter(
                                enable || streamInfo.doFaceBeauty || streamInfo.doBuiltinTransform);
                        if (result != QResult.OK) {
                            return result;
                        }

                        streamInfo.internalFilter.setDoExtBrightness(enable);
                        streamInfo.doExtBrightness = enable;
                    }

                    // Brightness and smoothness are applied only while the adjuster is on.
                    if (streamInfo.doExtBrightness) {
                        streamInfo.internalFilter.setBrightness(((VideoBrightnessParams) param).brightness);
                        streamInfo.internalFilter.setSmoothness(((VideoBrightnessParams) param).smoothness);
                    }
                    return QResult.OK;
                }
                break;
            }

            default: {
                // Any other option type is reported as not implemented.
                return QResult.NotImplemented;
            }
        }

        // Reached only through a break, when a case's param had the wrong type (or, for
        // brightness, there was no filter).
        return QResult.InvalidArgs;
    }

    // ==============================
    // - Video Render -
    // ==============================

    ProxyVideoRender createProxyRender() {
        // Each proxy gets a snapshot callback that, on a new thread per snapshot so the caller is
        // not blocked, compresses the NV21 frame to JPEG at quality 100 and decodes it into a
        // Bitmap, rotated when rotation is nonzero.
        ProxyVideoRender render = new ProxyVideoRender();
        render.setSnapShotCallback((data, width, height, rotation) -> {
            new Thread(() -> {
                try {
                    // The frame buffer must be array-backed, or array() throws and the catch below
                    // logs it; null strides mean rows are tightly packed.
                    YuvImage yuvImage = new YuvImage(data.array(), ImageFormat.NV21, width, height, null);
                    // The stream starts with the raw frame's size as its capacity.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(
                            data.array().length);
                    // If compression fails, the failure is logged and the thread ends.
                    if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, baos)) {
                        PLogger.e(TAG, "yuvImage.compressToJpeg failed !");
                        return;
                    }
                    byte[] jpegBytes = baos.toByteArray();
                    baos.close();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
                    final Bitmap snapshot;
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        // Rotation is in degrees, so for example 90 on a 640x480 frame gives a
                        // 480x640 bitmap.
                        matrix.setRotate(rotation);
                        snapshot = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                    } else {
                        snapshot = bitmap;
                    }
                } catch (Exception e) {
                    PLogger.e(TAG, "create snapshot bitmap failed: " + e.getMessage());
                }
            }).start();
        });
        return render;
    }

    //
    // Local Video Proxy Render
    //

    private final SparseArray<ProxyVideoRender> mLocalVideoRenders = new SparseArray<>();

    /**
     * Creates and stores a proxy on first use, so it never returns null.
     */
    ProxyVideoRender getLocalProxyRender(int streamId) {
        ProxyVideoRender render = mLocalVideoRenders.get(streamId);
        if (render == null) {
            render = createProxyRender();
            mLocalVideoRenders.put(streamId, render);
        }
        return render;
    }

    /**
     * The target and snapshot callback are cleared before the proxy is dropped; the same object
     * was handed to native startVideo, and clearing them stops it forwarding to the app.
     */
    void removeLocalProxyRender(int streamId) {
        ProxyVideoRender render = mLocalVideoRenders.get(streamId);
        if (render != null) {
            render.setTarget(null);
            render.setSnapShotCallback(null);
            mLocalVideoRenders.remove(streamId);
        }
    }

    /**
     * Walks the SparseArray by index with valueAt and detaches each proxy before clearing the map.
     */
    void removeAllLocalProxyRenders() {
        int len = mLocalVideoRenders.size();
        for (int i = 0; i < len; ++i) {
            ProxyVideoRender render = mLocalVideoRenders.valueAt(i);
            render.setTarget(null);
            render.setSnapShotCallback(null);
        }
        mLocalVideoRenders.clear();
    }

    /**
     * A null render only detaches the proxy; otherwise the render's scaling and mirror settings
     * are pushed to native with user id 0, which marks a local stream.
     */
    private void targetLocalProxyRender(int streamId, IVideoRender render) {
        ProxyVideoRender proxy = getLocalProxyRender(streamId);
        proxy.setTarget(render);

        if (render != null) {
            proxy.setScalingType(render.getScalingType(), mNativeHandle, 0, streamId);
            proxy.setMirror(render.getMirror(), mNativeHandle, 0, streamId);
        }
    }

    //
    // Remote Video Proxy Render
    //

    private final HashMap<String, ProxyVideoRender> mRemoteVideoRenders = new HashMap<>();

    ProxyVideoRender getRemoteProxyRender(long uid, int streamId) {
        // Keys join user id and stream id, for example user 1001 and stream 2 give "1001-2".
        String key = uid + "-" + streamId;
        ProxyVideoRender render = mRemoteVideoRenders.get(key);
        if (render == null) {
            render = createProxyRender();
            mRemoteVideoRenders.put(key, render);
        }
        return render;
    }

    void removeRemoteProxyRender(long uid, int streamId) {
        String key = uid + "-" + streamId;
        ProxyVideoRender render = mRemoteVideoRenders.get(key);
        if (render != null) {
            render.setTarget(null);
            render.setSnapShotCallback(null);
            mRemoteVideoRenders.remove(key);
        }
    }

    /**
     * Detaches every remote proxy and then empties the map.
     */
    void removeAllRemoteProxyRenders() {
        for (Map.Entry<String, ProxyVideoRender> entry : mRemoteVideoRenders.entrySet()) {
            ProxyVideoRender render = entry.getValue();
            render.setTarget(null);
            render.setSnapShotCallback(null);
        }
        mRemoteVideoRenders.clear();
    }

    /**
     * Same as the local version, but the real user id is passed to native with the scaling and
     * mirror settings.
     */
    private void targetRemoteProxyRender(long uid, int streamId, IVideoRender render) {
        ProxyVideoRender proxy = getRemoteProxyRender(uid, streamId);
        proxy.setTarget(render);

        if (render != null) {
            proxy.setScalingType(render.getScalingType(), mNativeHandle, uid, streamId);
            proxy.setMirror(render.getMirror(), mNativeHandle, uid, streamId);
        }
    }

    /**
     * Only raises the proxy's isSnapShot flag and returns; any capture is then up to the proxy.
     */
    public QResult takeLocalSnapshot(int streamId) {
        ProxyVideoRender render = getLocalProxyRender(streamId);
        if (render != null) {
            PLogger.i(TAG, "takeLocalSnapshot: " + streamId);
            render.isSnapShot = true;
            return QResult.OK;
        }
        PLogger.w(TAG, "takeLocalSnapshot: " + streamId + " failed, not startPreview or startVideo");
        return QResult.NotFound;
    }

    public QResult takeRemoteSnapshot(long uid, int streamId) {
        // The proxy is created on demand, so this also works for a stream that has not been
        // subscribed yet.
        ProxyVideoRender render = getRemoteProxyRender(uid, streamId);
        if (render != null) {
            PLogger.i(TAG, "takeRemoteSnapshot: " + uid + "-" + streamId);
            render.isSnapShot = true;
            return QResult.OK;
        }
        PLogger.w(TAG, "takeRemoteSnapshot: " + uid + "-" + streamId + " failed");
        return QResult.NotFound;
    }

    // ==============================
    // - Camera Management -
    // ==============================

    static class StreamInfo {
        int streamId = 0;
        /**
         * Saved by onLocalVideoStreamStarted and used again when a stream is restarted.
         */
        VideoProfileType profile;
        String deviceId = "";
        String cameraId = "";
        /**
         * True after a successful start and false after stop; camera events only act on started
         * streams.
         */
        boolean started = false;
        boolean muted = false;
        /**
         * Set when the stream is stopped natively while the app is in the background, and cleared
         * after a successful restart or an explicit stop.
         */
        boolean restartFlag = false;
        CocoCaptureFrameObserver internalFilter = null;
        /**
         * Read only as one of the reasons to keep the internal filter enabled.
         */
        boolean doFaceBeauty = false;
        boolean doBuiltinTransform = false;
        boolean doExtBrightness = false;
        /**
         * Once set, these flags stay set for the life of the record and lock out the other
         * transform kind.
         */
        boolean useBuiltinTrans = false;
        boolean useQuadTrans = false;
    }

    /**
     * Keyed by the stream id returned from native createVideoStream.
     */
    private final SparseArray<StreamInfo> mStreamList = new SparseArray<>();

    /**
     * Held as Object and cast only inside API level checks, so the field's declared type does not
     * name the camera2 callback class.
     */
    private Object mCameraCallback;
    private EglBase.Context mEglSharedContext;

    private Application.ActivityLifecycleCallbacks mAppLifecycleCallback;
    /**
     * Set when any activity pauses and cleared when any activity resumes.
     */
    private boolean mIsAppInBackground = false;

    /**
     * Indexed by numeric camera id 0 to 9, where true means available; ids outside that range are
     * not tracked and count as available.
     */
    private final boolean[] mCameraStates = {true, true, true, true, true, true, true, true, true, true}; // Initialize each element to true

    private void registerCameraCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // States are reset because availability events are not received while the callback is
            // unregistered.
            Arrays.fill(mCameraStates, true);

            if (mCameraCallback != null) {
                // Any earlier registration, including the lifecycle callback, is removed first, so
                // callbacks are never registered twice.
                unregisterCameraCallback();
            }

            CameraManager manager = (CameraManager) GlobalRef.applicationContext.getSystemService(Context.CAMERA_SERVICE);

            // onCameraAvailable means the camera was released, hence the "camera off" log, and
            // onCameraUnavailable means it was opened.
            mCameraCallback = new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(String cameraId) {
                    super.onCameraAvailable(cameraId);
                    PLogger.i(TAG, "----- camera off id=" + cameraId + " -----");

                    // A non-numeric camera id throws NumberFormatException here.
                    int nCamId = Integer.parseInt(cameraId);
                    if (nCamId >= 0 && nCamId < mCameraStates.length) {
                        mCameraStates[nCamId] = true;
                    }

                    // Only a started stream on this camera is acted on.
                    StreamInfo stream = getActiveStream(cameraId);
                    if (stream != null) {
                        PLogger.i(TAG, "----- video stream: " + stream.streamId + ", started=" + stream.started
                                + ", restart=" + stream.restartFlag + ", background=" + mIsAppInBackground + " -----");
                        // In the background the stream is stopped with the native call rather than
                        // the public stopVideo, so started stays true, the proxy is kept and
                        // restartFlag marks it for recovery.
                        if (mIsAppInBackground) {
                            PLogger.i(TAG, "----- stop video stream: " + stream.streamId + " -----");
                            stream.restartFlag = true;
                            stopVideo(mNativeHandle, stream.streamId);
                        } else if (stream.started && stream.restartFlag) {
                            // Restart video that was stopped earlier and is marked for restart
                            recoverLocalVideoStream(stream);
                        }
                    }
                }

                @Override
                public void onCameraUnavailable(String cameraId) {
                    super.onCameraUnavailable(cameraId);
                    PLogger.i(TAG, "----- camera on id=" + cameraId + " -----");

                    int nCamId = Integer.parseInt(cameraId);
                    if (nCamId >= 0 && nCamId < mCameraStates.length) {
                        mCameraStates[nCamId] = false;
                    }
                }

            };
            manager.registerAvailabilityCallback((CameraManager.AvailabilityCallback) mCameraCallback, null);

            // Only resume and pause are used, to track foreground state.
            mAppLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    PLogger.i(TAG, "----- onActivityResumed ----- " + activity.toString());
                    mIsAppInBackground = false;
                    // Returning to the foreground restarts any streams that were stopped while in
                    // the background.
                    recoverLocalVideoState();
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    PLogger.i(TAG, "----- onActivityPaused ----- " + activity.toString());
                    // Moving between activities pauses one before resuming the next, so the flag
                    // is briefly true during such a switch.
                    mIsAppInBackground = true;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };
            // The application context is cast to Application to register the lifecycle callback.
            Application app = (Application) GlobalRef.applicationContext.getApplicationContext();
            app.registerActivityLifecycleCallbacks(mAppLifecycleCallback);
        }
    }

    private void unregisterCameraCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mCameraCallback != null) {
                CameraManager manager = (CameraManager) GlobalRef.applicationContext.getSystemService(Context.CAMERA_SERVICE);
                // The lifecycle callback is removed only inside this branch, since both callbacks
                // are registered together.
                manager.unregisterAvailabilityCallback((CameraManager.AvailabilityCallback) mCameraCallback);
                mCameraCallback = null;

                if (mAppLifecycleCallback != null) {
                    Application app = (Application) GlobalRef.applicationContext.getApplicationContext();
                    app.unregisterActivityLifecycleCallbacks(mAppLifecycleCallback);
                    mAppLifecycleCallback = null;
                }
            }
        }
    }

    private boolean isCameraAvailable(String cameraId) {
        // The id must be numeric; a non-numeric one throws NumberFormatException.
        int nCamId = Integer.parseInt(cameraId);
        if (nCamId >= 0 && nCamId < mCameraStates.length) {
            return mCameraStates[nCamId];
        }
        return true;
    }

    private boolean isCameraCallbackRegistered() {
        return mCameraCallback != null;
    }

    /**
     * True if at least one stream is marked started; stopVideo uses it to decide on unregistering
     * callbacks.
     */
    private boolean hasVideoStreamStarted() {
        int nsize = mStreamList.size();
        for (int i = 0; i < nsize; ++i) {
            StreamInfo stream = mStreamList.valueAt(i);
            if (stream.started) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skipped while in the background or during failover; both of those ends (a resume and a
     * successful failover) call it again.
     */
    void recoverLocalVideoState() {
        PLogger.ni(TAG, "VideoStreamMgr.recoverLocalVideoState, b=" + mIsAppInBackground
                + ", f=" + mFailoverFlag);
        if (mIsAppInBackground || mFailoverFlag) {
            return;
        }

        int nsize = mStreamList.size();
        for (int i = 0; i < nsize; ++i) {
            StreamInfo stream = mStreamList.valueAt(i);
            if (stream.started && stream.restartFlag) {
                // A camera another client still holds is left alone; its later onCameraAvailable
                // event restarts the stream.
                if (isCameraAvailable(stream.cameraId)) {
                    recoverLocalVideoStream(stream);
                } else {
                    PLogger.nw(TAG, "RtcVideoStreamMgr.recoverLocalVideoState, camera is still in use, id=" + stream.cameraId);
                }
            }
        }
    }

    /**
     * Checks the conditions again because the camera callback calls it directly, without going
     * through recoverLocalVideoState.
     */
    private void recoverLocalVideoStream(StreamInfo stream) {
        PLogger.ni(TAG, "VideoStreamMgr.recoverLocalVideoStream, s=" + stream.started
                + ", r=" + stream.restartFlag + ", f=" + mFailoverFlag);
        if (stream.started && stream.restartFlag && !mFailoverFlag) {
            PLogger.ni(TAG, "RtcVideoStreamMgr.recoverLocalVideoStream, restart video, streamId=" + stream.streamId
                    + ", mute=" + stream.muted);
            ProxyVideoRender videoRender = getLocalProxyRender(stream.streamId);
            // Restarts with the profile saved at the first start, into the same proxy.
            QResult result = QResult.valueOf(startVideo(mNativeHandle, stream.streamId, videoRender, stream.profile.getValue()));
            if (result == QResult.OK) {
                PLogger.ni(TAG, "RtcVideoStreamMgr.recoverLocalVideoStream, video restarted");
                // The flag is cleared only on success, so the next resume or camera event tries
                // again.
                stream.restartFlag = false;
                // Mute video after startVideo if previously muted
                if (stream.muted) {
                    // Mutes through the native call directly; the muted flag already holds true.
                    muteVideo(mNativeHandle, stream.streamId);
                }
            } else {
                PLogger.ni(TAG, "RtcVideoStreamMgr.recoverLocalVideoState, restart video failed, ret=" + result);
            }
        }
    }

    private void updateStreamCameraId(String deviceId) {
        String camId = getCameraId(deviceId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) GlobalRef.applicationContext.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                try {
                    String[] ids = manager.getCameraIdList();
                    for (String id : ids) {
                        if (camId.equals(id)) {
                            return;
                        }
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the text before the first comma, then the text after the first space, then trims; for
     * example "Camera 1, Facing front" gives "Camera 1", then " 1", then "1". A comma or space at
     * index 0 is not used as a separator.
     */
    static String getCameraId(String deviceId) {
        int idx = deviceId.indexOf(',');
        String id;
        if (idx > 0) {
            id = deviceId.substring(0, idx);
        } else {
            id = deviceId;
        }

        idx = id.indexOf(' ');
        if (idx > 0) {
            id = id.substring(idx);
        }

        return id.trim();
    }

    /**
     * Returns true if camera2 lists the id and false if it does not; below API 21, with no manager
     * or when the query throws, it returns true.
     */
    static boolean verifyCameraId(String camId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) GlobalRef.applicationContext.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                try {
                    String[] ids = manager.getCameraIdList();
                    for (String id : ids) {
                        if (camId.equals(id)) {
                            return true;
                        }
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    void addStream(int streamId, StreamInfo stream) {
        mStreamList.put(streamId, stream);
    }

    /**
     * Returns null for an unknown id, and every caller here checks for that.
     */
    StreamInfo getStream(int streamId) {
        return mStreamList.get(streamId);
    }

    void removeStream(int streamId) {
        mStreamList.remove(streamId);
    }

    /**
     * Returns the first started stream on that camera, or null.
     */
    StreamInfo getActiveStream(String cameraId) {
        int nsize = mStreamList.size();
        for (int i = 0; i < nsize; ++i) {
            StreamInfo stream = mStreamList.valueAt(i);
            if (stream.started && stream.cameraId.equals(cameraId)) {
                return stream;
            }
        }
        return null;
    }

    /**
     * Callbacks are registered on the first start even if no record exists for this stream.
     */
    void onLocalVideoStreamStarted(int streamId, VideoProfileType profile) {
        StreamInfo stream = getStream(streamId);
        if (stream != null) {
            stream.profile = profile;
            stream.started = true;
        }

        if (!isCameraCallbackRegistered()) {
            registerCameraCallback();
        }
    }

    /**
     * The mute and restart flags are reset too, so a later start begins from a clean state.
     */
    void onLocalVideoStreamStopped(int streamId) {
        StreamInfo stream = getStream(streamId);
        if (stream != null) {
            stream.started = false;
            stream.muted = false;
            stream.restartFlag = false;
        }

        if (!hasVideoStreamStarted()) {
            unregisterCameraCallback();
        }
    }

    void onLocalVideoStreamMuteState(int streamId, boolean muted) {
        StreamInfo stream = getStream(streamId);
        if (stream != null) {
            stream.muted = muted;
        }
    }

    /**
     * Drops all renders and stream records when leaving; the local proxy for stream 0 is kept only
     * when that stream is unknown or not started.
     */
    void clearForLeave() {
        ProxyVideoRender keepRender = null;
        StreamInfo stream = getStream(0);
        if (stream == null || !stream.started) {
            keepRender = mLocalVideoRenders.get(0);
        }

        mLocalVideoRenders.clear();
        if (keepRender != null) {
            mLocalVideoRenders.put(0, keepRender);
        }
        mRemoteVideoRenders.clear();
        // Each dropped stream's capture filter is detached from whatever device it is bound to
        // (no device is given, so no other filter is touched) and released. Stream 0's filter is
        // the engine's own, which outlives the channel.
        for (int i = 0; i < mStreamList.size(); i++) {
            StreamInfo streamInfo = mStreamList.valueAt(i);
            if (streamInfo.streamId != Constants.kDefaultVideoStreamId && streamInfo.internalFilter != null) {
                CocoNativeCapturerObserver.setFilter(streamInfo.internalFilter, null);
                streamInfo.internalFilter.release();
                streamInfo.internalFilter = null;
            }
        }
        mStreamList.clear();

        // Failover state and camera availability are reset for the next channel.
        mFailoverFlag = false;
        Arrays.fill(mCameraStates, true);
    }

    /**
     * True from a Reconnecting notice until Success, and while true it blocks every local stream
     * restart.
     */
    private boolean mFailoverFlag = false;

    public void notifyChannelFailover(Constants.FailoverState state) {
        PLogger.i(TAG, "VideoStreamMgr.notifyChannelFailover, state=" + state);
        // Other failover states leave the flag unchanged.
        if (state == Constants.FailoverState.Reconnecting) {
            mFailoverFlag = true;
        } else if (state == Constants.FailoverState.Success) {
            mFailoverFlag = false;
            recoverLocalVideoState();
        }
    }

    // ==============================
    // - RtcVideoStreamMgrCallback -
    // ==============================

    @Override
    public void onUserVideoStart(long uid, int streamId, int maxProfile) {
        // Events that arrive before setCallback has stored a callback are dropped.
        if (mCallback != null) {
            // The native int profile is converted by the RtcEngineImpl helper before it is
            // relayed.
            mCallback.onUserVideoStart(uid, streamId, RtcEngineImpl.ToVideoProfileType(maxProfile));
        }
    }

    @Override
    public void onUserVideoStop(long uid, int streamId) {
        if (mCallback != null) {
            mCallback.onUserVideoStop(uid, streamId);
        }
    }

    @Override
    public void onUserVideoSubscribe(long uid, int streamId, int result) {
        if (mCallback != null) {
            mCallback.onUserVideoSubscribe(uid, streamId, RtcEngineImpl.ToMediaSubscribeResult(result));
        }
    }

    @Override
    public void onUserVideoMute(long uid, int streamId) {
        if (mCallback != null) {
            mCallback.onUserVideoMute(uid, streamId);
        }
    }

    @Override
    public void onUserVideoUnmute(long uid, int streamId) {
        if (mCallback != null) {
            mCallback.onUserVideoUnmute(uid, streamId);
        }
    }

    @Override
    public void onFirstVideoDataReceived(long uid, int streamId) {
        if (mCallback != null) {
            mCallback.onFirstVideoDataReceived(uid, streamId);
        }
    }

    @Override
    public void onFirstVideoFrameRendered(long uid, int streamId) {
        if (mCallback != null) {
            mCallback.onFirstVideoFrameRendered(uid, streamId);
        }
    }

    @Override
    public void onVideoSnapshotCompleted(long uid, int streamId, boolean success, String filePath) {
        if (mCallback != null) {
            mCallback.onVideoSnapshotCompleted(uid, streamId, success, filePath);
        }
    }

    @Override
    public void onVideoCaptureStateChanged(int streamId, String deviceId, int state) {
        if (mCallback != null) {
            mCallback.onVideoCaptureStateChanged(streamId, deviceId, RtcEngineImpl.ToVideoCaptureState(state));
        }
    }

    @Override
    public void onVideoStartResult(int streamId, int result) {
        if (mCallback != null) {
            // The native int result is mapped through QResult.valueOf, the same as the direct
            // calls.
            mCallback.onVideoStartResult(streamId, QResult.valueOf(result));
        }
    }

    /**
     * Set by setCallback and read by every relay method above.
     */
    private Callback mCallback;

    // ==============================================
    //
    // - PRIVATE -
    //
    // - Native Methods -
    //
    // ==============================================

    private native int setCallback(long nativeEngineHandle, RtcVideoStreamMgrCallback callback);

    /**
     * Returns the new stream id, or a negative value on failure.
     */
    private native int createVideoStream(long nativeEngineHandle, String deviceId);

    private native int destroyVideoStream(long nativeEngineHandle, int streamId);

    private native int setCaptureDevice(long nativeEngineHandle, int streamId, String deviceId);

    private native String getCaptureDevice(long nativeEngineHandle, int streamId);

    /**
     * Used both by startVideo and by restart in recoverLocalVideoStream.
     */
    private native int startVideo(long nativeEngineHandle, int streamId, ProxyVideoRender videoRender, int maxProfile);

    private native int stopVideo(long nativeEngineHandle, int streamId);

    private native int muteVideo(long nativeEngineHandle, int streamId);

    private native int unmuteVideo(long nativeEngineHandle, int streamId);

    private native int subscribeVideo(long nativeEngineHandle,
                                      long uid, int streamId, ProxyVideoRender videoRender, int maxProfile);

    private native int unsubscribeVideo(long nativeEngineHandle, long uid, int streamId);

    /**
     * format is the int value of the option's format enum.
     */
    private native int snapshotVideo(long nativeEngineHandle, long uid, int streamId, String filePath, int format, boolean mirror);

}
