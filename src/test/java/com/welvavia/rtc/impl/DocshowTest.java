/*
 * Feeds server tuning settings to the engine as JSON and checks the outcome. Changed values are
 * pushed once to the native side through updateAndroidConfig, applied to the audio mode, and kept
 * so that a newly created engine starts with them. Malformed JSON stores and pushes nothing. An
 * AEC type the app chose wins over the server's. The int that queryDeviceRating gets from the
 * native side is mapped to the API enum.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

/** Server tuning. */
public class DocshowTest extends EngineRecordingBase {
    /**
     * Each field lands in its own getter on the stored settings, so the values read back later can
     * be matched one by one.
     */
    private static final String DOCSHOW = "{\"audio\":{\"aecType\":2,\"nsLvl\":3,\"audioMode\":2,"
            + "\"nearPreG\":1.5},\"video\":{\"hw.h264.encoder\":\"false\",\"av1Cores\":4},"
            + "\"qos\":{\"vFec\":1},\"perf\":{\"deviceRating\":4}}";

    @Test
    public void changedSettingsAreStoredPushedAndApplied() throws Exception {
        join();
        Native.calls.clear();
        engine.onProcessDocshowSettings(DOCSHOW);
        // Runs the main looper's pending tasks, so any work the engine queued there is done before
        // checking.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("updateAndroidConfig[]"), Native.calls);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());

        // The same settings again change nothing.
        engine.onProcessDocshowSettings(DOCSHOW);
        // The count stays at the first updateAndroidConfig, so identical settings are not pushed
        // again.
        assertEquals(1, Native.calls.size());

        // A new engine starts from the stored values.
        RtcEngine.destroy();
        RtcEngine.create(config());
        // androidConfig holds the config passed to the latest createRtcEngine, here the one made
        // by the create after destroy.
        DocshowSettings stored = Native.androidConfig.getDocshowSettings();
        assertEquals(Arrays.asList(2, 3, 2, 4, 1, 4), Arrays.asList(stored.getAudioAecType(),
                stored.getAudioNsLevel(), stored.getAudioMode(), stored.getAv1CpuCores(),
                stored.getVFec(), stored.getDeviceRating()));
        assertEquals(1.5f, stored.getAudioNearPreG(), 0f);
        assertEquals("false", stored.getVideoHwEncoderFlag());
    }

    @Test
    public void malformedSettingsStoreNothing() {
        // nsLvl is valid but agcType holds a string, and the next input is cut-off JSON; neither
        // may leave any preference entry.
        engine.onProcessDocshowSettings("{\"audio\":{\"nsLvl\":3,\"agcType\":\"high\"}}");
        engine.onProcessDocshowSettings("{\"audio\":");
        assertTrue(activity.getSharedPreferences("PanoDocshow", Context.MODE_PRIVATE)
                .getAll().isEmpty());
        assertTrue(Native.calls.stream().noneMatch(c -> c.startsWith("updateAndroidConfig")));
    }

    @Test
    public void serverAecTypeYieldsToTheAppsChoice() throws Exception {
        RtcEngineConfig config = config();
        config.audioAecType = Constants.AudioAecType.Software;
        RtcEngine.create(config);
        Native.calls.clear();
        engine.onProcessDocshowSettings("{\"audio\":{\"aecType\":3}}");
        // Empty because the app's Software AEC choice is kept and no other setting was sent.
        assertTrue(Native.calls.isEmpty());
    }

    @Test
    public void deviceRatingIsMapped() {
        Native.result = 4;
        assertEquals(Constants.DeviceRating.Good, engine.queryDeviceRating());
        // A native answer outside the known ratings, such as 9, maps to Unavailable.
        Native.result = 9;
        assertEquals(Constants.DeviceRating.Unavailable, engine.queryDeviceRating());
    }
}
