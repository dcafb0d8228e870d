/*
 * Conversion settings for createDoc, defaulting to JPG output without thumbnails.
 */
package com.welvavia.rtc.api;

import com.welvavia.rtc.api.Constants.WBDocConvertType;

public class WBDocConvertConfig {
  public WBDocConvertType type = WBDocConvertType.JPG;
  public boolean needThumb = false;
}
