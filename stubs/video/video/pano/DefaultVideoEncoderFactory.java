// Stands in for the video library's default encoder factory, which can't be had here.
package video.pano;

/**
 * A plain object: no codecs exist here, so the arguments are not kept.
 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}
