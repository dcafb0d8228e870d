/*
 * Carries document conversion options read by native code: the conversion type as an int code,
 * defaulting to JPG's value, and whether thumbnails are wanted, defaulting to false.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class WBDocConvertConfigImpl {
    private int type = Constants.WBDocConvertType.JPG.getValue();
    private boolean needThumb = false;

    @CalledByNative
    @Keep
    public int getType() {
        return type;
    }

    @CalledByNative
    @Keep
    public boolean getNeedThumb() {
        return needThumb;
    }

    void setType(int type) {
        this.type = type;
    }

    void setNeedThumb(boolean needThumb) {
        this.needThumb = needThumb;
    }
}
