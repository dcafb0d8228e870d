/*
 * Tests joining and leaving a channel with natives that only record calls. joinChannel checks its
 * arguments before any native call and refuses a second join while in a channel. The join
 * confirmation arrives only after the main looper runs, and only then is the Wi-Fi lock taken;
 * leaving, or a leave indication from the engine, releases it. A failed confirmation restores the
 * audio mode and leaves the channel. Engine event codes reach the app as named events, read back
 * through lastEvent().
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcChannelConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

/** Joining and leaving a channel. */
public class ChannelTest extends EngineRecordingBase {

    /**
     * Shadow of the application's WifiManager, used to count the Wi-Fi locks the engine holds.
     */
    private ShadowWifiManager wifi() {
        return shadowOf((WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE));
    }

    @Test
    public void joinConfirmAndLeave() {
        assertEquals(QResult.OK, engine.joinChannel("room", "token", 7, new RtcChannelConfig()));
        // The channel name goes to the engine as the channel, the token in the channel config.
        assertEquals("joinChannel[room, 7, token]", Native.calls.get(Native.calls.size() - 1));
        // No lock is held right after the join call; it is taken only once the confirmation has
        // run.
        assertEquals(0, wifi().getActiveLockCount());
        ShadowLooper.idleMainLooper();
        assertEquals("onChannelJoinConfirm[OK]", lastEvent());
        assertEquals(1, wifi().getActiveLockCount());

        // Leaving sends leaveChannel to the engine and must release the lock.
        assertEquals(QResult.OK, engine.leaveChannel());
        assertEquals("leaveChannel[]", Native.calls.get(Native.calls.size() - 1));
        assertEquals(0, wifi().getActiveLockCount());
    }

    @Test
    public void joinChecksItsArguments() {
        RtcChannelConfig config = new RtcChannelConfig();
        // An empty token, an empty channel name, or a user name containing a slash or a backslash
        // each gives InvalidArgs.
        assertEquals(QResult.InvalidArgs, engine.joinChannel("room", "", 1, config));
        assertEquals(QResult.InvalidArgs, engine.joinChannel("", "token", 1, config));
        config.userName = "a/b";
        assertEquals(QResult.InvalidArgs, engine.joinChannel("room", "token", 1, config));
        config.userName = "a\\b";
        assertEquals(QResult.InvalidArgs, engine.joinChannel("room", "token", 1, config));
        // None of the refused joins may reach the native join.
        assertTrue(Native.calls.stream().noneMatch(c -> c.startsWith("joinChannel")));

        join();
        // A second join while already in a channel is InvalidState.
        assertEquals(QResult.InvalidState, engine.joinChannel("room", "token", 1,
                new RtcChannelConfig()));
    }

    @Test
    public void failedConfirmationStopsAudioAndTellsTheApp() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        engine.joinChannel("room", "token", 1, new RtcChannelConfig());
        // Call mode is set as soon as join is called, before any confirmation.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        // A failed confirmation must undo the join: normal mode again, leaveChannel sent, and the
        // code passed on to the app.
        engine.onChannelJoinConfirm(QResult.ChannelFull.getValue());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals("leaveChannel[]", Native.calls.get(Native.calls.size() - 1));
        assertEquals("onChannelJoinConfirm[ChannelFull]", lastEvent());
    }

    @Test
    public void joinRefusedByTheEngineIsReported() {
        // The native join itself returns AuthFailed; the app gets it both as the return value and
        // as a join confirmation event.
        Native.result = QResult.AuthFailed.getValue();
        assertEquals(QResult.AuthFailed, engine.joinChannel("room", "token", 1,
                new RtcChannelConfig()));
        assertEquals("onChannelJoinConfirm[AuthFailed]", lastEvent());
    }

    @Test
    public void leaveIndicationCountDownAndFailoverReachTheApp() {
        join();
        engine.onChannelCountDown(30);
        assertEquals("onChannelCountDown[30]", lastEvent());
        // Failover code 0 is Reconnecting, 1 is Success, and any other value, as with 9, is
        // Failed.
        engine.onChannelFailover(0);
        assertEquals("onChannelFailover[Reconnecting]", lastEvent());
        engine.onChannelFailover(1);
        assertEquals("onChannelFailover[Success]", lastEvent());
        engine.onChannelFailover(9);
        assertEquals("onChannelFailover[Failed]", lastEvent());

        // A leave indication ends the channel on the app side too and releases the Wi-Fi lock.
        engine.onChannelLeaveIndication(QResult.UserExpelled.getValue());
        assertEquals("onChannelLeaveIndication[UserExpelled]", lastEvent());
        assertEquals(0, wifi().getActiveLockCount());
        // The channel is left, so a new join is accepted.
        assertEquals(QResult.OK, engine.joinChannel("room", "token", 1, new RtcChannelConfig()));
    }
}
