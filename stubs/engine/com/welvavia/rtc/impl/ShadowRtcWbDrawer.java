// Stand-in for the native media engine (libpanortc), which can't be had here: a Robolectric
// shadow giving only what the Java layer reads back.
package com.welvavia.rtc.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

import video.pano.rtc.impl.whiteboard.WBTextObject;

/**
 * Stands in for the drawing part of the native media engine (libpanortc), which can't be had
 * here: the tool of a board, and texts drawn on a board, found again at their position.
 */
@Implements(RtcWbDrawer.class)
public class ShadowRtcWbDrawer {
    /** How far from a text's position a touch still selects it, in view pixels. */
    private static final float HIT_SLOP = 40;
    private static final int NOT_FOUND = -8;
    private static final List<Object[]> sTexts = new ArrayList<>();

    @Resetter
    public static void reset() {
        sTexts.clear();
    }

    @Implementation
    protected int WBGetToolboxType(long nativeHandle, String wbId) {
        return ShadowRtcWhiteboardImpl.toolType(nativeHandle, wbId);
    }

    @Implementation
    protected int WBDrawText(long nativeHandle, String wbId, WBTextObject textObject) {
        sTexts.add(new Object[]{nativeHandle + "/" + wbId, copy(textObject)});
        return 0;
    }

    @Implementation
    protected int WBEditText(long nativeHandle, String wbId, WBTextObject textObject) {
        WBTextObject text = find(nativeHandle, wbId, textObject.x, textObject.y);
        if (text == null) return NOT_FOUND;
        text.text = textObject.text;
        return 0;
    }

    @Implementation
    protected int WBDetectSelectText(long nativeHandle, String wbId, float x, float y,
                                     WBTextObject textObject) {
        WBTextObject text = find(nativeHandle, wbId, x, y);
        if (text == null) return NOT_FOUND;
        textObject.text = text.text;
        textObject.x = text.x;
        textObject.y = text.y;
        return 0;
    }

    private static WBTextObject find(long nativeHandle, String wbId, float x, float y) {
        for (Object[] entry : sTexts) {
            WBTextObject text = (WBTextObject) entry[1];
            if (entry[0].equals(nativeHandle + "/" + wbId)
                    && Math.abs(text.x - x) <= HIT_SLOP && Math.abs(text.y - y) <= HIT_SLOP) {
                return text;
            }
        }
        return null;
    }

    private static WBTextObject copy(WBTextObject source) {
        WBTextObject text = new WBTextObject();
        text.text = source.text;
        text.x = source.x;
        text.y = source.y;
        return text;
    }
}
