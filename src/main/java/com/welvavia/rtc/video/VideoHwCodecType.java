package com.welvavia.rtc.video;

/**
 * Video codecs looked for among the device's hardware codecs, with their MIME types.
 */
public enum VideoHwCodecType {
    /**
     * The MIME string Android's media codecs use for H.264.
     */
    H264("video/avc");

    private final String mMimeType;

    VideoHwCodecType(String mimeType) {
        mMimeType = mimeType;
    }

    public String mimeType() {
        return mMimeType;
    }
}
