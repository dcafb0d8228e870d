package video.pano.rtc.base.util;

/**
 * Argument checks that fail fast with a clear exception.
 */
public class Checker {

    /**
     * Throws rather than returning a flag, so callers need no result check.
     */
    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException("argument must not be null");
        }
    }
}
