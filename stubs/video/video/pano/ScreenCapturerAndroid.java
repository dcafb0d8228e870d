// Stands in for the video library's screen capturer, which can't be had here. No projection is
// started: it reports start and stop and hands out blank frames of the asked size.
package video.pano;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class ScreenCapturerAndroid implements VideoCapturer {
    private CapturerObserver mObserver;
    private Handler mHandler;
    private volatile boolean mCapturing;

    /**
     * Neither argument is kept: without a projection the callback never fires.
     */
    public ScreenCapturerAndroid(Intent data, MediaProjection.Callback callback) {
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
                           CapturerObserver observer) {
        mObserver = observer;
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void startCapture(int width, int height, int fps) {
        mCapturing = true;
        mObserver.onCapturerStarted(true);
        postFrame(width, height);
    }

    @Override
    public void changeCaptureFormat(int width, int height, int fps) {
        if (mCapturing) {
            postFrame(width, height);
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (mCapturing) {
            mCapturing = false;
            mObserver.onCapturerStopped();
        }
    }

    /**
     * No projection was started, so there is nothing to let go of.
     */
    @Override
    public void dispose() {
    }

    /**
     * Frames arrive later, as from a real capture, not inside the call that asked for them: the
     * observer may change the format from onFrameCaptured. A frame still queued at stop is dropped.
     */
    private void postFrame(int width, int height) {
        mHandler.post(() -> {
            if (mCapturing) {
                mObserver.onFrameCaptured(new VideoFrame(JavaI420Buffer.allocate(width, height), 0,
                        SystemClock.elapsedRealtimeNanos()));
            }
        });
    }
}
