// Stands in for the video library's default encoder factory, which can't be had here.
package video.pano;

/**
 * A plain object: no codecs exist here, so the arguments are not kept. The caller always passes
 * false for flag, whose meaning it does not show.
 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean flag,
                                      boolean enableH264HighProfile) {
    }
}
