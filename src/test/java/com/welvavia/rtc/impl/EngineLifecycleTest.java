/*
 * Covers creating, re-creating and destroying the engine singleton. It checks which config changes
 * rebuild the native engine, what happens to call audio on a rebuild, which server host reaches
 * init, what a null context gives, and the permission list. Native calls are read from the
 * recording shadow, whose list starts with the base class's own create and init.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineConfig;

import org.junit.Test;

import java.util.Arrays;

/** Engine lifecycle. */
public class EngineLifecycleTest extends EngineRecordingBase {

    @Test
    public void createRecreateAndDestroy() throws Exception {
        // create returns the same singleton that getInstance hands out.
        assertSame(engine, RtcEngine.getInstance());
        assertEquals("1.0.0", engine.getSdkVersion());
        // The base config names no server, so the default host is used.
        assertTrue(Native.calls.contains("initRtcEngine[api.pano.video]"));

        // The same settings only re-initialise; another AEC type builds a new native engine.
        long handle = engine.getNativeHandle();
        // The same object and native handle come back, so no new native engine was built.
        assertSame(engine, RtcEngine.create(config()));
        assertEquals(handle, engine.getNativeHandle());
        // The call's audio devices go with the replaced engine.
        join();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Joining puts audio into communication mode; the rebuild below must drop it back to
        // normal.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        RtcEngineConfig config = config();
        config.audioAecType = Constants.AudioAecType.Software;
        assertSame(engine, RtcEngine.create(config));
        assertNotEquals(handle, engine.getNativeHandle());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // The native engine is destroyed before its replacement is created. The shadow records the
        // AEC and scenario values passed to createRtcEngine.
        assertEquals("createRtcEngine[2, 0]", Native.calls.get(
                Native.calls.indexOf("destroyRtcEngine[]") + 1));

        RtcEngine.destroy();
        // After destroy there is no instance, and getInstance throws instead of returning null.
        assertThrows(IllegalStateException.class, RtcEngine::getInstance);
    }

    @Test
    public void scenarioOrHardwareFlagRecreates() throws Exception {
        RtcEngineConfig config = config();
        config.audioScenario = 1;
        RtcEngine.create(config);
        config.videoCodecHwAcceleration = true;
        RtcEngine.create(config);
        // The base's engine gives create[1, 0] and an init. Scenario 1 rebuilds as create[1, 1].
        // Turning on hardware acceleration rebuilds again, even though the recorded AEC and
        // scenario stay the same.
        assertEquals(Arrays.asList("createRtcEngine[1, 0]", "initRtcEngine[api.pano.video]",
                "destroyRtcEngine[]", "createRtcEngine[1, 1]", "initRtcEngine[api.pano.video]",
                "destroyRtcEngine[]", "createRtcEngine[1, 1]", "initRtcEngine[api.pano.video]"),
                Native.calls);
    }

    @Test
    public void nullContextGivesNoEngine() throws Exception {
        RtcEngine.destroy();
        RtcEngineConfig config = config();
        config.context = null;
        // A config without a context yields null instead of an engine.
        assertNull(RtcEngine.create(config));
    }

    @Test
    public void givenServerIsUsed() throws Exception {
        RtcEngineConfig config = config();
        config.server = "rtc.example.org";
        RtcEngine.create(config);
        // Only the init call carries the host, so the last recorded call shows the configured
        // server in place of the default.
        assertEquals("initRtcEngine[rtc.example.org]", Native.calls.get(
                Native.calls.size() - 1));
    }

    @Test
    public void checkPermissionListsWhatIsNotGranted() {
        // Missing permissions come back camera first, then record audio; once both are granted the
        // list is empty.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                RtcEngine.checkPermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertTrue(RtcEngine.checkPermission(activity).isEmpty());
    }
}
