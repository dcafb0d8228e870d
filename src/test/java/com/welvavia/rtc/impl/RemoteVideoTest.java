/*
 * Tests a remote user's video shown in an RtcView. setRemoteVideoRender and subscribeVideo leave a
 * ProxyVideoRender in Native.sink, which forwards frames to the view and reports the view's
 * scaling and mirror settings back to the engine. Snapshot and unsubscribe calls are checked
 * against Native's recorded calls.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvavia.rtc.api.Constants.ImageFileFormat;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.VideoProfileType;
import com.welvavia.rtc.api.IVideoRender.ScalingType;
import com.welvavia.rtc.api.RtcSnapshotVideoOption;
import com.welvavia.rtc.api.RtcView;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import video.pano.JavaI420Buffer;
import video.pano.VideoFrame;

/** A remote user's video through the engine's proxy render into an RtcView. */
public class RemoteVideoTest extends EngineRecordingBase {
    private RtcView view;

    @Before
    public void setUp() {
        view = new RtcView(activity);
        view.init(null);
        join();
        Native.calls.clear();
    }

    private static VideoFrame frame() {
        // Each call allocates a new 4x2 I420 frame, so assertSame can tell one frame from another.
        return new VideoFrame(JavaI420Buffer.allocate(4, 2), 90, 1);
    }

    @Test
    public void remoteFramesReachTheView() {
        // Set before the view becomes the render, so the proxy must read the view's current values
        // rather than values it was handed earlier.
        view.setScalingType(ScalingType.SCALE_ASPECT_FILL);
        view.setMirror(true);
        assertEquals(QResult.OK, engine.setRemoteVideoRender(7, view));
        assertEquals(QResult.OK, engine.subscribeVideo(7, VideoProfileType.HD720P));
        ProxyVideoRender proxy = (ProxyVideoRender) Native.sink;
        // What the engine reads back from the proxy to scale and mirror the video.
        assertEquals(ScalingType.SCALE_ASPECT_FILL.getValue(), proxy.getScalingTypeValue());
        assertTrue(proxy.getMirrorValue());
        VideoFrame frame = frame();
        proxy.onFrame(frame);
        // The proxy passes the frame through as the same object, with no copy.
        assertSame(frame, view.getLastFrame());

        RtcSnapshotVideoOption option = new RtcSnapshotVideoOption();
        option.format = ImageFileFormat.PNG;
        option.mirror = true;
        assertEquals(QResult.OK, engine.snapshotVideo("/snaps", 7, option));
        // The completion is fired by hand, as the engine would, and must reach the app's handler
        // with its arguments.
        engine.onVideoSnapshotCompleted(true, 7, "/snaps/7.png");
        assertEquals("onVideoSnapshotCompleted[true, 7, /snaps/7.png]", lastEvent());

        assertEquals(QResult.OK, engine.unsubscribeVideo(7));
        view.release();
        proxy.onFrame(frame());
        // After release the view takes no more frames, so its last frame is null.
        assertNull(view.getLastFrame());
        // Enum values travel as numbers: HD720P as 3 and the PNG format as 1.
        assertEquals(Arrays.asList("subscribeVideo[7, 3]", "snapshotVideo[/snaps, 7, 1, true]",
                "unsubscribeVideo[7]"), Native.calls);
    }

    /** A render set after subscribing still receives the subscribed stream. */
    @Test
    public void renderSetAfterSubscribeGetsTheFrames() {
        engine.subscribeVideo(8, VideoProfileType.Standard);
        // The render comes after the subscribe, so the engine must hook it up to the stream that
        // is already subscribed.
        engine.setRemoteVideoRender(8, view);
        VideoFrame frame = frame();
        Native.sink.onFrame(frame);
        assertSame(frame, view.getLastFrame());
    }
}
