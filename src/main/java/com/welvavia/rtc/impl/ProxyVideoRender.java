/*
 * Sits between native video delivery and a replaceable VideoSink target. onFrame forwards each
 * frame to the current target and drops frames while none is set. When isSnapShot is raised and a
 * snapshot callback exists, it also converts that one frame to NV21, hands it to the callback and
 * clears the flag. Scaling, mirror and device-mirror settings are stored here, and native reads
 * them through the getters marked as called by native. The overloads that take a handle also push
 * changes to native when the handle is nonzero. The target is read under a lock into a local
 * before each use.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.IVideoRender;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.video.ISnapShot;

import java.nio.ByteBuffer;

import video.pano.VideoFrame;
import video.pano.VideoSink;
import video.pano.YuvHelper;
import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class ProxyVideoRender implements IVideoRender {
    private static final String TAG = "ProxyVideoSink";

    /**
     * Static, so one lock is shared by all instances. It guards reads and writes of target.
     */
    private static final Object sinkLock = new Object();
    private VideoSink target;
    /**
     * Volatile, so onFrame sees the latest callback without taking a lock.
     */
    private volatile ISnapShot snapShot;
    private IVideoRender.ScalingType mScaleType = IVideoRender.ScalingType.SCALE_ASPECT_FIT;
    private boolean mMirror = false;
    private boolean mDeviceMirror = false;

    /**
     * A request flag for a single snapshot. onFrame clears it after one frame is captured.
     */
    volatile boolean isSnapShot;

    @Override
    public void setScalingType(ScalingType scalingType) {
        mScaleType = scalingType;
    }

    @Override
    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    @Override
    public void setDeviceMirror(boolean mirror) {
        mDeviceMirror = mirror;
        // The target is copied under the lock and used outside it, so the sink call does not hold
        // sinkLock.
        VideoSink videoSink;
        synchronized (sinkLock) {
            videoSink = target;
        }

        if (videoSink != null) {
            videoSink.setDeviceMirror(mDeviceMirror);
        }
    }

    public void setScalingType(ScalingType scalingType, long nativeHandle, long userId, int streamId) {
        mScaleType = scalingType;
        // A zero handle updates only the stored value and makes no native call.
        if (nativeHandle != 0) {
            setScalingType(nativeHandle, userId, streamId, scalingType.getValue());
        }
    }

    public void setMirror(boolean mirror, long nativeHandle, long userId, int streamId) {
        mMirror = mirror;
        if (nativeHandle != 0) {
            setMirror(nativeHandle, userId, streamId, mirror);
        }
    }

    @Override
    public void setScalingRatioWithFocus(float scalingRatio, int focusX, int focusY) {
        VideoSink videoSink;
        synchronized (sinkLock) {
            videoSink = target;
        }

        if (videoSink instanceof RtcView) {
            ((RtcView)videoSink).setScalingRatioWithFocus(scalingRatio, focusX, focusY);
        }
    }

    @Override
    public void setScalingRatio(ScalingRatio scalingRatio) {
    }

    @Override
    public void setMovingDistance(int dx, int dy) {
        VideoSink videoSink;
        synchronized (sinkLock) {
            videoSink = target;
        }

        if (videoSink instanceof RtcView) {
            ((RtcView)videoSink).setMovingDistance(dx, dy);
        }
    }

    @Override
    public ScalingType getScalingType() {
        return mScaleType;
    }

    @Override
    public boolean getMirror() {
        return mMirror;
    }

    public boolean getDeviceMirror() {
        return mDeviceMirror;
    }

    @Keep
    @CalledByNative
    public int getScalingTypeValue() {
        return mScaleType.getValue();
    }

    @Keep
    @CalledByNative
    public boolean getMirrorValue() {
        return mMirror;
    }

    @Keep
    @CalledByNative
    public boolean getDeviceMirrorValue() {
        return this.mDeviceMirror;
    }

    void setSnapShotCallback(ISnapShot snapShot) {
        this.snapShot = snapShot;
    }


    /**
     * Synchronized on this, so a frame is never delivered while setTarget runs.
     */
    @Override
    public synchronized void onFrame(VideoFrame videoFrame) {
        VideoSink videoSink;
        synchronized (sinkLock) {
            videoSink = target;
        }

        if (videoSink == null) {
            return;
        }

        if (isSnapShot && snapShot != null) {
            VideoFrame.Buffer videoBuffer = videoFrame.getBuffer();
            VideoFrame.I420Buffer i420Buffer = videoBuffer.toI420();
            int width = videoBuffer.getWidth();
            int height = videoBuffer.getHeight();

            // NV21 needs width*height*3/2 bytes. For example, 640x480 gives 460800 bytes: 307200
            // for Y plus 153600 for the interleaved VU plane.
            ByteBuffer nv21Buffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
            YuvHelper.I420ToNV21(
                    i420Buffer.getDataY(), i420Buffer.getStrideY(),
                    i420Buffer.getDataU(), i420Buffer.getStrideU(),
                    i420Buffer.getDataV(), i420Buffer.getStrideV(),
                    nv21Buffer, width, height);
            // The I420 buffer is released once its data has been copied into nv21Buffer.
            i420Buffer.release();

            snapShot.onSnapShot(nv21Buffer, width, height, videoFrame.getRotation());

            isSnapShot = false;
        }

        // Every frame is forwarded after any snapshot work, including the frame that was captured.
        videoSink.onFrame(videoFrame);
    }

    synchronized void setTarget(VideoSink target) {
        synchronized (sinkLock) {
            this.target = target;
        }

        if (target != null) {
            // A newly set sink immediately gets the stored device-mirror setting.
            target.setDeviceMirror(mDeviceMirror);
        }
    }

    VideoSink getTarget() {
        return this.target;
    }

    private native void setScalingType(long nativeHandle, long userId, int streamId, int scalingType);
    private native void setMirror(long nativeHandle, long userId, int streamId, boolean mirror);
}
