/*
 * Raw network test result: int rating, loss rates and round trip time.
 */
package com.welvavia.rtc.impl;

public interface RtcNetworkMgrCallback {
    void onNetworkTestComplete(int rating, float uplinkLoss, float downlinkLoss, int roundTripTime);
}
