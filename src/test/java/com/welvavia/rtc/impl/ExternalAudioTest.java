/*
 * Checks external audio in both directions. Data pushed through the engine's recorder reaches its
 * native shadow unchanged, and data pulled from the player overwrites the caller's array or direct
 * buffer. Both shadows write to one static call list and answer with one static result, and a
 * nonzero result fails every call. The failure test sets -4 and expects InvalidState, with the
 * pull leaving the array untouched.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcAudioDataFormat;
import com.welvavia.rtc.api.RtcExternalAudioPlayer;
import com.welvavia.rtc.api.RtcExternalAudioRecorder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** External audio pushed through the engine's recorder and pulled from its player. */
@Config(shadows = {ExternalAudioTest.ShadowRecorder.class, ExternalAudioTest.ShadowPlayer.class})
public class ExternalAudioTest extends EngineTestBase {
    // Holds strings for enable calls and the pushed buffer objects themselves. assertEquals on the
    // list compares a byte[] by identity, so a pushed array must arrive as the same object.
    static final List<Object> sCalls = new ArrayList<>();
    // 0 means success, and the player's pull only reaches its parent shadow while this is 0.
    static int sResult;

    /** Records what the native recorder receives and answers with sResult. */
    @Implements(ExternalAudioRecorderImpl.class)
    public static class ShadowRecorder {
        /**
         * Clears the list and the result that both shadows share.
         */
        @Resetter
        public static void reset() {
            sCalls.clear();
            sResult = 0;
        }

        @Implementation
        protected int setEnableStatus(long h, boolean enable, int sampleRate, int channels) {
            // The native side takes sample rate before channel count, while the API call in the
            // test passes channels first. So setEnableStatus(true, 2, 48000) must show up as "rate
            // 48000 channels 2".
            sCalls.add("recorder " + enable + " rate " + sampleRate + " channels " + channels);
            return sResult;
        }

        @Implementation
        protected int pushData(long h, ByteBuffer buffer, RtcAudioDataFormat format) {
            // Direct buffers arrive here and byte arrays through pushDataArray, so the recorded
            // object shows which path each push took.
            sCalls.add(buffer);
            return sResult;
        }

        @Implementation
        protected int pushDataArray(long h, byte[] buffer, RtcAudioDataFormat format) {
            sCalls.add(buffer);
            return sResult;
        }
    }

    /** The player stand-in, recording its enable status and failing pulls when sResult is set. */
    @Implements(ExternalAudioPlayerImpl.class)
    public static class ShadowPlayer extends ShadowExternalAudioPlayerImpl {
        @Implementation
        protected int setEnableStatus(long h, boolean enable, int sampleRate, int channels) {
            sCalls.add("player " + enable + " rate " + sampleRate + " channels " + channels);
            return sResult;
        }

        @Override
        @Implementation
        protected int pullData(long h, ByteBuffer buffer, RtcAudioDataFormat format) {
            // On a failing result the parent is skipped, so the caller's buffer keeps its
            // contents.
            return sResult != 0 ? sResult : super.pullData(h, buffer, format);
        }
    }

    /** Robolectric calls @Resetter only for processed shadows, so each test resets here. */
    @Before
    public void resetShadows() {
        ShadowRecorder.reset();
    }

    // A nonzero fill makes any overwrite by a pull show up as changed bytes.
    private static byte[] filled(int length) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) 0x55);
        return data;
    }

    @Test
    public void recorderPushesAndPlayerPullsAudio() {
        RtcExternalAudioRecorder recorder = engine.getExternalAudioRecorder();
        RtcExternalAudioPlayer player = engine.getExternalAudioPlayer();
        RtcAudioDataFormat format = new RtcAudioDataFormat();
        byte[] pushed = filled(320);
        ByteBuffer pushedDirect = ByteBuffer.allocateDirect(320);

        assertEquals(QResult.OK, recorder.setEnableStatus(true, 2, 48000));
        assertEquals(QResult.OK, recorder.pushData(pushed, format));
        assertEquals(QResult.OK, recorder.pushData(pushedDirect, format));
        assertEquals(QResult.OK, player.setEnableStatus(true, 1, 16000));
        byte[] pulled = filled(320);
        assertEquals(QResult.OK, player.pullData(pulled, format));
        ByteBuffer pulledDirect = ByteBuffer.allocateDirect(320).put(filled(320));
        assertEquals(QResult.OK, player.pullData(pulledDirect, format));

        // Pulls add nothing to the list; only enable calls and pushes are recorded.
        assertEquals(Arrays.asList("recorder true rate 48000 channels 2", pushed, pushedDirect,
                "player true rate 16000 channels 1"), sCalls);
        assertArrayEquals(new byte[320], pulled);
        // The put left the position at 320. Rewinding moves it to 0, so equals compares all 320
        // remaining bytes instead of none.
        assertEquals(ByteBuffer.wrap(new byte[320]), pulledDirect.rewind());
    }

    @Test
    public void arrayPullFollowsTheArrayLengthAndKeepsTheArrayOnFailure() {
        RtcExternalAudioPlayer player = engine.getExternalAudioPlayer();
        byte[] small = filled(4);
        byte[] large = filled(8);
        // A null format is accepted, and each pull fills the whole array whatever its length, here
        // 4 and then 8 bytes.
        assertEquals(QResult.OK, player.pullData(small, null));
        assertEquals(QResult.OK, player.pullData(large, null));
        assertArrayEquals(new byte[4], small);
        assertArrayEquals(new byte[8], large);

        sResult = -4;
        byte[] kept = filled(8);
        // sResult -4 comes back as InvalidState, and the array keeps its fill.
        assertEquals(QResult.InvalidState, player.pullData(kept, null));
        assertArrayEquals(filled(8), kept);
        // The shared result fails the recorder's push as well.
        assertEquals(QResult.InvalidState, engine.getExternalAudioRecorder().pushData(kept, null));
    }
}
