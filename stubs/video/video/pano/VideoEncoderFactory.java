// Stands in for the video library's encoder factory type, which can't be had here.
package video.pano;

public interface VideoEncoderFactory {
}
