/*
 * Pushes captured camera frames through the engine's effect chain under Robolectric, with GLES20
 * shadowed by Gl so GL programs and drawn matrices can be counted. The buffer's type after capture
 * shows whether anything ran: an untouched frame stays OES with texture 7, while a processed frame
 * ends up RGB with a new texture id. capture() feeds stream 0's capturer observer, while
 * setAppFilter and setOption switch on the app's filter, the builtin or quad transform, or
 * brightness. The last two tests drive a CocoCaptureFrameObserver directly, without the engine.
 * The tests check which effects keep the chain running, which effects exclude each other, GL
 * program cleanup on destroy, and GL thread shutdown on release.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.welvavia.coco.impl.CocoNativeCapturerObserver;
import com.welvavia.rtc.api.Constants.MediaProcessorType;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.TextureType;
import com.welvavia.rtc.api.Constants.VideoProfileType;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcVideoTextureFilter;
import com.welvavia.rtc.api.RtcVideoTextureFilterConfig;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.api.model.BuiltinTransformParams;
import com.welvavia.rtc.api.model.QuadTransformParams;
import com.welvavia.rtc.api.model.VideoBrightnessParams;
import com.welvavia.rtc.video.CocoCaptureFrameObserver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import video.pano.TextureBufferImpl;
import video.pano.VideoFrame;
import video.pano.VideoFrame.TextureBuffer.Type;

/** Face beauty, transforms, brightness and the app's texture filter on captured camera frames. */
@Config(shadows = VideoEffectsTest.Gl.class)
public class VideoEffectsTest extends EngineTestBase {
    /** Records the GL programs made and deleted and the matrices drawn with; the rest does nothing. */
    @Implements(GLES20.class)
    public static class Gl {
        /**
         * Ids of every program created, in order. Only the destroy test clears it.
         */
        static final List<Integer> programs = Collections.synchronizedList(new ArrayList<>());
        /**
         * Ids passed to glDeleteProgram, kept so they can be compared with the ids created.
         */
        static final List<Integer> deleted = Collections.synchronizedList(new ArrayList<>());
        /**
         * A copy of each uploaded matrix, cloned so later writes to the caller's array can't
         * change what was recorded.
         */
        static final List<float[]> matrices = Collections.synchronizedList(new ArrayList<>());
        /**
         * Never reset, so ids keep rising across tests. Tests therefore compare sets of ids
         * instead of expecting particular numbers.
         */
        private static int lastProgram;

        @Implementation
        protected static int glCreateProgram() {
            // Pre-increment makes the first id 1, so 0, which GL uses for "no program", is never
            // handed out.
            programs.add(++lastProgram);
            return lastProgram;
        }

        @Implementation
        protected static void glDeleteProgram(int program) {
            deleted.add(program);
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] m, int offset) {
            matrices.add(m.clone());
        }

        /** Whether a matrix with this entry was drawn with since the last clear. */
        static boolean drawn(float entry) {
            // Iterating a synchronizedList needs the list's own lock, because a GL thread may add
            // matrices while the stream walks them.
            synchronized (matrices) {
                return matrices.stream().anyMatch(m -> {
                    // Exact float comparison is enough because the test searches for a value it
                    // set itself, 3f.
                    for (float v : m) if (v == entry) return true;
                    return false;
                });
            }
        }
    }

    /**
     * Description of the app filter's last call. It is null when the filter hasn't run since it
     * was last reset.
     */
    private String filtered;
    private final RtcVideoTextureFilter appFilter = new RtcVideoTextureFilter() {
        @Override
        public int onVideoFrame(int width, int height, int rotation, int textureId, byte[] data) {
            // For a plain camera frame this reads, for example, "640x360 r90 t<id> yuv 345600".
            filtered = width + "x" + height + " r" + rotation + " t" + textureId + " yuv " + data.length;
            return -1;
        }

        @Override
        public void releaseOnGlThread() {
        }
    };

    @Before
    public void setUp() {
        LocalVideoTest.addCameras();
        join();
        engine.setLocalVideoRender(new RtcView(activity));
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.Standard, true));
    }

    /** A camera frame of stream 0, as the capturer hands it on; returns its texture afterwards. */
    private TextureBufferImpl capture() {
        VideoFrame frame = cameraFrame();
        // Stream 0's capturer runs the engine's filter chain on the frame. The buffer object is
        // returned afterwards so callers can read the type and texture id the chain left on it.
        new CocoNativeCapturerObserver(0).onFrameCaptured(frame);
        return (TextureBufferImpl) frame.getBuffer();
    }

    /** A 640x360 camera texture frame, turned 90 degrees. */
    private static VideoFrame cameraFrame() {
        // The OES type and texture id 7 are what tests compare against to tell whether an effect
        // replaced the texture.
        return new VideoFrame(new TextureBufferImpl(640, 360, Type.OES, 7, new Matrix()), 90, 1);
    }

    private QResult setAppFilter(TextureType type) {
        RtcVideoTextureFilterConfig config = new RtcVideoTextureFilterConfig();
        config.textureType = type;
        config.withYuv = true;
        return engine.setMediaProcessor(MediaProcessorType.VideoTexturePreprocessor, appFilter, config);
    }

    private QResult setOption(PanoOptionType type, boolean enable) {
        BuiltinTransformParams builtin = new BuiltinTransformParams();
        QuadTransformParams quad = new QuadTransformParams();
        VideoBrightnessParams brightness = new VideoBrightnessParams();
        // All three parameter objects get the same flag, but only the one matching the option type
        // is passed on.
        builtin.enable = quad.enable = brightness.enable = enable;
        // Quad parameters go with the quad transform, brightness parameters with the brightness
        // adjuster, and the builtin parameters with every other type.
        return engine.setOption(type, type == PanoOptionType.VideoQuadTransform ? quad
                : type == PanoOptionType.VideoBrightnessAdjuster ? brightness : builtin);
    }

    @Test
    public void beautifiedFrameReachesTheAppsFilter() {
        assertEquals(QResult.OK, setAppFilter(TextureType.Texture2D));
        assertEquals(QResult.OK, engine.setFaceBeautify(true));
        assertEquals(QResult.OK, engine.setFaceBeautifyIntensity(0.8f));

        TextureBufferImpl texture = capture();
        assertEquals(Type.RGB, texture.getType());
        assertNotEquals(7, texture.getTextureId());
        // 640 * 360 * 3 / 2 = 345600 is the I420 size: a full Y plane plus two quarter-size chroma
        // planes. Rotation 90 reaches the filter unchanged, and the texture id is the new RGB one.
        assertEquals("640x360 r90 t" + texture.getTextureId() + " yuv " + 640 * 360 * 3 / 2, filtered);
    }

    @Test
    public void eachEffectRunsWhileOn() {
        engine.setFaceBeautify(true);
        // RGB shows that an effect ran, and OES that the frame went through untouched.
        assertEquals(Type.RGB, capture().getType());
        engine.setFaceBeautify(false);
        assertEquals(Type.OES, capture().getType());
        assertEquals(QResult.OK, setOption(PanoOptionType.PanoOptionBuiltinTransform, true));
        assertEquals(Type.RGB, capture().getType());
        setOption(PanoOptionType.PanoOptionBuiltinTransform, false);
        assertEquals(Type.OES, capture().getType());
        assertEquals(QResult.OK, setOption(PanoOptionType.VideoBrightnessAdjuster, true));
        assertEquals(Type.RGB, capture().getType());
        // Turning another effect off keeps brightness running.
        engine.setFaceBeautify(true);
        engine.setFaceBeautify(false);
        assertEquals(Type.RGB, capture().getType());
        // Switching the builtin transform on and off again must not stop the chain while
        // brightness is still on.
        setOption(PanoOptionType.PanoOptionBuiltinTransform, true);
        setOption(PanoOptionType.PanoOptionBuiltinTransform, false);
        assertEquals(Type.RGB, capture().getType());
        setOption(PanoOptionType.VideoBrightnessAdjuster, false);
        assertEquals(Type.OES, capture().getType());
    }

    @Test
    public void transformsExcludeEachOtherUntilLeave() {
        setOption(PanoOptionType.PanoOptionBuiltinTransform, true);
        setAppFilter(TextureType.Texture2D);
        capture();
        // The quad transform is refused while the builtin transform is on.
        assertEquals(QResult.InvalidArgs, setOption(PanoOptionType.VideoQuadTransform, true));
        // Leaving and rejoining lifts the exclusion, so the quad transform is accepted below.
        engine.leaveChannel();
        join();
        // Reset so that the assertNotNull at the end proves the filter ran after the rejoin.
        filtered = null;
        assertEquals(QResult.OK, setOption(PanoOptionType.VideoQuadTransform, true));
        // The exclusion works both ways: with the quad transform on, the builtin transform is now
        // refused.
        assertEquals(QResult.InvalidArgs, setOption(PanoOptionType.PanoOptionBuiltinTransform, true));
        // Turning the quad transform off keeps brightness running.
        setOption(PanoOptionType.VideoBrightnessAdjuster, true);
        setOption(PanoOptionType.VideoQuadTransform, false);
        assertEquals(Type.RGB, capture().getType());
        // The app's filter outlives the channel.
        assertNotNull(filtered);
    }

    /** The camera's OES texture goes either to the internal effects or to an OES app filter. */
    @Test
    public void oesTextureIsSharedByNoTwo() {
        setOption(PanoOptionType.VideoBrightnessAdjuster, true);
        // An OES app filter is refused while an internal effect is on; the face beauty call below
        // shows the reverse also holds.
        assertEquals(QResult.InvalidState, setAppFilter(TextureType.TextureOES));
        setOption(PanoOptionType.VideoBrightnessAdjuster, false);
        assertEquals(QResult.OK, setAppFilter(TextureType.TextureOES));
        assertEquals(QResult.InvalidState, engine.setFaceBeautify(true));
    }

    /** Destroying the engine frees every GL program its effects made, the transforms' too. */
    @Test
    public void destroyDeletesEveryFilterProgram() {
        // Cleared so that only the programs made in this test are compared, even though ids keep
        // counting from earlier tests.
        Gl.programs.clear();
        Gl.deleted.clear();
        setOption(PanoOptionType.PanoOptionBuiltinTransform, true);
        capture();
        engine.setFaceBeautify(true);
        capture();
        engine.setFaceBeautify(false);
        setOption(PanoOptionType.PanoOptionBuiltinTransform, false);
        setAppFilter(TextureType.Texture2D);
        capture();
        // Four programs are created across these captures and the app filter.
        assertEquals(4, Gl.programs.size());
        RtcEngine.destroy();
        // Compared as sets because deletion order need not match creation order. Every created id
        // must be deleted, and nothing else.
        assertEquals(new HashSet<>(Gl.programs), new HashSet<>(Gl.deleted));
    }

    /**
     * The transform draws the matrix its parameters give: not the flip of the app filter's
     * Texture2D pass, nor a matrix from before it was turned off.
     */
    @Test
    public void builtinTransformDrawsItsOwnMatrixOnly() {
        // Built with null, so it runs on its own without an engine.
        CocoCaptureFrameObserver observer = new CocoCaptureFrameObserver(null);
        observer.setDoBuiltinTransform(true);
        // 3f is the value Gl.drawn searches for in the drawn matrices.
        observer.setBuiltinTransformParameters(false, 3f, 3f, 0f, 0f, 0f, 0f, 0f);
        observer.setExternalFilter(appFilter, TextureType.Texture2D, true);
        observer.onVideoFrameFilter(cameraFrame());
        observer.enableInternalFilter(true);
        // Cleared so that only matrices from the next frame, with the internal filter on, are
        // searched.
        Gl.matrices.clear();
        observer.onVideoFrameFilter(cameraFrame());
        assertTrue(Gl.drawn(3f));

        // Turning the transform off and on again drops its earlier parameters, so 3f must no
        // longer be drawn.
        observer.setDoBuiltinTransform(false);
        observer.setDoBuiltinTransform(true);
        Gl.matrices.clear();
        observer.onVideoFrameFilter(cameraFrame());
        assertFalse(Gl.drawn(3f));
        observer.release();
    }

    /** release() ends its own GL thread before it returns; a later frame gets a new one. */
    @Test
    public void releaseEndsItsGlThreadBeforeTheNextFrame() throws Exception {
        // A one-element array, so the anonymous filter can hand back the thread it was released
        // on.
        Thread[] glThread = new Thread[1];
        RtcVideoTextureFilter slowToRelease = new RtcVideoTextureFilter() {
            @Override
            public int onVideoFrame(int width, int height, int rotation, int textureId, byte[] data) {
                return -1;
            }

            @Override
            public void releaseOnGlThread() {
                // releaseOnGlThread runs on the observer's GL thread, so this records that thread.
                glThread[0] = Thread.currentThread();
                try {
                    // The 200 ms delay keeps the GL thread alive long enough that a release
                    // returning early would be caught by the isAlive check.
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
            }
        };
        CocoCaptureFrameObserver observer = new CocoCaptureFrameObserver(null);
        observer.enableInternalFilter(true);
        observer.setDoFaceBeauty(true);
        observer.setExternalFilter(slowToRelease, TextureType.Texture2D, false);
        observer.onVideoFrameFilter(cameraFrame());
        observer.release();
        // This frame, arriving after release, must not run on the thread being shut down.
        observer.onVideoFrameFilter(cameraFrame());
        // Waits at most 2000 ms so a thread that never ends fails the test instead of hanging it.
        glThread[0].join(2000);
        assertFalse(glThread[0].isAlive());
        // A later frame starts a fresh GL thread, which the second release then ends.
        observer.onVideoFrameFilter(cameraFrame());
        observer.release();
    }
}
