/*
 * Re-reads the connection type on each broadcast and tells the observer only when it differs from
 * the last stored type. The constructor seeds that type with the current state, so a broadcast
 * that reports no change stays silent.
 */
package video.pano.rtc.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import video.pano.rtc.impl.PLogger;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private NetworkUtils.NetworkType mNetworkType;
    private NetworkChangeObserver mObserver;

    public NetworkChangeReceiver(Context context) {
        mNetworkType = NetworkUtils.getConnectivityStatus(context);
    }

    public void setNetworkChangeObserver(NetworkChangeObserver observer) {
        mObserver = observer;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        NetworkUtils.NetworkType type = NetworkUtils.getConnectivityStatus(context);
        String statusText = NetworkUtils.getConnectivityStatusString(type);
        PLogger.i("network",  "Network connectivity changed ==> " + statusText);

        // The type is stored even when no observer is set, so a later observer hears only later
        // changes.
        if (type != mNetworkType) {
            mNetworkType = type;
            if (mObserver != null)
                mObserver.onNetworkChanged(type);
        }
    }
}
