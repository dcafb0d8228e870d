/*
 * Connects the annotation API for one user's screen share to native calls, each keyed by the
 * native handle and that user's id. startAnnotation adds callbacks to a RtcWbView so the native
 * side is opened on the view's surface when it becomes ready, resized when its size changes and
 * closed when it is destroyed. If the view is already ready, it also opens at once. stopAnnotation
 * reverses this: it stops the drawer, detaches the callback and asks native to stop. Native events
 * reach onAnnoRoleChanged and onSnapshotComplete after setCallback registers this object, and are
 * passed on to the caller's callback. destroy zeroes the handle, so a later stopAnnotation skips
 * its native call.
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

public class PanoShareAnnotationImpl implements PanoAnnotation, PanoAnnoCallbackImpl {
    private final long mUserId;
    /**
     * Not final because destroy sets it to 0, and stopAnnotation checks for that value.
     */
    private long mNativeHandle;
    /**
     * Set by startAnnotation and cleared by stopAnnotation. While it is null, setVisible and
     * setToolType leave the view alone.
     */
    private RtcWbView mWbView;
    private RtcWbView.Callback mViewCallback;
    private Callback mAnnoCallback;
    private final RtcWbDrawer mWbDrawer;
    /**
     * Assigned only in the constructor, where it is set to true. It gates starting and stopping
     * the drawer.
     */
    private boolean mEnableDrawer;

    PanoShareAnnotationImpl(long nativeHandle, long userId) {
        mNativeHandle = nativeHandle;
        mUserId = userId;

        // The drawer id is made from the user id. For example, user 42 gives
        // "pano-annotation-share-42".
        String annoId = "pano-annotation-share-" + userId;
        // Both drawer callback methods are empty, so the drawer's action begin and end events are
        // ignored here.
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
    public QResult setCallback(Callback callback) {
        mAnnoCallback = callback;

        // Registers this object, not the caller's callback, as the native receiver. Native events
        // therefore pass through onAnnoRoleChanged and onSnapshotComplete, which check
        // mAnnoCallback for null. OK is returned whatever the native call reports.
        AnnoSetCallback(mNativeHandle, mUserId, this);

        return QResult.OK;
    }

    @Override
    public QResult setRoleType(WBRoleType roleType) {
        int ret = AnnoSetRoleType(mNativeHandle, mUserId, roleType.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult startAnnotation(RtcWbView wbView) {
        // The callback captures wbView. It reads the handle through getNativeHandle() when each
        // event fires, so it sees 0 after destroy.
        mViewCallback = new RtcWbView.Callback() {
            @Override
            public void onViewReady(int width, int height) {
                AnnoOpen(getNativeHandle(), mUserId, wbView.getHolder().getSurface());
            }

            @Override
            public void onViewSizeChanged(int width, int height) {
                AnnoUpdateViewSize(getNativeHandle(), mUserId, width, height);
            }

            @Override
            public void onViewDestroyed() {
                AnnoClose(getNativeHandle(), mUserId);
            }
        };
        // The callback is added before the readiness check below. A view that becomes ready later
        // still triggers AnnoOpen through onViewReady.
        wbView.addCallback(mViewCallback);
        mWbView = wbView;
        mWbView.setTransparent(true);

        if (mEnableDrawer) {
            mWbDrawer.start(GlobalRef.applicationContext, wbView);
        }

        // Handles a view that is already ready when annotation starts. The native open result
        // becomes the return value. Otherwise OK is returned, and opening waits for onViewReady.
        if (wbView.isViewReady()) {
            int ret = AnnoOpen(mNativeHandle, mUserId, wbView.getHolder().getSurface());
            return QResult.valueOf(ret);
        }
        return QResult.OK;
    }

    @Override
    public QResult stopAnnotation() {
        if (mEnableDrawer) {
            mWbDrawer.stop();
        }

        // With this null check, stopAnnotation can be called without a prior start, or twice,
        // without touching a view.
        if (mWbView != null) {
            mWbView.removeCallback(mViewCallback);
            mViewCallback = null;
            mWbView = null;
        }

        // After destroy has zeroed the handle, no native stop is attempted and OK is returned.
        if (mNativeHandle != 0) {
            int ret = AnnoStop(mNativeHandle, mUserId);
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
                // INVISIBLE hides the view but keeps its layout space, unlike GONE.
                mWbView.setVisibility(View.INVISIBLE);
            }
        }
        return QResult.OK;
    }

    @Override
    public QResult setToolType(WBToolType toolType) {
        if (mWbView != null) {
            // The view is put into pass-through mode exactly when the tool is None, and taken out
            // of it for any other tool.
            mWbView.setPassThrough(toolType == WBToolType.None);
        }
        int ret = AnnoSetToolType(mNativeHandle, mUserId, toolType.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setLineWidth(int lineWidth) {
        int ret = AnnoSetLineWidth(mNativeHandle, mUserId, lineWidth);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setColor(int color) {
        // Unpacks an ARGB int into 0..1 floats. For example, 0x80FF0000 gives r = 255/255 = 1.0, g
        // = 0, b = 0 and a = 128/255 ≈ 0.502.
        float r = ((float) ((color & 0xff0000) >> 16)) / 255.0f;
        float g = ((float) ((color & 0xff00) >> 8)) / 255.0f;
        float b = ((float) (color & 0xff)) / 255.0f;
        // The unsigned shift keeps alpha in 0..255. A signed shift would make alpha negative
        // whenever the top bit is set, as in 0x80FF0000.
        float a = ((float) (color >>> 24)) / 255.0f;
        return setColor(r, g, b, a);
    }

    @Override
    public QResult setColor(float r, float g, float b, float a) {
        int ret = AnnoSetColor(mNativeHandle, mUserId, r, g, b, a);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setFontStyle(WBFontStyle fontStyle) {
        int ret = AnnoSetFontStyle(mNativeHandle, mUserId, fontStyle.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setFontSize(int fontSize) {
        int ret = AnnoSetFontSize(mNativeHandle, mUserId, fontSize);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult clearContents() {
        int ret = AnnoClearContents(mNativeHandle, mUserId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult clearUserContents(long userId) {
        // mUserId selects this annotation, and userId selects whose drawn contents are cleared
        // within it.
        int ret = AnnoClearUserContents(mNativeHandle, mUserId, userId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult undo() {
        int ret = AnnoUndo(mNativeHandle, mUserId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult redo() {
        int ret = AnnoRedo(mNativeHandle, mUserId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult snapshot(String outputDir) {
        int ret = AnnoSnapshot(mNativeHandle, mUserId, outputDir);
        return QResult.valueOf(ret);
    }

    @Override
    public WBToolType getToolType() {
        int type = AnnoGetToolType(mNativeHandle, mUserId);
        return WBToolType.valueOf(type);
    }

    /**
     * Returns NotSupported without any native call. The same holds for setScalingMode and
     * enableLocalRender.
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
            // The native role int is mapped to the enum before it is passed on.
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
     * Scans every WBRoleType for a matching value. An unknown value falls back to Attendee.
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
     * Each native call takes the handle and this share's user id. Most return an int status that
     * callers turn into a QResult.
     */
    private native int AnnoSetRoleType(long nativeHandle, long userId, int roleType);
    private native int AnnoOpen(long nativeHandle, long userId, Surface surface);
    private native int AnnoUpdateViewSize(long nativeHandle, long userId, int width, int height);
    private native int AnnoClose(long nativeHandle, long userId);
    private native int AnnoStop(long nativeHandle, long userId);
    private native int AnnoSetVisible(long nativeHandle, long userId, boolean visible);
    private native int AnnoSetToolType(long nativeHandle, long userId, int toolType);
    private native int AnnoGetToolType(long nativeHandle, long userId);
    private native int AnnoSetLineWidth(long nativeHandle, long userId, int lineWidth);
    private native int AnnoSetColor(long nativeHandle, long userId, float r, float g, float b, float a);
    private native int AnnoSetFontStyle(long nativeHandle, long userId, int fontStyle);
    private native int AnnoSetFontSize(long nativeHandle, long userId, int fontSize);
    private native int AnnoClearContents(long nativeHandle, long userId);
    private native int AnnoClearUserContents(long nativeHandle, long userId, long targetUserId);
    private native int AnnoUndo(long nativeHandle, long userId);
    private native int AnnoRedo(long nativeHandle, long userId);
    private native int AnnoSnapshot(long nativeHandle, long userId, String outputDir);

    /**
     * Receives this object so native code can call back onAnnoRoleChanged and onSnapshotComplete.
     */
    private native int AnnoSetCallback(long nativeHandle, long userId, PanoAnnoCallbackImpl annoCallback);
}
