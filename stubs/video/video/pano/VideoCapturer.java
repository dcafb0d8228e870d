// Stands in for the video library's capturer type, which can't be had here.
package video.pano;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int fps);

    void changeCaptureFormat(int width, int height, int fps);

    void stopCapture() throws InterruptedException;

    void dispose();
}
