/*
 * Hook that receives each captured video frame before it goes to native code; the capturer
 * observer ignores its boolean result.
 */
package com.welvavia.coco.api;

import video.pano.VideoFrame;

public interface IVideoFrameFilter {
    public boolean onVideoFrameFilter(VideoFrame frame);
}
