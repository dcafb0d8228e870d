/*
 * Filter settings that default to an OES texture with no YUV data.
 */
package com.welvavia.rtc.api;

import com.welvavia.rtc.api.Constants.TextureType;

public class RtcVideoTextureFilterConfig {
    public TextureType textureType = TextureType.TextureOES;
    public boolean withYuv = false;
}
