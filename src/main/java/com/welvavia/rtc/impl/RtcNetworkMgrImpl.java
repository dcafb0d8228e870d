/*
 * Runs a network test through native methods and turns the raw result into a NetworkQuality for
 * the caller's callback, which is kept from start until stop.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcNetworkManager;

public class RtcNetworkMgrImpl implements RtcNetworkManager, RtcNetworkMgrCallback {
    private static final String TAG = "[pano]";
    private final long mNativeHandle;
    private RtcNetworkManager.Callback mCallback;

    RtcNetworkMgrImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public Constants.QResult startNetworkTest(String token, RtcNetworkManager.Callback callback) {
        // Stored before the native start so it is in place for any result reported from then on.
        mCallback = callback;
        return Constants.QResult.valueOf(startNetworkTest(mNativeHandle, token, this));
    }

    @Override
    public Constants.QResult stopNetworkTest() {
        Constants.QResult ret = Constants.QResult.valueOf(stopNetworkTest(mNativeHandle));
        // Cleared after the native stop, so results reported afterwards are dropped by the null
        // check in onNetworkTestComplete.
        mCallback = null;
        return ret;
    }

    @Override
    public void onNetworkTestComplete(int rating, float uplinkLoss, float downlinkLoss, int roundTripTime) {
        if (mCallback != null) {
            NetworkQuality networkQuality = new NetworkQuality();
            networkQuality.rating = ToQualityRating(rating);
            networkQuality.txLoss = uplinkLoss;
            networkQuality.rxLoss = downlinkLoss;
            networkQuality.rtt = roundTripTime;
            mCallback.onNetworkTestComplete(networkQuality);
        }
    }

    static Constants.QualityRating ToQualityRating(int rating) {
        // Linear search for the constant whose getValue() equals rating; a value no constant has
        // falls back to Unavailable.
        Constants.QualityRating ret = Constants.QualityRating.Unavailable;
        for (Constants.QualityRating r : Constants.QualityRating.values()) {
            if (r.getValue() == rating) {
                ret = r;
                break;
            }
        }
        return ret;
    }

    private native int startNetworkTest(long nativeHandle, String token, RtcNetworkMgrCallback callback);
    private native int stopNetworkTest(long nativeHandle);
}
