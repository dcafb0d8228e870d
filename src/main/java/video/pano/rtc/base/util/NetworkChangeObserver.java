/*
 * Callback that receives the new connection type when NetworkChangeReceiver sees it change.
 */
package video.pano.rtc.base.util;

public interface NetworkChangeObserver {
    void onNetworkChanged(NetworkUtils.NetworkType type);
}
