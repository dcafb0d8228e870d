package com.welvavia.rtc.api;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import video.pano.rtc.impl.PLogger;

/**
 * Surface that a whiteboard or an annotation draws on. Its owners learn from the surface's life
 * when to open, resize and close the native side.
 */
public class RtcWbView extends SurfaceView {
    private static final String TAG = "[pano]";

    /**
     * Per surface, onViewReady comes once, then onViewSizeChanged for every change including the
     * first. onViewDestroyed comes only after a ready.
     */
    public interface Callback {
        void onViewReady(int width, int height);
        void onViewSizeChanged(int width, int height);
        void onViewDestroyed();
    }

    // Copy-on-write so an owner can add or remove itself while a callback is being dispatched.
    private final CopyOnWriteArrayList<Callback> mCallbacks = new CopyOnWriteArrayList<>();
    private View.OnTouchListener mRtcTouchListener;
    /**
     * True from a surface's first surfaceChanged until its surfaceDestroyed.
     */
    private boolean mViewReady = false;
    private boolean mTransparent = false;
    private boolean mPassThrough = false;

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Nothing yet: the size is only known for sure at surfaceChanged, which always follows.
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The first change of a surface makes the view ready; every change, that first one
            // included, reports the size, since opening the native side passes no size.
            if (!mViewReady) {
                PLogger.i(TAG, "RtcWbView ready " + width + "x" + height);
                mViewReady = true;
                for (Callback cb : mCallbacks) {
                    cb.onViewReady(width, height);
                }
            }
            for (Callback cb : mCallbacks) {
                cb.onViewSizeChanged(width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Runs before the surface is released, so owners can still close on it.
            if (mViewReady) {
                PLogger.i(TAG, "RtcWbView destroyed");
                // Cleared so that the next surface reports ready again.
                mViewReady = false;
                for (Callback cb : mCallbacks) {
                    cb.onViewDestroyed();
                }
            }
        }
    };

    public RtcWbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered in the constructor so no surface event is missed before an owner adds itself.
        getHolder().addCallback(mSurfaceCallback);
    }

    /**
     * Does not replay onViewReady for a surface that already exists; callers check isViewReady
     * themselves right after.
     */
    public void addCallback(Callback cb) {
        // A callback added twice still gets each event once, and one removeCallback drops it.
        mCallbacks.addIfAbsent(cb);
    }

    public void removeCallback(Callback cb) {
        mCallbacks.remove(cb);
    }

    public boolean isViewReady() {
        return mViewReady;
    }

    /**
     * A transparent view is translucent and layered above the window and other media surfaces.
     * The z-order is set before the format, because a format change on a live surface makes a new
     * surface, which then takes both.
     */
    public void setTransparent(boolean transparent) {
        mTransparent = transparent;
        setZOrderMediaOverlay(transparent);
        getHolder().setFormat(transparent ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE);
    }

    public boolean isTransparent() {
        return mTransparent;
    }

    /**
     * True lets touches reach the views beneath instead of the drawing.
     */
    public void setPassThrough(boolean passThrough) {
        // Takes effect from the next touch event.
        mPassThrough = passThrough;
    }

    public void setRtcTouchListener(View.OnTouchListener l) {
        mRtcTouchListener = l;
    }

    /**
     * Without a listener, or when passing through, nothing is consumed so touches are not
     * swallowed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPassThrough || mRtcTouchListener == null) {
            return false;
        }
        return mRtcTouchListener.onTouch(this, event);
    }
}
