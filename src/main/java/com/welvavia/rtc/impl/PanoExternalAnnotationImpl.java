/*
 * Binds one externally named annotation, addressed by mAnnotationId on the shared native handle,
 * to an RtcWbView and forwards drawing settings and commands to native code. startAnnotation
 * registers view callbacks that open the native annotation on the view's Surface when the view
 * becomes ready, update its size on resize and close it when the view is destroyed; it also starts
 * the RtcWbDrawer and opens at once if the view is already ready. stopAnnotation undoes this and
 * asks native code to stop unless destroy has zeroed the handle. Setters return the native int
 * result mapped through QResult.valueOf, and native role and snapshot events return through the
 * PanoAnnoCallbackImpl methods.
 */
package com.welvavia.rtc.impl;

import android.view.Surface;
import android.view.View;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.PanoAnnotation;
import com.welvavia.rtc.api.RtcWbView;

import video.pano.rtc.impl.GlobalRef;

public class PanoExternalAnnotationImpl implements PanoAnnotation, PanoAnnoCallbackImpl {
    /**
     * Set to 0 by destroy; the view callbacks read it through getNativeHandle when each event
     * fires, so after destroy they pass 0.
     */
    private long mNativeHandle;
    private final RtcWbDrawer mWbDrawer;
    /**
     * Assigned only in the constructor, where it becomes true; it gates starting and stopping the
     * drawer.
     */
    private boolean mEnableDrawer;
    private PanoAnnotation.Callback mAnnoCallback;

    private RtcWbView mWbView;
    private RtcWbView.Callback mViewCallback;

    private final String mAnnotationId;

    PanoExternalAnnotationImpl(long nativeHandle, String annotationId){
        mNativeHandle = nativeHandle;
        mAnnotationId = annotationId;
        // The drawer's begin and end notifications are ignored here.
        mWbDrawer = new RtcWbDrawer(mNativeHandle, mAnnotationId, new RtcWbDrawer.Callback() {
            @Override
            public void onActionBegin() { }
            @Override
            public void onActionEnd() { }
        });
        mEnableDrawer = true;
    }

    //
    // === PanoAnnotation ===
    //

    @Override
    public Constants.QResult setCallback(PanoAnnotation.Callback callback) {
        mAnnoCallback = callback;
        // Registers this object so native code can call onAnnoRoleChanged and onSnapshotComplete
        // below.
        AnnoSetCallback(mNativeHandle, mAnnotationId, this);
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult setRoleType(Constants.WBRoleType type) {
        int ret = AnnoSetRoleType(mNativeHandle, mAnnotationId, type.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult startAnnotation(RtcWbView rtcWbView) {
        // A new view callback is created on each start and removed only by stopAnnotation, so stop
        // should run before starting on another view.
        mViewCallback = new RtcWbView.Callback() {
            @Override
            public void onViewReady(int w, int h) {
                AnnoOpen(getNativeHandle(), mAnnotationId, rtcWbView.getHolder().getSurface());
            }

            @Override
            public void onViewSizeChanged(int w, int h) {
                AnnoUpdateViewSize(getNativeHandle(), mAnnotationId, w, h);
            }

            @Override
            public void onViewDestroyed() {
                AnnoClose(getNativeHandle(), mAnnotationId);
            }
        };
        rtcWbView.addCallback(mViewCallback);
        mWbView = rtcWbView;
        // Made transparent so whatever lies beneath the annotation layer stays visible.
        mWbView.setTransparent(true);

        if (mEnableDrawer)
            mWbDrawer.start(GlobalRef.applicationContext, rtcWbView);

        // If the view is not ready yet, opening waits for onViewReady and this returns OK without
        // a native result.
        if (rtcWbView.isViewReady()) {
            int ret = AnnoOpen(mNativeHandle, mAnnotationId, rtcWbView.getHolder().getSurface());
            return Constants.QResult.valueOf(ret);
        }
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult stopAnnotation() {
        // The drawer stops first, then the view callback is detached so no later view event
        // reopens or closes the native annotation.
        if (mEnableDrawer)
            mWbDrawer.stop();
        if (mWbView != null) {
            mWbView.removeCallback(mViewCallback);
            mViewCallback = null;
            mWbView = null;
        }

        // After destroy the handle is 0 and the native stop call is skipped, returning OK.
        if (mNativeHandle != 0) {
            int ret = AnnoStop(mNativeHandle, mAnnotationId);
            return Constants.QResult.valueOf(ret);
        }
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult setVisible(boolean visible) {
        if (mWbView != null) {
            // INVISIBLE hides the view but keeps its layout space, so showing it again needs no
            // relayout.
            if (visible)
                mWbView.setVisibility(View.VISIBLE);
            else
                mWbView.setVisibility(View.INVISIBLE);
        }
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult setToolType(Constants.WBToolType type) {
        if (mWbView != null) {
            // With tool None the view passes touches through to whatever lies below; any other
            // tool makes it take input.
            mWbView.setPassThrough(type == Constants.WBToolType.None);
        }
        int ret = AnnoSetToolType(mNativeHandle, mAnnotationId, type.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setLineWidth(int lineWidth) {
        int ret = AnnoSetLineWidth(mNativeHandle, mAnnotationId, lineWidth);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setColor(int color) {
        // Unpacks an ARGB int, e.g. 0x80FF0000 gives r 255/255 = 1.0, g 0, b 0 and a 128/255 ≈
        // 0.502; alpha uses >>> so a negative int does not sign-extend.
        float r = ((float)((color & 0x00ff0000) >> 16)) / 255;
        float g = ((float)((color & 0x0000ff00) >> 8)) / 255;
        float b = ((float)(color & 0x000000ff)) / 255;
        float a = ((float)(color >>> 24)) / 255;
        return setColor(r, g, b, a);
    }

    @Override
    public Constants.QResult setColor(float r, float g, float b, float a) {
        int ret = AnnoSetColor(mNativeHandle, mAnnotationId, r, g, b, a);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setFontStyle(Constants.WBFontStyle fontStyle) {
        int ret = AnnoSetFontStyle(mNativeHandle, mAnnotationId, fontStyle.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setFontSize(int fontSize) {
        int ret = AnnoSetFontSize(mNativeHandle, mAnnotationId, fontSize);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult clearContents() {
        int ret = AnnoClearContents(mNativeHandle, mAnnotationId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult clearUserContents(long userId) {
        int ret = AnnoClearUserContents(mNativeHandle, mAnnotationId, userId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult undo() {
        int ret = AnnoUndo(mNativeHandle, mAnnotationId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult redo() {
        int ret = AnnoRedo(mNativeHandle, mAnnotationId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult snapshot(String outputDir) {
        int ret = AnnoSnapshot(mNativeHandle, mAnnotationId, outputDir);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.WBToolType getToolType() {
        int ret = AnnoGetToolType(mNativeHandle, mAnnotationId);
        // The native int is mapped back to a tool type enum.
        return Constants.WBToolType.valueOf(ret);
    }

    @Override
    public Constants.QResult setAspectSize(int width, int height) {
        int ret = AnnoSetAspectSize(mNativeHandle, mAnnotationId, width, height);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setScalingMode(PanoAnnotation.AnnoScalingMode mode) {
        int ret = AnnoSetScalingMode(mNativeHandle, mAnnotationId, mode.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult enableLocalRender(boolean enable) {
        int ret = AnnoEnableLocalRender(mNativeHandle, mAnnotationId, enable);
        return Constants.QResult.valueOf(ret);
    }

    //
    // === PanoAnnoCallbackImpl ===
    //
    @Override
    public void onAnnoRoleChanged(int role) {
        if (mAnnoCallback != null) {
            mAnnoCallback.onAnnoRoleChanged(ToWBRoleType(role));
        }
    }

    @Override
    public void onSnapshotComplete(int result, String filename) {
        if (mAnnoCallback != null) {
            Constants.QResult qr = Constants.QResult.valueOf(result);
            mAnnoCallback.onSnapshotComplete(qr, filename);
        }
    }

    //
    // === Internal Interfaces ===
    //
    long getNativeHandle(){
        // Read by the view callbacks so they see the handle as it is when each event fires.
        return mNativeHandle;
    }

    /**
     * Only zeroes the handle; it makes no native call and leaves any view callback in place.
     */
    void destroy() {
        mNativeHandle = 0;
    }

    private Constants.WBRoleType ToWBRoleType(int type) {
        // Any role value matching no enum constant falls back to Attendee.
        Constants.WBRoleType result = Constants.WBRoleType.Attendee;
        for (Constants.WBRoleType val : Constants.WBRoleType.values()) {
            if (val.getValue() == type) {
                result = val;
                break;
            }
        }
        return result;
    }

    //
    // === JNI Interfaces ===
    //
    private native int AnnoSetRoleType(long nativeHandle, String annotationId, int role);
    private native int AnnoOpen(long nativeHandle, String annotationId, Surface surface);
    private native int AnnoUpdateViewSize(long nativeHandle, String annotationId, int width, int height);
    private native int AnnoClose(long nativeHandle, String annotationId);
    private native int AnnoStop(long nativeHandle, String annotationId);
    private native int AnnoSetVisible(long nativeHandle, String annotationId, boolean visible);
    private native int AnnoSetToolType(long nativeHandle, String annotationId, int type);
    private native int AnnoGetToolType(long nativeHandle, String annotationId);
    private native int AnnoSetLineWidth(long nativeHandle, String annotationId, int width);
    private native int AnnoSetColor(long nativeHandle, String annotationId, float r, float g, float b, float a);
    private native int AnnoSetFontStyle(long nativeHandle, String annotationId, int font);
    private native int AnnoSetFontSize(long nativeHandle, String annotationId, int size);
    private native int AnnoClearContents(long nativeHandle, String annotationId);
    private native int AnnoClearUserContents(long nativeHandle, String annotationId, long userId);
    private native int AnnoUndo(long nativeHandle, String annotationId);
    private native int AnnoRedo(long nativeHandle, String annotationId);
    private native int AnnoSnapshot(long nativeHandle, String annotationId, String filename);
    private native int AnnoSetAspectSize(long nativeHandle, String annotationId, int width, int height);
    private native int AnnoSetScalingMode(long nativeHandle, String annotationId, int mode);
    private native int AnnoEnableLocalRender(long nativeHandle, String annotationId, boolean enable);
    private native int AnnoSetCallback(long nativeHandle, String annotationId, PanoAnnoCallbackImpl callback);
}
