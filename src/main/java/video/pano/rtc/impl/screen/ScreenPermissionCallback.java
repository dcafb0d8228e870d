/*
 * Reports the outcome of a screen-capture consent request: true if granted, false if refused or if
 * the request could not be launched.
 */
package video.pano.rtc.impl.screen;

public interface ScreenPermissionCallback {
    void onScreenPermissionRequest(boolean success);
}
