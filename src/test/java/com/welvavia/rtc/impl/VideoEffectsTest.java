package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Matrix;

import com.welvavia.coco.impl.CocoNativeCapturerObserver;
import com.welvavia.rtc.api.Constants.MediaProcessorType;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.TextureType;
import com.welvavia.rtc.api.Constants.VideoProfileType;
import com.welvavia.rtc.api.RtcVideoTextureFilter;
import com.welvavia.rtc.api.RtcVideoTextureFilterConfig;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.api.model.BuiltinTransformParams;
import com.welvavia.rtc.api.model.QuadTransformParams;
import com.welvavia.rtc.api.model.VideoBrightnessParams;

import org.junit.Before;
import org.junit.Test;

import video.pano.TextureBufferImpl;
import video.pano.VideoFrame;
import video.pano.VideoFrame.TextureBuffer.Type;

/** J10: face beauty, transforms, brightness and the app's texture filter on captured camera frames. */
public class VideoEffectsTest extends EngineTestBase {
    private String filtered;
    private final RtcVideoTextureFilter appFilter = new RtcVideoTextureFilter() {
        @Override
        public int onVideoFrame(int width, int height, int rotation, int textureId, byte[] data) {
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
        TextureBufferImpl texture = new TextureBufferImpl(640, 360, Type.OES, 7, new Matrix());
        new CocoNativeCapturerObserver(0).onFrameCaptured(new VideoFrame(texture, 90, 1));
        return texture;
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
        builtin.enable = quad.enable = brightness.enable = enable;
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
        assertEquals("640x360 r90 t" + texture.getTextureId() + " yuv " + 640 * 360 * 3 / 2, filtered);
    }

    @Test
    public void eachEffectRunsWhileOn() {
        engine.setFaceBeautify(true);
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
        setOption(PanoOptionType.PanoOptionBuiltinTransform, true);
        setOption(PanoOptionType.PanoOptionBuiltinTransform, false);
        assertEquals(Type.RGB, capture().getType());
        setOption(PanoOptionType.VideoBrightnessAdjuster, false);
        assertEquals(Type.OES, capture().getType());
    }

    @Test
    public void transformsExcludeEachOtherUntilLeave() {
        setOption(PanoOptionType.PanoOptionBuiltinTransform, true);
        assertEquals(QResult.InvalidArgs, setOption(PanoOptionType.VideoQuadTransform, true));
        engine.leaveChannel();
        join();
        assertEquals(QResult.OK, setOption(PanoOptionType.VideoQuadTransform, true));
        assertEquals(QResult.InvalidArgs, setOption(PanoOptionType.PanoOptionBuiltinTransform, true));
        // Turning the quad transform off keeps brightness running.
        setOption(PanoOptionType.VideoBrightnessAdjuster, true);
        setOption(PanoOptionType.VideoQuadTransform, false);
        assertEquals(Type.RGB, capture().getType());
    }

    /** The camera's OES texture goes either to the internal effects or to an OES app filter. */
    @Test
    public void oesTextureIsSharedByNoTwo() {
        setOption(PanoOptionType.VideoBrightnessAdjuster, true);
        assertEquals(QResult.InvalidState, setAppFilter(TextureType.TextureOES));
        setOption(PanoOptionType.VideoBrightnessAdjuster, false);
        assertEquals(QResult.OK, setAppFilter(TextureType.TextureOES));
        assertEquals(QResult.InvalidState, engine.setFaceBeautify(true));
    }
}
