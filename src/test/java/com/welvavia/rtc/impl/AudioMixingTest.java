/*
 * Tests that the app-facing audio mixing manager forwards each task call to the native mixing
 * methods and reports task states back. The ShadowMixing shadow replaces those natives, records
 * every call as a string in sCalls and answers all of them with sResult, so the expected call
 * order and the mapping of results to QResult can be checked. State events are faked by calling
 * the engine's onAudioMixingStateChanged directly, and the callback installed by mixing() writes
 * them into states. The shadow's statics are cleared before each test.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcAudioMixingConfig;
import com.welvavia.rtc.api.RtcAudioMixingMgr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio mixing tasks from the engine's mixing manager, and their state events. */
@Config(shadows = AudioMixingTest.ShadowMixing.class)
public class AudioMixingTest extends EngineTestBase {

    /** Records the mixing calls the native engine receives and answers with sResult. */
    @Implements(RtcAudioMixingMgrImpl.class)
    public static class ShadowMixing {
        /**
         * Each entry is the call name with its id and arguments, in the order the native methods
         * were reached.
         */
        static final List<String> sCalls = new ArrayList<>();
        /**
         * The default 0 is the value the tests treat as OK.
         */
        static int sResult;

        @Resetter
        public static void reset() {
            sCalls.clear();
            sResult = 0;
        }

        /**
         * Every shadowed native goes through here, so all of them return the same code for a given
         * test.
         */
        private static int call(String what) {
            sCalls.add(what);
            return sResult;
        }

        /**
         * Flattens the six config fields in a fixed order; a config with publish false, volume 30,
         * loopback false, loopback volume 40, cycle 3 and replace true gives
         * "false/30/false/40/3/true".
         */
        private static String cfg(RtcAudioMixingConfigImpl c) {
            return c.getEnablePublish() + "/" + c.getPublishVolume() + "/" + c.getEnableLoopback()
                    + "/" + c.getLoopbackVolume() + "/" + c.getCycle() + "/" + c.getReplaceMicrophone();
        }

        @Implementation protected int createAudioMixingTask(long h, long id, String url) { return call("create " + id + " " + url); }
        @Implementation protected int destroyAudioMixingTask(long h, long id) { return call("destroy " + id); }
        @Implementation protected int startAudioMixingTask(long h, long id, RtcAudioMixingConfigImpl c) { return call("start " + id + " " + cfg(c)); }
        @Implementation protected int updateAudioMixingTask(long h, long id, RtcAudioMixingConfigImpl c) { return call("update " + id + " " + cfg(c)); }
        @Implementation protected int stopAudioMixingTask(long h, long id) { return call("stop " + id); }
        @Implementation protected int resumeAudioMixing(long h, long id) { return call("resume " + id); }
        @Implementation protected int pauseAudioMixing(long h, long id) { return call("pause " + id); }
        @Implementation protected int seekAudioMixing(long h, long id, long pos) { return call("seek " + id + " " + pos); }
        /**
         * Scaling by 1000 gives a long the test can tell apart from an int result, showing the
         * duration is returned raw and not mapped; sResult -7 gives -7000.
         */
        @Implementation protected long getAudioMixingDuration(long h, long id) { return 1000L * call("duration " + id); }
        /**
         * Scaling by 10 keeps this apart from the duration; sResult -7 gives -70.
         */
        @Implementation protected long getCurrentAudioMixingTimestamp(long h, long id) { return 10L * call("time " + id); }
    }

    /** Robolectric calls @Resetter only for processed shadows, so each test resets here. */
    @Before
    public void resetShadows() {
        ShadowMixing.reset();
    }

    /**
     * Each entry is "<id> <state name>", as the callback reports it.
     */
    private final List<String> states = new ArrayList<>();

    private RtcAudioMixingMgr mixing() {
        RtcAudioMixingMgr mgr = engine.getAudioMixingMgr();
        // The callback must be set before any state event, or earlier events are lost.
        mgr.setCallback((id, state) -> states.add(id + " " + state));
        return mgr;
    }

    @Test
    public void mixingTaskRunsWithTheAppsConfigAndReportsItsStates() {
        RtcAudioMixingMgr mgr = mixing();
        RtcAudioMixingConfig config = new RtcAudioMixingConfig();
        // The six fields get distinct values so the flattened string shows that each one was
        // forwarded in its own place.
        config.enablePublish = false;
        config.publishVolume = 30;
        config.enableLoopback = false;
        config.loopbackVolume = 40;
        config.cycle = 3;
        config.replaceMicrophone = true;

        assertEquals(QResult.OK, mgr.createAudioMixingTask(7, "/sdcard/song.mp3"));
        assertEquals(QResult.OK, mgr.startAudioMixingTask(7, config));
        // State 0 is reported to the app as Started.
        engine.onAudioMixingStateChanged(7, 0);
        assertEquals(QResult.OK, mgr.pauseAudioMixing(7));
        assertEquals(QResult.OK, mgr.resumeAudioMixing(7));
        assertEquals(QResult.OK, mgr.seekAudioMixing(7, 1500));
        // The same config object is changed and sent again; the update must carry the new volume
        // 80 and cycle -1.
        config.publishVolume = 80;
        config.cycle = -1;
        assertEquals(QResult.OK, mgr.updateAudioMixingTask(7, config));
        assertEquals(QResult.OK, mgr.stopAudioMixingTask(7));
        // State 1 is reported as Finished.
        engine.onAudioMixingStateChanged(7, 1);
        assertEquals(QResult.OK, mgr.destroyAudioMixingTask(7));

        // The file path travels with the create call, and the config travels with both start and
        // update.
        assertEquals(Arrays.asList("create 7 /sdcard/song.mp3", "start 7 false/30/false/40/3/true",
                "pause 7", "resume 7", "seek 7 1500", "update 7 false/80/false/40/-1/true",
                "stop 7", "destroy 7"), ShadowMixing.sCalls);
        assertEquals(Arrays.asList("7 Started", "7 Finished"), states);
    }

    @Test
    public void engineResultsReachTheAppUnchangedOrAsTheirQResult() {
        RtcAudioMixingMgr mgr = mixing();
        // For int-returning calls -7 becomes NotExist, while the two long-returning queries pass
        // the native value through scaled but unmapped.
        ShadowMixing.sResult = -7;
        assertEquals(QResult.NotExist, mgr.startAudioMixingTask(1, new RtcAudioMixingConfig()));
        assertEquals(-7000L, mgr.getAudioMixingDuration(1));
        assertEquals(-70L, mgr.getCurrentAudioMixingTimestamp(1));
        ShadowMixing.sResult = -999;
        // A native result of -999 reaches the app as Failed.
        assertEquals(QResult.Failed, mgr.seekAudioMixing(1, 0));
    }

    @Test
    public void everyStateButZeroIsFinishedAndNoCallbackDropsEvents() {
        RtcAudioMixingMgr mgr = mixing();
        // Positive and negative nonzero states are both reported as Finished.
        engine.onAudioMixingStateChanged(2, 5);
        engine.onAudioMixingStateChanged(3, -1);
        // With the callback cleared, the event for id 4 is dropped and never recorded.
        mgr.setCallback(null);
        engine.onAudioMixingStateChanged(4, 0);
        assertEquals(Arrays.asList("2 Finished", "3 Finished"), states);
    }
}
