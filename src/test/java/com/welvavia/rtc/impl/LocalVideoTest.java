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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.pano.VideoSink;

/** J6: the local camera stream 0 on an RtcView. */
@Config(shadows = LocalVideoTest.Native.class)
public class LocalVideoTest extends EngineTestBase {
    private RtcView view;

    /** Cameras "0" (back) and "1" (front), as the device's CameraManager lists them. */
    static void addCameras() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i == 0
                    ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(cameras).addCamera("" + i, c);
        }
    }

    @Before
    public void setUp() {
        Native.clear();
        addCameras();
        view = new RtcView(activity);
        view.init(null);
        engine.setLocalVideoRender(view);
    }

    private RtcVideoStreamMgrImpl.StreamInfo stream0() {
        return ((RtcVideoStreamMgrImpl) engine.getVideoStreamManager()).getStream(0);
    }

    @Test
    public void cameraVideoOnALocalView() {
        join();
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.HD720P, true));
        ProxyVideoRender proxy = (ProxyVideoRender) Native.sink;
        assertSame(view, proxy.getTarget());
        RtcVideoStreamMgrImpl.StreamInfo stream = stream0();
        assertTrue(stream.started);
        assertEquals("1", stream.cameraId);
        assertNotNull(stream.internalFilter);

        assertEquals(QResult.OK, engine.switchCamera());
        assertEquals("0", stream.cameraId);
        assertEquals(QResult.OK, engine.startPreview(VideoProfileType.Low, false));
        assertEquals(QResult.OK, engine.stopPreview());
        assertSame(view, proxy.getTarget());
        assertEquals(QResult.OK, engine.muteVideo());
        assertTrue(stream.muted);
        assertEquals(QResult.OK, engine.unmuteVideo());
        assertFalse(stream.muted);
        assertEquals(QResult.OK, engine.setVideoFrameRate(VideoFrameRateType.Low));

        assertEquals(QResult.OK, engine.stopVideo());
        assertFalse(stream.started);
        assertNull(proxy.getTarget());
        assertEquals(Arrays.asList("startVideo[3, true]", "switchCamera[]", "startPreview[1, false]",
                "stopPreview[]", "muteVideo[]", "unmuteVideo[]", "setVideoFrameRate[0]", "stopVideo[]"),
                Native.calls);
    }

    @Test
    public void startVideoWithAConfigMirrorsTheSource() {
        join();
        RtcVideoConfig config = new RtcVideoConfig();
        config.sourceMirror = true;
        assertEquals(QResult.OK, engine.startVideo(false, config));
        assertTrue(view.getDeviceMirror());
        assertEquals("0", stream0().cameraId);
        assertEquals("startVideo[2, false]", Native.calls.get(0));
    }

    /** A failed start or mute leaves stream 0 as it was; the error is the engine's. */
    @Test
    public void engineFailuresLeaveTheStreamAlone() {
        join();
        Native.result = QResult.NotSupported.getValue();
        assertEquals(QResult.NotSupported, engine.startVideo(VideoProfileType.Standard, true));
        RtcVideoStreamMgrImpl.StreamInfo stream = stream0();
        assertFalse(stream.started);
        assertEquals("", stream.cameraId);
        assertEquals(QResult.NotSupported, engine.muteVideo());
        assertFalse(stream.muted);
    }

    /** A preview without a started stream gives its render up when it stops. */
    @Test
    public void stopPreviewDropsTheRenderOfAnUnstartedStream() {
        join();
        engine.startPreview(VideoProfileType.Standard, true);
        ProxyVideoRender proxy = (ProxyVideoRender) Native.sink;
        assertSame(view, proxy.getTarget());
        engine.stopPreview();
        assertNull(proxy.getTarget());
    }

    /** The engine stand-in, recording video calls as "name[args]" (the last render kept apart). */
    @Implements(RtcEngineImpl.class)
    public static class Native extends ShadowRtcEngineImpl {
        static final List<String> calls = new ArrayList<>();
        static int result;
        static VideoSink sink;

        static void clear() {
            calls.clear();
            result = 0;
            sink = null;
        }

        static int rec(String name, Object... args) {
            calls.add(name + Arrays.toString(args));
            return result;
        }

        @Implementation
        protected int startVideo(long h, ProxyVideoRender render, int profile, boolean front) {
            sink = render;
            return rec("startVideo", profile, front);
        }

        @Implementation
        protected int startPreview(long h, VideoSink render, int profile, boolean front) {
            sink = render;
            return rec("startPreview", profile, front);
        }

        @Implementation
        protected int switchCamera(long h) {
            return rec("switchCamera");
        }

        @Implementation
        protected int stopPreview(long h) {
            return rec("stopPreview");
        }

        @Implementation
        protected int muteVideo(long h) {
            return rec("muteVideo");
        }

        @Implementation
        protected int unmuteVideo(long h) {
            return rec("unmuteVideo");
        }

        @Implementation
        protected int setVideoFrameRate(long h, int type) {
            return rec("setVideoFrameRate", type);
        }

        @Implementation
        protected int stopVideo(long h) {
            return rec("stopVideo");
        }

        @Implementation
        protected int subscribeVideo(long h, long userId, ProxyVideoRender render, int profile) {
            sink = render;
            return rec("subscribeVideo", userId, profile);
        }

        @Implementation
        protected int unsubscribeVideo(long h, long userId) {
            return rec("unsubscribeVideo", userId);
        }

        @Implementation
        protected int snapshotVideo(long h, String dir, long userId, int format, boolean mirror) {
            return rec("snapshotVideo", dir, userId, format, mirror);
        }

        @Implementation
        protected int startScreen(long h) {
            return rec("startScreen");
        }

        @Implementation
        protected int stopScreen(long h) {
            return rec("stopScreen");
        }

        @Implementation
        protected int subscribeScreen(long h, long userId, VideoSink render) {
            sink = render;
            return rec("subscribeScreen", userId);
        }

        @Implementation
        protected int unsubscribeScreen(long h, long userId) {
            return rec("unsubscribeScreen", userId);
        }
    }
}
