/*
 * Classifies the active network as a NetworkType and gives log text for it.
 */
package video.pano.rtc.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {

    /**
     * getValue exposes a fixed integer code for each type, independent of declaration order.
     */
    public enum NetworkType{
        NOT_CONNECTED(0),
        WIFI(1),
        MOBILE(2),
        ETHERNET(3);

        private final int value;
        private NetworkType(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    static public NetworkType getConnectivityStatus(Context context) {
        NetworkType ret = NetworkType.NOT_CONNECTED;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return ret;

        // From API 23 the active network's capabilities are checked; older releases use the
        // NetworkInfo type.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network net = cm.getActiveNetwork();
            NetworkCapabilities cap = cm.getNetworkCapabilities(net);
            if (cap != null) {
                // The order of checks decides mixed cases: a network with both Wi-Fi and cellular
                // transports is reported as WIFI, and a transport not listed leaves NOT_CONNECTED.
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    ret = NetworkType.WIFI;
                else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    ret = NetworkType.MOBILE;
                else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    ret = NetworkType.ETHERNET;
            }
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    ret = NetworkType.WIFI;
                else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    ret = NetworkType.MOBILE;
                else if(activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                    ret = NetworkType.ETHERNET;
            }
        }
        return ret;
    }

    /**
     * Gives text for the log line in NetworkChangeReceiver.
     */
    static String getConnectivityStatusString(NetworkType type) {
        String status = null;
        if (type == NetworkType.WIFI) {
            status = "Wifi enabled";
        } else if (type == NetworkType.MOBILE) {
            status = "Mobile data enabled";
        } else if (type == NetworkType.NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }
}
