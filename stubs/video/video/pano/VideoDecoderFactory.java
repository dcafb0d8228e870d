// Stands in for the video library's decoder factory type, which can't be had here.
package video.pano;

public interface VideoDecoderFactory {
}
