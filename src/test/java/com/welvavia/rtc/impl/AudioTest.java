/*
 * Tests that the engine's local and remote audio calls reach the native layer with their arguments
 * and hand back its result as a QResult. Native.calls records each native call as "name[args]" and
 * Native.result sets what every native returns. setOption is checked per option type: it sends the
 * value through an int, boolean or audio-profile native and refuses a value of the wrong type
 * before any native is called. setMediaProcessor is checked to forward a processor or null and to
 * refuse other objects.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.Constants.MediaProcessorType;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcAudioExProcessor;
import com.welvavia.rtc.api.model.RtcAudioProfile;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Local and remote audio. */
public class AudioTest extends EngineRecordingBase {

    @Test
    public void audioCallsReachTheEngineAndReturnItsResult() {
        // The calls are made in a channel, and clearing afterwards leaves only the calls below in
        // the record.
        join();
        Native.calls.clear();
        // Every native now returns InvalidArgs's value, so each API must map it back to that
        // QResult.
        Native.result = QResult.InvalidArgs.getValue();
        assertEquals(QResult.InvalidArgs, engine.startAudio());
        assertEquals(QResult.InvalidArgs, engine.muteAudio());
        assertEquals(QResult.InvalidArgs, engine.subscribeAudio(5));
        assertEquals(QResult.InvalidArgs,
                engine.setAudioEqualization(Constants.AudioEqualizationMode.Bass));
        assertEquals(QResult.InvalidArgs,
                engine.setAudioReverb(Constants.AudioReverbMode.LargeRoom));
        assertEquals(QResult.InvalidArgs, engine.setAudioEarMonitoring(true));
        assertEquals(QResult.InvalidArgs, engine.startAudioDump(4096));
        // Without storage permission the dump goes to the app's private "data" directory.
        String dump = activity.getDir("data", Context.MODE_PRIVATE) + "/pano_audio.dump";
        // Ear monitoring reaches the engine as a boolean option rather than a call of its own.
        assertEquals(Arrays.asList("startAudio[]", "muteAudio[]", "subscribeAudio[5]",
                "setAudioEqualization[1]", "setAudioReverb[7]", "setBoolOption[6, true]",
                "startAudioDump[" + dump + ", 4096]"), Native.calls);
    }

    @Test
    public void setOptionTakesEachCaseItsOwnType() {
        RtcAudioProfile profile = new RtcAudioProfile();
        profile.channel = Constants.PanoAudioChannel.Stereo;
        profile.profileQuality = Constants.PanoAudioProfileQuality.High;
        // Each row gives an option type, a value of the type that option accepts, and the one
        // native call expected for it.
        Object[][] cases = {
                {PanoOptionType.AudioPreProcessMode, Constants.AudioPreProcessModeOption.Enable,
                        "setIntOption[12, 1]"},
                {PanoOptionType.AudioNoiseSuppressionLevel,
                        Constants.AudioNoiseSuppressionLevelOption.High, "setIntOption[13, 3]"},
                {PanoOptionType.AudioAutoGainControl, Constants.AudioAutoGainControlOption.Disable,
                        "setIntOption[14, 2]"},
                {PanoOptionType.AudioVoiceChangerMode, Constants.AudioVoiceChangerOption.Female,
                        "setIntOption[16, 3]"},
                {PanoOptionType.EnablePanoAudioProfile, profile, "setAudioProfile[48000, 2, 1]"},
                {PanoOptionType.ScreenOptimization, true, "setBoolOption[17, true]"},
        };
        for (Object[] c : cases) {
            Native.calls.clear();
            PanoOptionType type = (PanoOptionType) c[0];
            // The option type is used as the assert message, so a failure names the case.
            assertEquals(type.toString(), QResult.OK, engine.setOption(type, c[1]));
            assertEquals(Collections.singletonList(c[2]), Native.calls);
            // A value of another type is refused before the engine sees it.
            assertEquals(QResult.InvalidArgs, engine.setOption(type, "on"));
            // The record still holds only the first call, so the wrong-typed value never reached
            // the engine.
            assertEquals(1, Native.calls.size());
        }
    }

    @Test
    public void otherOptionsTakeBooleanOrInteger() {
        Native.calls.clear();
        // Options outside the typed cases send a Boolean through setBoolOption and an Integer
        // through setIntOption.
        assertEquals(QResult.OK, engine.setOption(PanoOptionType.EnableCpuAdaption, false));
        assertEquals(QResult.OK, engine.setOption(PanoOptionType.EnableVideoQualityAdaption, 5));
        // For these options a String gives NotImplemented, not InvalidArgs as in the typed cases,
        // and no native call is recorded.
        assertEquals(QResult.NotImplemented,
                engine.setOption(PanoOptionType.EnableCpuAdaption, "on"));
        assertEquals(Arrays.asList("setBoolOption[9, false]", "setIntOption[15, 5]"),
                Native.calls);
    }

    @Test
    public void audioProcessorIsSetOrCleared() {
        // The processor's toString appears in the expected call, which shows this exact instance
        // was forwarded.
        RtcAudioExProcessor processor = (buffer, bytesPerSample, samples, info) -> 0;
        Native.calls.clear();
        MediaProcessorType capture = MediaProcessorType.AudioCaptureExProcessor;
        assertEquals(QResult.OK, engine.setMediaProcessor(capture, processor, null));
        // A null processor clears the render processor and is passed on as null.
        assertEquals(QResult.OK,
                engine.setMediaProcessor(MediaProcessorType.AudioRenderExProcessor, null, null));
        // An object that is not a processor is refused with Failed and never recorded.
        assertEquals(QResult.Failed, engine.setMediaProcessor(capture, "x", null));
        assertEquals(Arrays.asList("setMediaProcessor[1, " + processor + "]",
                "setMediaProcessor[3, null]"), Native.calls);
    }
}
