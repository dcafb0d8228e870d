/*
 * Wraps a SurfaceViewRenderer as an IVideoRender. It keeps its own copies of the scaling type and
 * mirror flag so the getters can report them, maps the API's scaling enums onto the RendererCommon
 * ones, and adjusts zoom and pan input before passing it on. init loads native libraries and sets
 * up the renderer on the shared EGL context. Touch events go to two separate listeners instead of
 * the View's standard listener slot.
 */
package com.welvavia.rtc.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvavia.rtc.impl.RtcEngineImpl;

import video.pano.EglBase;
import video.pano.GlRectDrawer;
import video.pano.RendererCommon;
import video.pano.rtc.impl.EglSharedContextHelper;
import video.pano.rtc.render.SurfaceViewRenderer;

public class RtcView extends SurfaceViewRenderer implements IVideoRender {
    /**
     * Defaults to FIT; init applies this value again, so a type chosen before init still reaches
     * the renderer.
     */
    private ScalingType mScaleType = ScalingType.SCALE_ASPECT_FIT;
    private boolean mMirror = false;
    private View.OnTouchListener mUserTouchListener;
    private View.OnTouchListener mRtcTouchListener;

    public RtcView(Context context) {
        super(context);
    }

    public RtcView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void init(RendererCommon.RendererEvents rendererEvents) {
        // Native libraries are loaded before the renderer is initialized below.
        RtcEngineImpl.initNativeLibs();

        init(EglSharedContextHelper.getEglSharedContext(), rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());

        // Pushes the stored type into the renderer that was just initialized, so an earlier
        // setScalingType call is not lost.
        setScalingType(mScaleType);
    }

    public void setScalingType(ScalingType type) {
        mScaleType = type;

        // Starts at FIT, so any constant without a case maps to FIT; a null type makes the enum
        // switch throw NullPointerException.
        RendererCommon.ScalingType t = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        switch (type) {
            case SCALE_ASPECT_FIT:
                t = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                break;
            case SCALE_ASPECT_FILL:
                t = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                break;
            case SCALE_ASPECT_BALANCED:
                t = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
                break;
            case SCALE_ASPECT_ADJUST:
                t = RendererCommon.ScalingType.SCALE_ASPECT_ADJUST;
                break;
        }

        super.setScalingType(t);
    }

    /**
     * The flag is cached so getMirror can answer without asking the renderer.
     */
    public void setMirror(boolean mirror) {
        mMirror = mirror;
        super.setMirror(mirror);
    }

    /**
     * 以指定的焦点对图像进行缩放处理
     *
     * @param zoom 缩放比例，为 0 时不做处理
     * @param px   焦点 x 坐标
     * @param py   焦点 y 坐标
     */
    public void setScalingRatioWithFocus(float zoom, int px, int py) {
        // Zero is ignored because the value is inverted next: a zoom of 2 reaches the renderer as
        // 0.5, and 0.5 reaches it as 2.
        if (zoom == 0) return;
        zoom = 1 / zoom;
        super.setScalingRatioWithFocus(zoom, px, py);
    }

    @Override
    public void setScalingRatio(ScalingRatio type) {
        // Any value other than FIT or ORIGINAL maps to NONE.
        RendererCommon.ScalingRatio t = RendererCommon.ScalingRatio.SCALE_RATIO_NONE;
        switch (type) {
            case SCALE_RATIO_FIT:
                t = RendererCommon.ScalingRatio.SCALE_RATIO_FIT;
                break;
            case SCALE_RATIO_ORIGINAL:
                t = RendererCommon.ScalingRatio.SCALE_RATIO_ORIGINAL;
                break;
        }
        super.setScalingRatio(t);
    }

    /**
     * 移动图像
     *
     * @param dx x 方向的移动距离
     * @param dy y 方向的移动距离
     */
    public void setMovingDistance(int dx, int dy){
        // A move of (0, 0) is dropped and never reaches the renderer.
        if(dx == 0 && dy == 0) return;
        super.setMovingDistance(dx, dy);
    }

    public ScalingType getScalingType() {
        return mScaleType;
    }

    public boolean getMirror() {
        return mMirror;
    }

    public void release() {
        super.release();
    }

    /**
     * Both listeners always see the event: the user listener before the renderer and the Rtc
     * listener after it. The result is true if either listener returned true, and the renderer's
     * own return value is discarded. If this returns false for ACTION_DOWN, Android sends no
     * further events of that gesture to the view.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if(mUserTouchListener != null && mUserTouchListener.onTouch(this, event)) {
            result = true;
        }

        super.onTouchEvent(event);

        if(mRtcTouchListener != null && mRtcTouchListener.onTouch(this, event)) {
            result = true;
        }

        return result;
    }

    /**
     * Stores the listener instead of registering it with View, so it is called only from
     * onTouchEvent and cannot keep the renderer from seeing the event.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        mUserTouchListener = l;
    }

    public void setRtcTouchListener(View.OnTouchListener l) {
        mRtcTouchListener = l;
    }

}
