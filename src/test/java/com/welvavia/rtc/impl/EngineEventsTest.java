/*
 * Drives the engine's callback object as the native engine would, and checks the single event the
 * app's recording callback receives. This includes how native ints become API enum values. Simple
 * events are found by reflection and the rest are called by hand. Every enum value is sent out as
 * its int and must come back as the same constant. Out-of-range ints are checked against their
 * fallback values. The check helper clears the shared event list first, so each call must yield
 * exactly one event.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;

import com.welvavia.rtc.api.Constants.AudioDeviceState;
import com.welvavia.rtc.api.Constants.AudioDeviceType;
import com.welvavia.rtc.api.Constants.MediaSubscribeResult;
import com.welvavia.rtc.api.Constants.QualityRating;
import com.welvavia.rtc.api.Constants.UserLeaveReason;
import com.welvavia.rtc.api.Constants.VideoCaptureState;
import com.welvavia.rtc.api.Constants.VideoDeviceState;
import com.welvavia.rtc.api.Constants.VideoDeviceType;
import com.welvavia.rtc.api.Constants.VideoProfileType;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Collections;

/** The engine's events reach the app with their ints mapped. */
public class EngineEventsTest extends EngineTestBase {

    /** Sends one event as the native engine does and checks what the app got. */
    private void check(String expected, Runnable send) {
        // Clearing makes the assertion demand exactly one event from this one call, with no
        // leftovers from earlier calls.
        events.clear();
        send.run();
        assertEquals(Collections.singletonList(expected), events);
    }

    @Test
    public void everyEventReachesTheApp() throws Exception {
        RtcEngineCallbackImpl cb = engine;
        // Events that carry nothing or just a user id are passed on as they are.
        for (Method m : RtcEngineCallbackImpl.class.getMethods()) {
            // getMethods lists public methods, inherited ones included. Only those with no
            // parameters or a single long are sent, with 7 as the user id, so a method foo(long)
            // is expected to reach the app as "foo[7]".
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 0) {
                check(m.getName(), () -> invoke(m, cb));
            } else if (p.length == 1 && p[0] == long.class) {
                check(m.getName() + "[7]", () -> invoke(m, cb, 7L));
            }
        }
        check("onUserJoinIndication[7, bob]", () -> cb.onUserJoinIndication(7, "bob"));
        check("onWhiteboardStart[wb1]", () -> cb.onWhiteboardStart("wb1"));
        check("onWhiteboardStop[wb1]", () -> cb.onWhiteboardStop("wb1"));
        check("onVideoSnapshotCompleted[true, 7, a.jpg]",
                () -> cb.onVideoSnapshotCompleted(true, 7, "a.jpg"));
        // The expected text uses the array's identity string, which is what Arrays.toString prints
        // in the recording callback. It therefore matches only if the same array object reaches
        // the app.
        long[] speakers = {7, 8};
        check("onActiveSpeakerListUpdated[" + speakers + "]",
                () -> cb.onActiveSpeakerListUpdated(speakers));
        // Native result codes are expected as names: -101 as AuthFailed, -8 as NotFound and 0 as
        // OK.
        check("onAudioStartResult[AuthFailed]", () -> cb.onAudioStartResult(-101));
        check("onVideoStartResult[NotFound]", () -> cb.onVideoStartResult(-8));
        check("onScreenStartResult[OK]", () -> cb.onScreenStartResult(0));
    }

    @Test
    public void intsAreMappedToTheApiEnums() {
        RtcEngineCallbackImpl cb = engine;
        // Each value goes out as its int and must come back as the same constant, which checks the
        // mapping in both directions for every value.
        for (UserLeaveReason r : UserLeaveReason.values()) {
            check("onUserLeaveIndication[7, " + r + "]",
                    () -> cb.onUserLeaveIndication(7, r.getValue()));
        }
        for (MediaSubscribeResult r : MediaSubscribeResult.values()) {
            check("onUserAudioSubscribe[7, " + r + "]",
                    () -> cb.onUserAudioSubscribe(7, r.getValue()));
            check("onUserVideoSubscribe[7, " + r + "]",
                    () -> cb.onUserVideoSubscribe(7, r.getValue()));
            check("onUserScreenSubscribe[7, " + r + "]",
                    () -> cb.onUserScreenSubscribe(7, r.getValue()));
        }
        for (VideoProfileType p : VideoProfileType.values()) {
            check("onUserVideoStart[7, " + p + "]", () -> cb.onUserVideoStart(7, p.getValue()));
        }
        // Device type and state are mapped independently, so every pairing of the two is tried.
        for (AudioDeviceType t : AudioDeviceType.values()) {
            for (AudioDeviceState s : AudioDeviceState.values()) {
                check("onAudioDeviceStateChanged[mic, " + t + ", " + s + "]",
                        () -> cb.onAudioDeviceStateChanged("mic", t.getValue(), s.getValue()));
            }
        }
        for (VideoDeviceType t : VideoDeviceType.values()) {
            for (VideoDeviceState s : VideoDeviceState.values()) {
                check("onVideoDeviceStateChanged[cam, " + t + ", " + s + "]",
                        () -> cb.onVideoDeviceStateChanged("cam", t.getValue(), s.getValue()));
            }
        }
        for (VideoCaptureState s : VideoCaptureState.values()) {
            check("onVideoCaptureStateChanged[cam, " + s + "]",
                    () -> cb.onVideoCaptureStateChanged("cam", s.getValue()));
        }
        for (QualityRating q : QualityRating.values()) {
            check("onNetworkQuality[7, " + q + "]", () -> cb.onNetworkQuality(7, q.getValue()));
        }
    }

    @Test
    public void unknownIntsFallBackToDefaults() {
        RtcEngineCallbackImpl cb = engine;
        // 99 matches no value in any of these enums. Each mapping falls back to its own default,
        // for example Normal for leave reasons and Unavailable for network quality.
        check("onUserLeaveIndication[7, Normal]", () -> cb.onUserLeaveIndication(7, 99));
        check("onUserAudioSubscribe[7, Success]", () -> cb.onUserAudioSubscribe(7, 99));
        check("onUserVideoStart[7, HD720P]", () -> cb.onUserVideoStart(7, 99));
        check("onAudioDeviceStateChanged[mic, Unknown, Inactive]",
                () -> cb.onAudioDeviceStateChanged("mic", 99, 99));
        // The video device state falls back to Removed, whereas the audio one falls back to
        // Inactive.
        check("onVideoDeviceStateChanged[cam, Unknown, Removed]",
                () -> cb.onVideoDeviceStateChanged("cam", 99, 99));
        check("onVideoCaptureStateChanged[cam, Unknown]",
                () -> cb.onVideoCaptureStateChanged("cam", 99));
        check("onNetworkQuality[7, Unavailable]", () -> cb.onNetworkQuality(7, 99));
    }

    /**
     * Wraps reflection failures, including an exception thrown by the callback itself, in an
     * AssertionError named after the method, so the failing event is identified.
     */
    private static void invoke(Method m, Object target, Object... args) {
        try {
            m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(m.getName(), e);
        }
    }
}
