// Stands in for the video library's frame sink, which can't be had here.
package video.pano;

public interface VideoSink {
    void onFrame(VideoFrame frame);

    /**
     * Whether the capturing device mirrors its frames.
     */
    void setDeviceMirror(boolean mirror);
}
