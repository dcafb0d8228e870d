// Stands in for the video library's SurfaceView renderer, which can't be had here. It keeps its
// settings and the last frame and draws nothing.
package video.pano.rtc.render;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceView;

import video.pano.EglBase;
import video.pano.GlRectDrawer;
import video.pano.RendererCommon;
import video.pano.VideoFrame;
import video.pano.VideoSink;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.ScalingType mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private RendererCommon.ScalingRatio mScalingRatio = RendererCommon.ScalingRatio.SCALE_RATIO_NONE;
    private float mZoomRatio = 1.0f;
    private int mFocusX;
    private int mFocusY;
    private int mMoveX;
    private int mMoveY;
    private boolean mMirror;
    private volatile boolean mDeviceMirror;
    // Frames come from the engine's threads; redraws and release from the UI thread.
    private volatile VideoFrame mLastFrame;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing to set up: no EGL surface is made and the drawer is never used.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     int[] configAttributes, GlRectDrawer drawer) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        mScalingType = scalingType;
    }

    public void setScalingRatio(RendererCommon.ScalingRatio scalingRatio) {
        mScalingRatio = scalingRatio;
    }

    public void setScalingRatioWithFocus(float ratio, int focusX, int focusY) {
        mZoomRatio = ratio;
        mFocusX = focusX;
        mFocusY = focusY;
    }

    public void setMovingDistance(int dx, int dy) {
        mMoveX = dx;
        mMoveY = dy;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    @Override
    public void setDeviceMirror(boolean mirror) {
        mDeviceMirror = mirror;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        mLastFrame = frame;
    }

    /**
     * Would draw the last frame again with the current settings; the stand-in draws nothing.
     */
    public void redrawFrame() {
    }

    public void release() {
        mLastFrame = null;
    }

    public RendererCommon.ScalingRatio getScalingRatio() {
        return mScalingRatio;
    }

    public float getZoomRatio() {
        return mZoomRatio;
    }

    public Point getMovingDistance() {
        return new Point(mMoveX, mMoveY);
    }

    public boolean getDeviceMirror() {
        return mDeviceMirror;
    }

    public VideoFrame getLastFrame() {
        return mLastFrame;
    }
}
