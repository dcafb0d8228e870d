/*
 * Connects the annotation API for one video stream of one user to native calls, each keyed by the
 * native handle, the user id and the stream id. startAnnotation hooks a RtcWbView so the native
 * side opens on the view's surface when it is ready, follows its size changes and closes when it
 * is destroyed. If the view is already ready at start, it opens right away. stopAnnotation stops
 * the drawer, detaches the view callback and asks native to stop. After setCallback registers this
 * object, native role and snapshot events come back through its callback methods and are forwarded
 * to the caller. destroy zeroes the handle, and stopAnnotation then skips its native call.
 */
package com.welvavia.rtc.impl;

import android.view.Surface;
import android.view.View;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.WBFontStyle;
import com.welvavia.rtc.api.Constants.WBRoleType;
import com.welvavia.rtc.api.Constants.WBToolType;
import com.welvavia.rtc.api.PanoAnnotation;
import com.welvavia.rtc.api.RtcWbView;

import video.pano.rtc.impl.GlobalRef;

public class PanoVideoAnnotationImpl implements PanoAnnotation, PanoAnnoCallbackImpl {
    private final long mUserId;
    /**
     * Together with mUserId, this identifies which video stream's annotation every native call
     * addresses.
     */
    private final int mStreamId;
    /**
     * Left non-final so destroy can set it to 0, the value stopAnnotation tests.
     */
    private long mNativeHandle;
    /**
     * Present only between startAnnotation and stopAnnotation. While it is null, view changes in
     * setVisible and setToolType are skipped.
     */
    private RtcWbView mWbView;
    private RtcWbView.Callback mViewCallback;
    private PanoAnnotation.Callback mAnnoCallback;
    private final RtcWbDrawer mWbDrawer;
    /**
     * Only the constructor assigns this flag, setting it to true. It decides whether the drawer is
     * started and stopped.
     */
    private boolean mEnableDrawer;

    PanoVideoAnnotationImpl(long nativeHandle, long userId, int streamId) {
        mNativeHandle = nativeHandle;
        mUserId = userId;
        mStreamId = streamId;

        // The drawer id includes both user and stream. For example, user 42 with stream 1 gives
        // "pano-annotation-video-42-1".
        String annoId = "pano-annotation-video-" + userId + "-" + streamId;
        // The drawer callback's begin and end hooks do nothing.
        mWbDrawer = new RtcWbDrawer(mNativeHandle, annoId, new RtcWbDrawer.Callback() {
            @Override
            public void onActionBegin() {
            }

            @Override
            public void onActionEnd() {
            }
        });
        mEnableDrawer = true;
    }

    @Override
    public QResult setCallback(PanoAnnotation.Callback callback) {
        mAnnoCallback = callback;

        // This object is the native receiver, so events flow through onAnnoRoleChanged and
        // onSnapshotComplete before reaching mAnnoCallback. OK is returned regardless of the
        // native result.
        AnnoSetCallback(mNativeHandle, mUserId, mStreamId, this);
        return QResult.OK;
    }

    @Override
    public QResult setRoleType(WBRoleType roleType) {
        int ret = AnnoSetRoleType(mNativeHandle, mUserId, mStreamId, roleType.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult startAnnotation(RtcWbView wbView) {
        // The handle is read through getNativeHandle() at event time rather than captured. Events
        // after destroy therefore pass 0.
        mViewCallback = new RtcWbView.Callback() {
            @Override
            public void onViewReady(int width, int height) {
                AnnoOpen(getNativeHandle(), mUserId, mStreamId, wbView.getHolder().getSurface());
            }

            @Override
            public void onViewSizeChanged(int width, int height) {
                AnnoUpdateViewSize(getNativeHandle(), mUserId, mStreamId, width, height);
            }

            @Override
            public void onViewDestroyed() {
                AnnoClose(getNativeHandle(), mUserId, mStreamId);
            }
        };
        // Registering before the readiness check means a view that is not yet ready still gets
        // opened later, in onViewReady.
        wbView.addCallback(mViewCallback);
        mWbView = wbView;
        mWbView.setTransparent(true);

        if (mEnableDrawer) {
            mWbDrawer.start(GlobalRef.applicationContext, wbView);
        }

        // For a view that is already ready, the surface is opened now and that native result is
        // returned. Otherwise OK is returned immediately.
        if (wbView.isViewReady()) {
            int ret = AnnoOpen(mNativeHandle, mUserId, mStreamId, wbView.getHolder().getSurface());
            return QResult.valueOf(ret);
        }
        return QResult.OK;
    }

    @Override
    public QResult stopAnnotation() {
        if (mEnableDrawer) {
            mWbDrawer.stop();
        }

        // The null check allows repeated calls, or a call with no prior startAnnotation.
        if (mWbView != null) {
            mWbView.removeCallback(mViewCallback);
            mViewCallback = null;
            mWbView = null;
        }

        // A zero handle, set by destroy, skips the native stop.
        if (mNativeHandle != 0) {
            int ret = AnnoStop(mNativeHandle, mUserId, mStreamId);
            return QResult.valueOf(ret);
        }
        return QResult.OK;
    }

    long getNativeHandle() {
        return mNativeHandle;
    }

    void destroy() {
        mNativeHandle = 0;
    }

    @Override
    public QResult setVisible(boolean visible) {
        if (mWbView != null) {
            if (visible) {
                mWbView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's layout space while hiding it.
                mWbView.setVisibility(View.INVISIBLE);
            }
        }
        return QResult.OK;
    }

    @Override
    public QResult setToolType(WBToolType toolType) {
        if (mWbView != null) {
            // Pass-through is turned on only for the None tool and turned off for every other
            // tool.
            mWbView.setPassThrough(toolType == WBToolType.None);
        }
        int ret = AnnoSetToolType(mNativeHandle, mUserId, mStreamId, toolType.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setLineWidth(int lineWidth) {
        int ret = AnnoSetLineWidth(mNativeHandle, mUserId, mStreamId, lineWidth);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setColor(int color) {
        // Splits an ARGB int into 0..1 floats. For example, 0xFF00FF00 gives r = 0, g = 1.0, b = 0
        // and a = 1.0.
        float r = ((float) ((color & 0xff0000) >> 16)) / 255.0f;
        float g = ((float) ((color & 0xff00) >> 8)) / 255.0f;
        float b = ((float) (color & 0xff)) / 255.0f;
        // The unsigned shift gives alpha 0..255 even when the top bit is set. A signed shift would
        // give a negative value for 0xFF00FF00.
        float a = ((float) (color >>> 24)) / 255.0f;
        return setColor(r, g, b, a);
    }

    @Override
    public QResult setColor(float r, float g, float b, float a) {
        int ret = AnnoSetColor(mNativeHandle, mUserId, mStreamId, r, g, b, a);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setFontStyle(WBFontStyle fontStyle) {
        int ret = AnnoSetFontStyle(mNativeHandle, mUserId, mStreamId, fontStyle.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setFontSize(int fontSize) {
        int ret = AnnoSetFontSize(mNativeHandle, mUserId, mStreamId, fontSize);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult clearContents() {
        int ret = AnnoClearContents(mNativeHandle, mUserId, mStreamId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult clearUserContents(long userId) {
        // mUserId and mStreamId pick the annotation, while userId picks whose contents are
        // removed.
        int ret = AnnoClearUserContents(mNativeHandle, mUserId, mStreamId, userId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult undo() {
        int ret = AnnoUndo(mNativeHandle, mUserId, mStreamId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult redo() {
        int ret = AnnoRedo(mNativeHandle, mUserId, mStreamId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult snapshot(String outputDir) {
        int ret = AnnoSnapshot(mNativeHandle, mUserId, mStreamId, outputDir);
        return QResult.valueOf(ret);
    }

    @Override
    public WBToolType getToolType() {
        int type = AnnoGetToolType(mNativeHandle, mUserId, mStreamId);
        return WBToolType.valueOf(type);
    }

    /**
     * NotSupported is returned with no native call. setScalingMode and enableLocalRender behave
     * the same way.
     */
    @Override
    public QResult setAspectSize(int width, int height) {
        return QResult.NotSupported;
    }

    @Override
    public QResult setScalingMode(AnnoScalingMode scalingMode) {
        return QResult.NotSupported;
    }

    @Override
    public QResult enableLocalRender(boolean enable) {
        return QResult.NotSupported;
    }

    @Override
    public void onAnnoRoleChanged(int newRole) {
        if (mAnnoCallback != null) {
            mAnnoCallback.onAnnoRoleChanged(ToWBRoleType(newRole));
        }
    }

    @Override
    public void onSnapshotComplete(int code, String filePath) {
        if (mAnnoCallback != null) {
            QResult qr = QResult.valueOf(code);
            mAnnoCallback.onSnapshotComplete(qr, filePath);
        }
    }

    /**
     * Returns the enum constant whose value matches. Any unmatched value becomes Attendee.
     */
    private WBRoleType ToWBRoleType(int value) {
        WBRoleType result = WBRoleType.Attendee;
        for (WBRoleType item: WBRoleType.values()) {
            if (item.getValue() == value) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * All native calls address the annotation by handle, user id and stream id, and most return an
     * int status.
     */
    private native int AnnoSetRoleType(long nativeHandle, long userId, int streamId, int roleType);
    private native int AnnoOpen(long nativeHandle, long userId, int streamId, Surface surface);
    private native int AnnoUpdateViewSize(long nativeHandle, long userId, int streamId, int width, int height);
    private native int AnnoClose(long nativeHandle, long userId, int streamId);
    private native int AnnoStop(long nativeHandle, long userId, int streamId);
    private native int AnnoSetVisible(long nativeHandle, long userId, int streamId, boolean visible);
    private native int AnnoSetToolType(long nativeHandle, long userId, int streamId, int toolType);
    private native int AnnoGetToolType(long nativeHandle, long userId, int streamId);
    private native int AnnoSetLineWidth(long nativeHandle, long userId, int streamId, int lineWidth);
    private native int AnnoSetColor(long nativeHandle, long userId, int streamId, float r, float g, float b, float a);
    private native int AnnoSetFontStyle(long nativeHandle, long userId, int streamId, int fontStyle);
    private native int AnnoSetFontSize(long nativeHandle, long userId, int streamId, int fontSize);
    private native int AnnoClearContents(long nativeHandle, long userId, int streamId);
    private native int AnnoClearUserContents(long nativeHandle, long userId, int streamId, long targetUserId);
    private native int AnnoUndo(long nativeHandle, long userId, int streamId);
    private native int AnnoRedo(long nativeHandle, long userId, int streamId);
    private native int AnnoSnapshot(long nativeHandle, long userId, int streamId, String outputDir);

    /**
     * Hands this object to native so its callback methods can be invoked.
     */
    private native int AnnoSetCallback(long nativeHandle, long userId, int streamId, PanoAnnoCallbackImpl annoCallback);
}
