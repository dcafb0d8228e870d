/*
 * Registers video codecs with Robolectric's ShadowMediaCodecList and checks which ones
 * VideoHwHelper counts as an H.264 hardware encoder or decoder, and that a listed device model
 * turns both answers off.
 */
package com.welvavia.rtc.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Hardware H.264 codecs found in the device's codec list. */
@RunWith(RobolectricTestRunner.class)
public class VideoHwHelperTest {

    /**
     * Registers a 1280x720 codec of the given MIME type and direction, with the flexible YUV420
     * colour format.
     */
    private static void addCodec(String name, String mime, boolean encoder) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1280, 720)).build())
                .build());
    }

    /**
     * A vendor AVC encoder counts, the c2.android AVC decoder does not, and the VP8 decoder is
     * ignored for its MIME type.
     */
    @Test
    public void vendorH264CodecsCountAsHardwareOnlyInTheirDirection() {
        addCodec("OMX.qcom.video.encoder.avc", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addCodec("c2.android.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        addCodec("OMX.qcom.video.decoder.vp8", MediaFormat.MIMETYPE_VIDEO_VP8, false);
        assertTrue(VideoHwHelper.hasH264HwEncoder());
        assertFalse(VideoHwHelper.hasH264HwDecoder());
    }

    @Test
    public void listedModelsNeverUseHardwareCodecs() {
        addCodec("OMX.qcom.video.encoder.avc", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addCodec("OMX.Exynos.avc.dec", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        assertTrue(VideoHwHelper.hasH264HwDecoder());
        // The same codecs that gave true just before now give false for this model.
        ShadowBuild.setModel("Nexus 7");
        assertFalse(VideoHwHelper.hasH264HwEncoder());
        assertFalse(VideoHwHelper.hasH264HwDecoder());
    }
}
