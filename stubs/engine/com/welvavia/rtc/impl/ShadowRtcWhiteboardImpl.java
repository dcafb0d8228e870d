// Stand-in for the native media engine (libpanortc), which can't be had here: a Robolectric
// shadow giving only what the Java layer reads back.
package com.welvavia.rtc.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the whiteboard part of the native media engine (libpanortc), which can't be had
 * here: the current board of each engine and the tool chosen on each board.
 */
@Implements(RtcWhiteboardImpl.class)
public class ShadowRtcWhiteboardImpl {
    private static final Map<String, Integer> sToolTypes = new HashMap<>();

    @Resetter
    public static void reset() {
        sToolTypes.clear();
    }

    static int toolType(long handle, String wbId) {
        Integer type = sToolTypes.get(handle + "/" + wbId);
        return type != null ? type : 0;
    }

    @Implementation
    protected String WBGetCurrentWhiteboardId(long handle) {
        return ShadowRtcEngineImpl.currentBoard(handle);
    }

    @Implementation
    protected int WBSwitch(long handle, String cwbId) {
        ShadowRtcEngineImpl.setCurrentBoard(handle, cwbId);
        return 0;
    }

    @Implementation
    protected int WBSetToolType(long handle, int type) {
        sToolTypes.put(handle + "/" + ShadowRtcEngineImpl.currentBoard(handle), type);
        return 0;
    }

    @Implementation
    protected int WBGetToolType(long handle) {
        return toolType(handle, ShadowRtcEngineImpl.currentBoard(handle));
    }
}
