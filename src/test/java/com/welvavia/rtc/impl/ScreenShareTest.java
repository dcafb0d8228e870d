/*
 * Tests screen sharing in three parts: the consent activity that startScreen opens, the
 * ScreenCapturer with its native callbacks replaced by NativeCapturer, and a remote screen view
 * whose taps, drags and pinches change its scaling. startScreenAndAnswer plays the user's side of
 * the consent flow. NativeCapturer logs what the capturer would send to the engine, so its static
 * list is cleared before each test, along with the calls that join recorded.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.IVideoRender.ScalingType;
import com.welvavia.rtc.api.RtcView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.pano.JavaI420Buffer;
import video.pano.RendererCommon.ScalingRatio;
import video.pano.VideoFrame;
import video.pano.rtc.impl.screen.PanoScreenCaptureAssistantActivity;
import video.pano.rtc.impl.screen.ScreenCapturer;

/** Sharing the screen with consent, the screen capturer, and a remote screen with gestures. */
@Config(shadows = ScreenShareTest.NativeCapturer.class)
public class ScreenShareTest extends EngineRecordingBase {

    @Before
    public void setUp() {
        NativeCapturer.calls.clear();
        join();
        Native.calls.clear();
    }

    /** Starts sharing and answers the consent screen the way the user would. */
    private void startScreenAndAnswer(int resultCode) {
        assertEquals(QResult.OK, engine.startScreen());
        // startScreen opens the consent activity; the intent it sent is used to build that
        // activity for real.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PanoScreenCaptureAssistantActivity.class.getName(), started.getComponent().getClassName());
        Activity consent = Robolectric.buildActivity(PanoScreenCaptureAssistantActivity.class, started)
                .setup().get();
        // The consent activity asks another activity for a result, and the user's answer is
        // delivered as resultCode.
        ShadowActivity.IntentForResult request = shadowOf(consent).getNextStartedActivityForResult();
        shadowOf(consent).receiveResult(request.intent, resultCode, new Intent());
        // The consent activity closes after either answer.
        assertTrue(consent.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void sharedScreenGoesToTheEngine() {
        startScreenAndAnswer(Activity.RESULT_OK);
        assertEquals("[startScreen[]]", Native.calls.toString());

        // What the engine then does with its capturer.
        ScreenCapturer capturer = new ScreenCapturer(engine.getNativeHandle());
        // The screen is 360x640 under the qualifiers; the scale is min(240/360, 320/640) = 0.5,
        // giving frames of 180x320.
        capturer.setMaxCaptureSize(320, 240);
        assertEquals(0, capturer.start());
        // Idling the looper lets the capturer run the work it has posted, including producing a
        // frame.
        ShadowLooper.idleMainLooper();
        capturer.pause();
        capturer.setCaptureFps(15);
        ShadowLooper.idleMainLooper();
        capturer.resume();
        capturer.setCaptureFps(20);
        ShadowLooper.idleMainLooper();
        assertEquals(0, capturer.stop());
        // The 360x640 screen fits in 240x320 as 180x320; the frame made while paused is dropped.
        assertEquals("[started true, frame 180x320, frame 180x320, stopped]", NativeCapturer.calls.toString());

        assertEquals(QResult.OK, engine.stopScreen());
        // startScreen sits at index 0, so the stop comes second.
        assertEquals("stopScreen[]", Native.calls.get(1));
    }

    @Test
    public void deniedConsentIsAuthFailed() {
        startScreenAndAnswer(Activity.RESULT_CANCELED);
        assertEquals("onScreenStartResult[AuthFailed]", lastEvent());
        // After a denial startScreen never reaches Native, and the app gets AuthFailed instead.
        assertTrue(Native.calls.isEmpty());
    }

    /** One capture at a time, paused or not; a capturer that never ran has nothing to stop. */
    @Test
    public void capturerRunsOnce() {
        ScreenCapturer capturer = new ScreenCapturer(engine.getNativeHandle());
        // Stopping a capturer that never started returns -9.
        assertEquals(-9, capturer.stop());
        capturer.setMaxCaptureSize(320, 240);
        capturer.start();
        // A second start returns -4 while a capture is running, and also while it is paused.
        assertEquals(-4, capturer.start());
        capturer.pause();
        assertEquals(-4, capturer.start());
    }

    @Test
    public void remoteScreenTakesGestures() {
        RedrawCounter view = new RedrawCounter(activity);
        // Subscribing to a screen before any render is set fails with InvalidState.
        assertEquals(QResult.InvalidState, engine.subscribeScreen(9));
        assertEquals(QResult.OK, engine.setRemoteScreenRender(9, view));
        // Becoming a remote screen render switches the view to SCALE_ASPECT_ADJUST.
        assertEquals(ScalingType.SCALE_ASPECT_ADJUST, view.getScalingType());
        assertEquals(QResult.OK, engine.subscribeScreen(9));
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(4, 4), 0, 1);
        Native.sink.onFrame(frame);
        assertSame(frame, view.getLastFrame());

        // The double taps are 1000 ms apart, so they count as two separate gestures; the first
        // zooms to the original size and the second goes back to fit.
        doubleTap(view, 0);
        assertEquals(ScalingRatio.SCALE_RATIO_ORIGINAL, view.getScalingRatio());
        doubleTap(view, 1000);
        assertEquals(ScalingRatio.SCALE_RATIO_FIT, view.getScalingRatio());
        touch(view, 2000, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, 2050, MotionEvent.ACTION_MOVE, 150, 120);
        touch(view, 2100, MotionEvent.ACTION_UP, 150, 120);
        // The drag from (100, 100) to (150, 120) moves the view by (50, 20).
        assertEquals(new Point(50, 20), view.getMovingDistance());
        touch(view, 3000, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at pointer index 1, which is shifted into the action bits.
        touch(view, 3010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 100, 200, 100);
        // The finger span grows from 100 to 200, twice its starting distance.
        touch(view, 3050, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        // A pinch to twice the span zooms in twice; the renderer takes the inverse.
        assertEquals(0.5f, view.getZoomRatio(), 1e-6f);
        // The gestures so far have caused four redraws.
        assertEquals(4, view.redraws);

        assertEquals(QResult.OK, engine.unsubscribeScreen(9));
        doubleTap(view, 5000);
        // Once unsubscribed, a double tap neither changes the ratio nor redraws.
        assertEquals(ScalingRatio.SCALE_RATIO_FIT, view.getScalingRatio());
        assertEquals(4, view.redraws);
    }

    private static void doubleTap(RtcView view, long t) {
        // Two taps 100 ms apart, each a down followed by an up 50 ms later.
        for (long tap = t; tap <= t + 100; tap += 100) {
            touch(view, tap, MotionEvent.ACTION_DOWN, 100, 100);
            touch(view, tap + 50, MotionEvent.ACTION_UP, 100, 100);
        }
    }

    /** A touch event at time t with the fingers at the given x, y pairs. */
    private static void touch(RtcView view, long t, int action, float... xy) {
        // One pointer per x, y pair; a trailing odd value is ignored.
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event has down time 0; the view receives the events with a touchscreen source.
        MotionEvent event = MotionEvent.obtain(0, t, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool once it is dispatched, so the view must not
        // keep it.
        event.recycle();
    }

    /**
     * Counts redrawFrame calls instead of drawing, so the test can tell which gestures redraw.
     */
    public static class RedrawCounter extends RtcView {
        int redraws;

        public RedrawCounter(Context context) {
            super(context);
        }

        @Override
        public void redrawFrame() {
            redraws++;
        }
    }

    /** The engine's side of the screen capturer. */
    @Implements(ScreenCapturer.class)
    public static class NativeCapturer {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeCapturerStarted(long handle, boolean success) {
            calls.add("started " + success);
        }

        @Implementation
        protected static void nativeCapturerStopped(long handle) {
            calls.add("stopped");
        }

        @Implementation
        protected static void nativeOnFrameCaptured(long handle, ByteBuffer[] yuv,
                                                    ScreenCapturer.ImageFormat format, long timestampNs) {
            // The format's width and height are read by reflection and logged as WxH.
            calls.add("frame " + ReflectionHelpers.getField(format, "width") + "x"
                    + ReflectionHelpers.getField(format, "height"));
        }
    }
}
