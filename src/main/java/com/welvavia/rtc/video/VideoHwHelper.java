/*
 * Reports whether the device offers a usable hardware H.264 encoder or decoder. Each public check
 * first rejects models listed by exact Build.MODEL match, then scans the platform codec list for a
 * codec of the requested direction that supports the H.264 MIME type and whose name starts with a
 * known vendor prefix. The first match is logged and ends the search; devices below API 19 or
 * without a codec list report false.
 */
package com.welvavia.rtc.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Arrays;

import video.pano.rtc.impl.PLogger;

public class VideoHwHelper {
    private static final String TAG = "VideoHwHelper";

    // Device models for which the hardware H.264 encoder is not used.
    private static final String[] H264_HW_ENCODE_BLACKLIST = new String[] {
            "SAMSUNG-SGH-I337",
            "Nexus 7",
            "Nexus 4",
            "P6-C00",
            "HM 2A",
            "XT105",
            "XT109",
            "XT1060",
            "vivo Y67A",
            "PAFM00"
    };
    // Device models for which the hardware H.264 decoder is not used.
    private static final String[] H264_HW_DECODE_BLACKLIST = new String[] {
            "SAMSUNG-SGH-I337",
            "Nexus 7",
            "Nexus 4",
            "P6-C00",
            "HM 2A",
            "XT105",
            "XT109",
            "XT1060",
            "vivo Y67A",
            "PAFM00"
    };

    /**
     * Name prefixes that mark a codec as hardware; names are matched case-sensitively with
     * startsWith, so a codec name outside this list counts as not hardware.
     */
    private static final String[] supportedH264HwCodecPrefixes =
            new String[] {
                    "OMX.qcom.", "OMX.Exynos.", "OMX.MTK.", "OMX.IMG.TOPAZ.", "OMX.hisi.", "OMX.k3.", "OMX.amlogic.", "OMX.rk.", };

    public static boolean hasH264HwEncoder() {
        // Build.MODEL must equal an entry exactly; a model differing only in case or suffix is not
        // blocked.
        if (Arrays.asList(H264_HW_ENCODE_BLACKLIST).contains(Build.MODEL))
        {
            return false;
        }
        return findCodecForType(VideoHwCodecType.H264, true);
    }

    public static boolean hasH264HwDecoder() {
        if (Arrays.asList(H264_HW_DECODE_BLACKLIST).contains(Build.MODEL))
        {
            return false;
        }
        return findCodecForType(VideoHwCodecType.H264, false);
    }

    private static boolean findCodecForType(VideoHwCodecType type, boolean encode) {
        // Hardware codecs are only considered on API 19 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        MediaCodecInfo[] infos = getCodecInfos();
        if (infos == null) {
            PLogger.i(TAG, "Cannot retrieve codec info.");
            return false;
        }

        for (MediaCodecInfo info : infos) {
            if (info == null) {
                continue;
            }

            // Only look at encoders when encoding and decoders when decoding.
            if (encode && !isEncoder(info)) {
                continue;
            }
            if (!encode && isEncoder(info)) {
                continue;
            }

            // A codec can list several MIME types; only one equal to the requested type's MIME
            // string is checked for a hardware prefix, and a match without a known prefix keeps
            // the scan going.
            for (String mimeType : info.getSupportedTypes()) {
                if (type.mimeType().equals(mimeType)) {
                    if (isHardwareSupported(info, type)) {
                        String nodeType = encode ? "encoder" : "decoder";
                        PLogger.d(TAG, "Found available " + nodeType + ": " + info.getName());
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isEncoder(MediaCodecInfo info) {
        if (info == null) {
            return false;
        }
        return info.isEncoder();
    }

    private static MediaCodecInfo[] getCodecInfos() {
        MediaCodecInfo[] infos;
        // Above API 21 the MediaCodecList instance API is used, restricted to REGULAR_CODECS; API
        // 21 itself takes the indexed path below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            infos = mediaCodecList.getCodecInfos();
        } else {
            // The indexed path sizes the array from getCodecCount, and any codec whose info lookup
            // throws stays null, which findCodecForType skips.
            infos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
                try {
                    infos[i] = MediaCodecList.getCodecInfoAt(i);
                } catch (Exception e) {
                    // Codecs that cannot be queried are left as null.
                }
            }
        }

        return infos;
    }

    // Identifies hardware codecs by their vendor name prefix.
    private static boolean isHardwareSupported(MediaCodecInfo info, VideoHwCodecType type) {
        String name = info.getName();

        // Only H.264 has a prefix list; every other codec type falls through to false.
        switch (type) {
            case H264:
                for (String prefix : supportedH264HwCodecPrefixes) {
                    if (name.startsWith(prefix)) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }
}
