/*
 * Tests extra local streams and remote streams through RtcVideoStreamManager, with the native
 * methods of RtcVideoStreamMgrImpl shadowed by Native. Native records each call it overrides as a
 * "name[args]" string and keeps the last render handed to startVideo or subscribeVideo in sink.
 * One test drives a local stream through start, mute, stop and destroy, and a remote one through
 * subscribe, a frame, a snapshot and unsubscribe. Another checks that engine-side callbacks reach
 * the app's callback with their int codes turned into enum names. A third pushes frames through
 * CocoNativeCapturerObserver with a stream id to check per-stream options. setUp clears Native's
 * static recording before each test.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import com.welvavia.coco.impl.CocoNativeCapturerObserver;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.VideoProfileType;
import com.welvavia.rtc.api.RtcSnapshotVideoOption;
import com.welvavia.rtc.api.RtcVideoStreamManager;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.api.model.BuiltinTransformParams;
import com.welvavia.rtc.api.model.QuadTransformParams;
import com.welvavia.rtc.api.model.VideoBrightnessParams;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.pano.JavaI420Buffer;
import video.pano.TextureBufferImpl;
import video.pano.VideoFrame;

/** Extra local streams and remote streams through the video stream manager. */
@Config(shadows = VideoStreamMgrTest.Native.class)
public class VideoStreamMgrTest extends EngineTestBase {
    /**
     * The number after "Camera" becomes the stream's camera id; BACK gives "0", as asserted below.
     */
    private static final String FRONT = "Camera 1, Facing front";
    private static final String BACK = "Camera 0, Facing back";
    private RtcVideoStreamManager mgr;

    @Before
    public void setUp() {
        // Native's fields are static and shared across tests, so they are cleared first.
        Native.calls.clear();
        Native.sink = null;
        mgr = engine.getVideoStreamManager();
        join();
    }

    @Test
    public void streamsOfTheirOwn() {
        int id = mgr.createVideoStream(FRONT);
        assertNotEquals(0, id);
        assertEquals(FRONT, mgr.getCaptureDevice(id));
        assertEquals(QResult.OK, mgr.setCaptureDevice(id, BACK));
        assertEquals(BACK, mgr.getCaptureDevice(id));
        RtcView local = new RtcView(activity);
        mgr.setLocalVideoRender(id, local);
        assertEquals(QResult.OK, mgr.startVideo(id, VideoProfileType.Low));
        // The render handed to native wraps the view set for this stream.
        assertSame(local, ((ProxyVideoRender) Native.sink).getTarget());
        // The stream's state is read through the implementation's own record, not through the
        // public interface.
        RtcVideoStreamMgrImpl.StreamInfo stream = ((RtcVideoStreamMgrImpl) mgr).getStream(id);
        assertTrue(stream.started);
        assertEquals("0", stream.cameraId);
        assertEquals(QResult.OK, mgr.muteVideo(id));
        assertTrue(stream.muted);
        assertEquals(QResult.OK, mgr.stopVideo(id));
        assertFalse(stream.started);

        RtcView remote = new RtcView(activity);
        mgr.setRemoteVideoRender(5, 2, remote);
        assertEquals(QResult.OK, mgr.subscribeVideo(5, 2, VideoProfileType.HD720P));
        // A 2x2 I420 frame pushed straight into the remote render that subscribeVideo left in
        // sink.
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(2, 2), 0, 1);
        Native.sink.onFrame(frame);
        assertSame(frame, remote.getLastFrame());
        assertEquals(QResult.OK, mgr.snapshotVideo(5, 2, "/snaps/a.jpg", new RtcSnapshotVideoOption()));
        assertEquals(QResult.OK, mgr.unsubscribeVideo(5, 2));
        assertEquals(QResult.OK, mgr.destroyVideoStream(id));
        assertNull(((RtcVideoStreamMgrImpl) mgr).getStream(id));
        // Only the methods Native overrides record anything, so creation, device changes and
        // render setup are absent. Low is passed as profile 1, HD720P as 3, and the default
        // snapshot option as format 0 with mirror false.
        assertEquals(Arrays.asList("startVideo[" + id + ", 1]", "muteVideo[" + id + "]",
                "stopVideo[" + id + "]", "subscribeVideo[5, 2, 3]", "snapshotVideo[5, 2, /snaps/a.jpg, 0, false]",
                "unsubscribeVideo[5, 2]", "destroyVideoStream[" + id + "]"), Native.calls);
    }

    @Test
    public void engineEventsReachTheAppsCallback() {
        List<String> got = new ArrayList<>();
        // A dynamic proxy implements every Callback method by recording its name and arguments, so
        // the enums the manager passes on print as their names.
        assertEquals(QResult.OK, mgr.setCallback((RtcVideoStreamManager.Callback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RtcVideoStreamManager.Callback.class},
                (p, m, args) -> got.add(m.getName() + Arrays.toString(args)))));
        RtcVideoStreamMgrCallback engineSide = (RtcVideoStreamMgrCallback) mgr;
        engineSide.onVideoCaptureStateChanged(1, FRONT, 2);
        engineSide.onVideoStartResult(1, -4);
        engineSide.onUserVideoStart(5, 2, 4);
        engineSide.onUserVideoSubscribe(5, 2, 2);
        engineSide.onUserVideoMute(5, 2);
        engineSide.onVideoSnapshotCompleted(5, 2, true, "/snaps/a.jpg");
        // The int codes are translated on the way: capture state 2 becomes Suspended, start result
        // -4 InvalidState, profile 4 HD1080P, and subscribe result 2 UserNotFound.
        assertEquals(Arrays.asList("onVideoCaptureStateChanged[1, " + FRONT + ", Suspended]",
                "onVideoStartResult[1, InvalidState]", "onUserVideoStart[5, 2, HD1080P]",
                "onUserVideoSubscribe[5, 2, UserNotFound]", "onUserVideoMute[5, 2]",
                "onVideoSnapshotCompleted[5, 2, true, /snaps/a.jpg]"), got);
    }

    /**
     * Per-stream options go to that stream's own filter: brightness and either transform each keep
     * it running when another is turned off, and the builtin transform excludes the quad transform.
     */
    @Test
    public void perStreamOptions() {
        int id = mgr.createVideoStream(FRONT);
        // Stream 99 does not exist, so the call returns NotExist even though the value is null.
        assertEquals(QResult.NotExist, mgr.setOption(99, PanoOptionType.VideoBrightnessAdjuster, null));
        // A value of the wrong type for the option is refused with InvalidArgs.
        assertEquals(QResult.InvalidArgs, mgr.setOption(id, PanoOptionType.VideoBrightnessAdjuster, "on"));
        // Options with no per-stream handling return NotImplemented.
        assertEquals(QResult.NotImplemented, mgr.setOption(id, PanoOptionType.ScreenOptimization, true));

        BuiltinTransformParams transform = new BuiltinTransformParams();
        transform.enable = true;
        assertEquals(QResult.OK, mgr.setOption(id, PanoOptionType.PanoOptionBuiltinTransform, transform));
        // The builtin transform is on, so even disabled quad parameters are refused.
        assertEquals(QResult.InvalidArgs,
                mgr.setOption(id, PanoOptionType.VideoQuadTransform, new QuadTransformParams()));
        VideoBrightnessParams brightness = new VideoBrightnessParams();
        brightness.enable = true;
        mgr.setOption(id, PanoOptionType.VideoBrightnessAdjuster, brightness);
        brightness.enable = false;
        // Brightness is off again, but the builtin transform still keeps the filter running for
        // the capture below.
        assertEquals(QResult.OK, mgr.setOption(id, PanoOptionType.VideoBrightnessAdjuster, brightness));

        TextureBufferImpl texture = capture(id);
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, texture.getType());
        // The filter replaced camera texture 7 with its own.
        assertNotEquals(7, texture.getTextureId());

        brightness.enable = true;
        mgr.setOption(id, PanoOptionType.VideoBrightnessAdjuster, brightness);
        transform.enable = false;
        mgr.setOption(id, PanoOptionType.PanoOptionBuiltinTransform, transform);
        // The builtin transform is now off, and brightness alone keeps the frame RGB.
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, capture(id).getType());
        // The quad transform, on a stream of its own, likewise keeps brightness running.
        int quadId = mgr.createVideoStream(BACK);
        mgr.setOption(quadId, PanoOptionType.VideoBrightnessAdjuster, brightness);
        QuadTransformParams quad = new QuadTransformParams();
        quad.enable = true;
        mgr.setOption(quadId, PanoOptionType.VideoQuadTransform, quad);
        quad.enable = false;
        mgr.setOption(quadId, PanoOptionType.VideoQuadTransform, quad);
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, capture(quadId).getType());
        // Leaving drops the streams, and their filters with them.
        engine.leaveChannel();
        // After leaving, quadId's stream and filter are gone, so the frame passes untouched and
        // stays OES.
        assertEquals(VideoFrame.TextureBuffer.Type.OES, capture(quadId).getType());
    }

    /** Hands a camera frame to the capturer of a stream; returns its texture afterwards. */
    private static TextureBufferImpl capture(int id) {
        // Texture id 7 is the camera's, so a different id afterwards means a filter replaced it.
        TextureBufferImpl texture = new TextureBufferImpl(64, 32, VideoFrame.TextureBuffer.Type.OES, 7, new Matrix());
        // The id passed to the capturer observer picks which stream's filter sees the frame.
        new CocoNativeCapturerObserver(id).onFrameCaptured(new VideoFrame(texture, 0, 1));
        return texture;
    }

    /** The stream stand-in, recording calls as "name[args]" (the last render kept apart). */
    @Implements(RtcVideoStreamMgrImpl.class)
    public static class Native extends ShadowRtcVideoStreamMgrImpl {
        /**
         * Static, because Robolectric creates the shadow instances and the test reads what they
         * record.
         */
        static final List<String> calls = new ArrayList<>();
        static ProxyVideoRender sink;

        /**
         * Returns 0, which the manager reports to the app as QResult.OK in these tests.
         */
        static int rec(String name, Object... args) {
            calls.add(name + Arrays.toString(args));
            return 0;
        }

        @Implementation
        protected int destroyVideoStream(long h, int streamId) {
            return rec("destroyVideoStream", streamId);
        }

        @Implementation
        protected int startVideo(long h, int streamId, ProxyVideoRender render, int profile) {
            // Kept so the test can check the render's target and push frames into it.
            sink = render;
            return rec("startVideo", streamId, profile);
        }

        @Implementation
        protected int stopVideo(long h, int streamId) {
            return rec("stopVideo", streamId);
        }

        @Implementation
        protected int muteVideo(long h, int streamId) {
            return rec("muteVideo", streamId);
        }

        @Implementation
        protected int subscribeVideo(long h, long uid, int streamId, ProxyVideoRender render, int profile) {
            // Overwrites any render from startVideo, so after a subscribe sink is the remote
            // render.
            sink = render;
            return rec("subscribeVideo", uid, streamId, profile);
        }

        @Implementation
        protected int unsubscribeVideo(long h, long uid, int streamId) {
            return rec("unsubscribeVideo", uid, streamId);
        }

        @Implementation
        protected int snapshotVideo(long h, long uid, int streamId, String path, int format, boolean mirror) {
            return rec("snapshotVideo", uid, streamId, path, format, mirror);
        }
    }
}
