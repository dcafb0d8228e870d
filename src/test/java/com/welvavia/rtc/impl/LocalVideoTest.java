/*
 * Tests the local camera stream 0 with an RtcView as the local render. Each test's checks cover
 * the engine's results, the ProxyVideoRender the engine handed to Native, the StreamInfo the video
 * stream manager keeps for stream 0, and the calls Native records. setUp registers two cameras,
 * initialises the view, sets it as local render and joins, then empties Native.calls, so each test
 * sees only the calls it makes itself.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.VideoFrameRateType;
import com.welvavia.rtc.api.Constants.VideoProfileType;
import com.welvavia.rtc.api.RtcVideoConfig;
import com.welvavia.rtc.api.RtcView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;


/** The local camera stream 0 on an RtcView. */
public class LocalVideoTest extends EngineRecordingBase {
    /**
     * The local render under test, created and set on the engine afresh in setUp.
     */
    private RtcView view;

    /** Cameras "0" (back) and "1" (front), as the device's CameraManager lists them. */
    static void addCameras() {
        // Robolectric's CameraManager starts with no cameras; the ones added here are what camera
        // selection can pick from.
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            // The tests expect a start with true to pick "1", the front camera, and a start with
            // false to pick "0", the back one.
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i == 0
                    ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(cameras).addCamera("" + i, c);
        }
    }

    @Before
    public void setUp() {
        // Cameras are registered before the render and join, ahead of any startVideo that chooses
        // a camera id.
        addCameras();
        view = new RtcView(activity);
        view.init(null);
        engine.setLocalVideoRender(view);
        join();
        // Whatever the render setup and join recorded is dropped, so the asserted call lists begin
        // with the test's first engine call.
        Native.calls.clear();
    }

    private RtcVideoStreamMgrImpl.StreamInfo stream0() {
        // The cast assumes the engine's manager is RtcVideoStreamMgrImpl; the same StreamInfo
        // object is read again after each call, so its fields show the live state.
        return ((RtcVideoStreamMgrImpl) engine.getVideoStreamManager()).getStream(0);
    }

    @Test
    public void cameraVideoOnALocalView() {
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.HD720P, true));
        // Native.sink is the render the engine passed to the native side; it proxies to the view
        // rather than being the view.
        ProxyVideoRender proxy = (ProxyVideoRender) Native.sink;
        assertSame(view, proxy.getTarget());
        RtcVideoStreamMgrImpl.StreamInfo stream = stream0();
        assertTrue(stream.started);
        assertEquals("1", stream.cameraId);
        assertNotNull(stream.internalFilter);

        // The switch changes cameraId on the same StreamInfo in place, from front "1" to back "0".
        assertEquals(QResult.OK, engine.switchCamera());
        assertEquals("0", stream.cameraId);
        assertEquals(QResult.OK, engine.startPreview(VideoProfileType.Low, false));
        // With the stream started, stopping the preview keeps the proxy pointed at the view;
        // compare the unstarted case at the end of the file.
        assertEquals(QResult.OK, engine.stopPreview());
        assertSame(view, proxy.getTarget());
        assertEquals(QResult.OK, engine.muteVideo());
        assertTrue(stream.muted);
        assertEquals(QResult.OK, engine.unmuteVideo());
        assertFalse(stream.muted);
        assertEquals(QResult.OK, engine.setVideoFrameRate(VideoFrameRateType.Low));

        assertEquals(QResult.OK, engine.stopVideo());
        assertFalse(stream.started);
        // Stopping the stream releases the view from the proxy.
        assertNull(proxy.getTarget());
        // Each engine call is recorded once, in order, with its enum values as numbers: HD720P as
        // 3, Low as 1 for the preview profile and as 0 for the frame rate.
        assertEquals(Arrays.asList("startVideo[3, true]", "switchCamera[]", "startPreview[1, false]",
                "stopPreview[]", "muteVideo[]", "unmuteVideo[]", "setVideoFrameRate[0]", "stopVideo[]"),
                Native.calls);
    }

    @Test
    public void startVideoWithAConfigMirrorsTheSource() {
        RtcVideoConfig config = new RtcVideoConfig();
        config.sourceMirror = true;
        assertEquals(QResult.OK, engine.startVideo(false, config));
        // The config's sourceMirror reaches the view as its device mirror.
        assertTrue(view.getDeviceMirror());
        assertEquals("0", stream0().cameraId);
        assertEquals("startVideo[2, false]", Native.calls.get(0));
    }

    /** A failed start, mute or unmute leaves stream 0 as it was; the error is the engine's. */
    @Test
    public void engineFailuresLeaveTheStreamAlone() {
        // Native.result sets what the native calls return; the engine turns that value back into
        // the matching QResult.
        Native.result = QResult.NotSupported.getValue();
        assertEquals(QResult.NotSupported, engine.startVideo(VideoProfileType.Standard, true));
        RtcVideoStreamMgrImpl.StreamInfo stream = stream0();
        assertFalse(stream.started);
        // A stream that never started keeps an empty camera id.
        assertEquals("", stream.cameraId);
        assertEquals(QResult.NotSupported, engine.muteVideo());
        assertFalse(stream.muted);
        Native.result = QResult.OK.getValue();
        // A successful mute first, so the failing unmute has a muted state it could wrongly undo.
        engine.muteVideo();
        Native.result = QResult.NotSupported.getValue();
        assertEquals(QResult.NotSupported, engine.unmuteVideo());
        assertTrue(stream.muted);
    }

    /** A preview without a started stream gives its render up when it stops. */
    @Test
    public void stopPreviewDropsTheRenderOfAnUnstartedStream() {
        // No startVideo here, so the preview alone holds the render.
        engine.startPreview(VideoProfileType.Standard, true);
        ProxyVideoRender proxy = (ProxyVideoRender) Native.sink;
        assertSame(view, proxy.getTarget());
        engine.stopPreview();
        // Without a started stream, stopping the preview clears the proxy's target.
        assertNull(proxy.getTarget());
    }
}
