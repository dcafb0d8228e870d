/*
 * Callback that receives a captured frame's pixels with its width, height and rotation.
 */
package com.welvavia.rtc.video;

import java.nio.ByteBuffer;

public interface ISnapShot {
    void onSnapShot(ByteBuffer buf, int w, int h, int rotation);
}
