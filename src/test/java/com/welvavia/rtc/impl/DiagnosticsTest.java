/*
 * Checks two things. Diagnostic calls reach the recording native shadow with their arguments and
 * hand back whatever result it gives. Engine and logger messages reach Android's log at the
 * expected levels, read through Robolectric's ShadowLog.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcChannelConfig;
import com.welvavia.rtc.api.RtcEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

import video.pano.rtc.impl.PLogger;

/** Diagnostics. */
public class DiagnosticsTest extends EngineRecordingBase {

    @Test
    public void diagnosticsReachTheEngineAndReturnItsResult() {
        // Creating the engine already recorded its create and init calls, so clearing here leaves
        // only the diagnostic calls for the final list.
        Native.calls.clear();
        // Every recorded call now answers InvalidArgs, so each engine method below is expected to
        // pass that native answer back.
        Native.result = QResult.InvalidArgs.getValue();
        assertEquals(QResult.InvalidArgs, engine.setParameters("{\"k\":1}"));
        assertEquals(QResult.InvalidArgs, engine.enableUploadDebugLogs(true));
        assertEquals(QResult.InvalidArgs, engine.enableUploadAudioDump(false));
        RtcEngine.FeedbackInfo info = new RtcEngine.FeedbackInfo();
        info.type = Constants.FeedbackType.Audio;
        info.productName = "app";
        info.description = "echo";
        info.contact = "me";
        info.extraInfo = "extra";
        info.uploadLogs = true;
        assertEquals(QResult.InvalidArgs, engine.sendFeedback(info));
        // Debug-log upload and audio dump both go through setBoolOption, told apart by option 1
        // and option 2. The Audio feedback type arrives as 1.
        assertEquals(Arrays.asList("setParameters[{\"k\":1}]", "setBoolOption[1, true]",
                "setBoolOption[2, false]", "sendFeedback[1, app, echo, me, extra, true]"),
                Native.calls);
    }

    @Test
    public void logsReachTheLogAtTheirLevel() {
        engine.joinChannel("room", "", 1, new RtcChannelConfig());
        // The empty token passed above is expected to produce this error entry under the "[pano]"
        // tag.
        assertTrue(ShadowLog.getLogsForTag("[pano]").stream().anyMatch(l -> l.type == Log.ERROR
                && l.msg.equals("RtcEngine.joinChannel, token/channelId is empty")));

        PLogger.d("t", "d");
        PLogger.i("t", "i");
        PLogger.w("t", "w");
        PLogger.e("t", "e");
        PLogger.nd("t", "nd");
        PLogger.ni("t", "ni");
        PLogger.nw("t", "nw");
        PLogger.ne("t", "ne");
        // Log levels run from VERBOSE (2) to ASSERT (7), so subtracting VERBOSE indexes this
        // string. A DEBUG entry (3) gives index 1, which is 'D'. The n-prefixed calls are expected
        // at the same levels as the plain ones.
        assertEquals("D:d I:i W:w E:e D:nd I:ni W:nw E:ne", ShadowLog.getLogsForTag("t").stream()
                .map(l -> "VDIWEA".charAt(l.type - Log.VERBOSE) + ":" + l.msg)
                .collect(Collectors.joining(" ")));
    }
}
