// Stands in for the video library's default decoder factory, which can't be had here.
package video.pano;

/**
 * A plain object: no codecs exist here, so the context is not kept.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
    }
}
