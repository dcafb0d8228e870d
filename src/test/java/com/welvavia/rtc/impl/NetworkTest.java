/*
 * Tests that connectivity changes reach the engine as notifyNetworkChanged calls, and that a
 * network test result reaches the app's callback. switchTo fakes the change through Robolectric's
 * ConnectivityManager and a broadcast, then runs the main looper so the engine's receiver has run
 * before the assertions.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.QualityRating;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineConfig;
import com.welvavia.rtc.api.RtcNetworkManager;
import com.welvavia.rtc.api.RtcNetworkManager.NetworkQuality;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Network changes and the network test. */
public class NetworkTest extends EngineRecordingBase {

    /** Makes the active network one of the given transport and broadcasts the change. */
    private void switchTo(int transport) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // The active network's capabilities are replaced by ones holding only the given transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper; without idling, the receiver would not yet
        // have run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void networkTypeChangesReachTheEngine() throws Exception {
        // A re-created engine listens once, not once more per re-create.
        RtcEngineConfig config = config();
        config.audioScenario = 1;
        RtcEngine.create(config);
        // Only the notifications from the switches below are kept.
        Native.calls.clear();
        switchTo(NetworkCapabilities.TRANSPORT_WIFI);
        // The same transport twice in a row yields one notification; the assertion shows wifi sent
        // as 1 and ethernet as 3.
        switchTo(NetworkCapabilities.TRANSPORT_WIFI);
        switchTo(NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals(Arrays.asList("notifyNetworkChanged[1]", "notifyNetworkChanged[3]"),
                Native.calls);
    }

    @Test
    public void networkTestResultReachesItsCallback() {
        List<NetworkQuality> results = new ArrayList<>();
        RtcNetworkManager mgr = engine.getNetworkManager();
        // The callback appends each result, so results.size() counts deliveries.
        assertEquals(QResult.OK, mgr.startNetworkTest("token", results::add));
        // The engine answers on the callback object it was handed, the manager itself.
        ((RtcNetworkMgrCallback) mgr).onNetworkTestComplete(4, 0.1f, 0.2f, 30);
        // The raw rating 4 arrives as Good; the losses and the rtt are copied unchanged.
        assertEquals(1, results.size());
        NetworkQuality q = results.get(0);
        assertEquals(QualityRating.Good, q.rating);
        assertEquals(Arrays.asList(0.1f, 0.2f, 30),
                Arrays.asList(q.txLoss, q.rxLoss, q.rtt));

        // After the test is stopped a late result is dropped.
        assertEquals(QResult.OK, mgr.stopNetworkTest());
        ((RtcNetworkMgrCallback) mgr).onNetworkTestComplete(4, 0.1f, 0.2f, 30);
        // Still one result, since the late one was dropped.
        assertEquals(1, results.size());
    }
}
