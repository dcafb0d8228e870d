/*
 * Screen capture driven from native code through nativeHandle. start builds a capturer from
 * screenCaptureIntent with its own EGL context and texture thread. Each frame is converted to I420
 * and passed down with its plane strides, after a per-frame rotation check that may resize the
 * capture. pause and resume only flip status, which decides whether frames are forwarded. stop
 * tears everything down. Sizes come from maxWidth and maxHeight, so setMaxCaptureSize belongs
 * before start.
 */
package video.pano.rtc.impl.screen;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.nio.ByteBuffer;

import video.pano.CapturerObserver;
import video.pano.EglBase;
import video.pano.ScreenCapturerAndroid;
import video.pano.SurfaceTextureHelper;
import video.pano.VideoCapturer;
import video.pano.VideoFrame;
import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.impl.GlobalRef;

public class ScreenCapturer {
    /**
     * An opaque value handed back on every native callback.
     */
    private final long nativeHandle;
    private final Display display;
    private VideoCapturer capturer;
    private EglBase eglBase;
    private SurfaceTextureHelper surfaceTextureHelper;
    private int maxWidth;
    private int maxHeight;
    private int captureFps;
    private Status status = Status.IDLE;
    private int captureWidth;
    private int captureHeight;
    private int lastRotation;
    /**
     * Written by the consent activity when the user agrees; start uses whatever is here.
     */
    public static Intent screenCaptureIntent;

    public ScreenCapturer(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.display = ((WindowManager)
                GlobalRef.applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @CalledByNative
    public int start() {
        // Returns -9 below Lollipop, -4 if capture is already running or paused, and 0 on success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return -9;
        }

        if (status != Status.IDLE) {
            return -4;
        }

        // The rotation at start is the baseline for later orientation checks.
        lastRotation = display.getRotation();
        capturer = new ScreenCapturerAndroid(screenCaptureIntent, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // When the projection ends on its own, the capturer is dropped, so a later stop
                // returns -9.
                capturer = null;
            }
        });

        // Init CapturerObserver
        eglBase = EglBase.create();
        surfaceTextureHelper = SurfaceTextureHelper.create("PanoCaptureThread", eglBase.getEglBaseContext());
        capturer.initialize(surfaceTextureHelper, GlobalRef.applicationContext, new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                nativeCapturerStarted(nativeHandle, success);
            }

            @Override
            public void onCapturerStopped() {
                nativeCapturerStopped(nativeHandle);
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
                // Paused or stopped capture keeps running, but its frames are dropped here.
                if (status != Status.RUNNING) {
                    return;
                }
                checkRotationChange();

                VideoFrame.Buffer buffer = videoFrame.getBuffer();
                // The plane buffers are valid only during the native call, because the I420 buffer
                // is released right after it.
                VideoFrame.I420Buffer i420Buffer = buffer.toI420();
                ByteBuffer[] planes = new ByteBuffer[]{
                        i420Buffer.getDataY(),
                        i420Buffer.getDataU(),
                        i420Buffer.getDataV()
                };

                ImageFormat imageFormat = new ImageFormat();
                imageFormat.pxfmt = 8;
                imageFormat.width = videoFrame.getBuffer().getWidth();
                imageFormat.height = videoFrame.getBuffer().getHeight();
                imageFormat.stride = new int[]{
                        i420Buffer.getStrideY(),
                        i420Buffer.getStrideU(),
                        i420Buffer.getStrideV()
                };
                // The timestamp is always passed as 0.
                nativeOnFrameCaptured(nativeHandle, planes, imageFormat, 0);
                i420Buffer.release();
            }
        });

        // Start capture
        updateCaptureSize();
        capturer.startCapture(captureWidth, captureHeight, captureFps);
        status = Status.RUNNING;
        return 0;
    }

    private void checkRotationChange() {
        int currentRotation = display.getRotation();
        // Rotation values run 0 to 3 in quarter turns, so an odd sum means portrait and landscape
        // swapped. For example, 0 and 1 sum to 1 and trigger a resize, while 1 and 3 sum to 4 and
        // do not.
        if ((currentRotation + lastRotation) % 2 == 1) {
            updateCaptureSize();
            capturer.changeCaptureFormat(captureWidth, captureHeight, captureFps);
        }
        lastRotation = currentRotation;
    }

    private void updateCaptureSize() {
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        int screenWidth = dm.widthPixels, screenHeight = dm.heightPixels;

        // A landscape screen caps its width with maxWidth, and a portrait screen caps its width
        // with maxHeight, so the max sizes describe the landscape orientation.
        if (screenWidth >= screenHeight) {
            captureWidth = Math.min(maxWidth, screenWidth);
            captureHeight = Math.min(maxHeight, screenHeight);
        } else {
            captureWidth = Math.min(maxHeight, screenWidth);
            captureHeight = Math.min(maxWidth, screenHeight);
        }

        float ratioW = screenWidth * 1f / captureWidth;
        float ratioH = screenHeight * 1f / captureHeight;
        // Keep Aspect Ratio
        if (ratioW >= ratioH) {
            captureHeight = (int) (screenHeight * captureWidth * 1f / screenWidth);
        } else {
            captureWidth = (int) (screenWidth * captureHeight * 1f / screenHeight);
        }
    }

    @CalledByNative
    public int pause() {
        // Capture keeps running; onFrameCaptured discards frames while paused.
        status = Status.PAUSED;
        return 0;
    }

    @CalledByNative
    public int resume() {
        status = Status.RUNNING;
        return 0;
    }

    @CalledByNative
    public int stop() {
        // The status is reset first so frames stop being forwarded. The method returns -2 if
        // interrupted while stopping, and -9 when no capturer exists.
        status = Status.IDLE;
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                return -2;
            }
            // Each start makes its own capturer, texture helper thread and EGL context, so each
            // stop frees them.
            capturer.dispose();
            capturer = null;
            surfaceTextureHelper.dispose();
            eglBase.release();
            return 0;
        } else {
            return -9;
        }
    }

    @CalledByNative
    public int setCaptureFps(int fps) {
        // Before start, the value is only stored for start. While running, the size is recomputed
        // from the current screen and applied together with the new rate.
        captureFps = fps;
        updateCaptureSize();
        if (capturer != null) {
            capturer.changeCaptureFormat(captureWidth, captureHeight, captureFps);
        }
        return 0;
    }

    @CalledByNative
    public int setMaxCaptureSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        return 0;
    }

    private static native void nativeCapturerStarted(long nativeHandle, boolean success);

    private static native void nativeCapturerStopped(long nativeHandle);

    private static native void nativeCapturerError(long nativeHandle, int errorCode);

    private static native void nativeOnFrameCaptured(
            long nativeHandle, ByteBuffer[] yuvData, ImageFormat imageFormat, long timestampNs);

    private enum Status {
        IDLE,
        RUNNING,
        PAUSED
    }

    /**
     * onFrameCaptured fills every field except rotation, which stays 0.
     */
    public static class ImageFormat {
        int pxfmt = 0;
        int width = 0;
        int height = 0;
        int rotation = 0;
        int[] stride;
    }
}
