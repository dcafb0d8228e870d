/*
 * Null and the empty string both count as empty; isNotEmpty is its negation.
 */
package video.pano.rtc.base.util;

/**
 * Null-safe string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
