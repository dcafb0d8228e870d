/*
 * Drives RtcWhiteboardImpl through Robolectric shadows that record each board native call, tagged
 * with the board the engine had current at that moment. Tests attach boards to an RtcWbView and
 * fire its surface callbacks, switch boards through the engine, set tools and colours, create and
 * look up documents, and push native events through the captured callback object. The shared
 * static lists are emptied before each test so expectations see only that test's calls.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.WBDocConvertType;
import com.welvavia.rtc.api.Constants.WBToolType;
import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.RtcWbView;
import com.welvavia.rtc.api.RtcWhiteboard;
import com.welvavia.rtc.api.WBDocConvertConfig;
import com.welvavia.rtc.api.WBDocInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Boards, their surface life on an RtcWbView, documents and events. */
@Config(shadows = {WhiteboardTest.Board.class, WhiteboardTest.Engine.class})
public class WhiteboardTest extends EngineTestBase {
    // Static so the shadow instances can append to it; each entry reads "what@board", such as
    // "open@default".
    static final List<String> calls = new ArrayList<>();

    /** Records what reaches the board natives, with the board current at that moment. */
    @Implements(RtcWhiteboardImpl.class)
    public static class Board extends ShadowRtcWhiteboardImpl {
        /**
         * The last callback object handed to WBSetCallback; the event test fires engine events
         * straight into it.
         */
        static RtcWbCallbackImpl sink;
        /**
         * What WBEnumFiles returns; reset to null before each test, which enumerateFiles is
         * expected to turn into an empty list.
         */
        static String[] files;

        /**
         * Tags the call with ShadowRtcEngineImpl's current board for this handle, "default" until
         * a switch, and returns 0 for success.
         */
        private int rec(long h, String what) {
            calls.add(what + "@" + ShadowRtcEngineImpl.currentBoard(h));
            return 0;
        }

        @Implementation protected int WBOpen(long h, Surface s) { return rec(h, "open"); }
        @Implementation protected int WBUpdateViewSize(long h, int w, int ht) { return rec(h, "size " + w + "x" + ht); }
        @Implementation protected int WBClose(long h) { return rec(h, "close"); }
        /**
         * Records the colour as floats; 0x8000FF00 arrives as "bg 0.0,1.0,0.0," followed by
         * 128/255f.
         */
        @Implementation protected int WBSetBackgroundColor(long h, float r, float g, float b, float a) {
            return rec(h, "bg " + r + "," + g + "," + b + "," + a);
        }
        @Implementation protected int WBSetCallback(long h, RtcWbCallbackImpl cb) { sink = cb; return 0; }
        /**
         * Ids are built from the arguments so the test can tell which native method was reached
         * and which config values crossed over.
         */
        @Implementation protected String WBCreateDocWithFilePath(long h, String path) { return "doc:" + path; }
        @Implementation protected String WBCreateDocWithConfig(long h, String path, WBDocConvertConfigImpl c) {
            return "doc:" + path + ":" + c.getType() + ":" + c.getNeedThumb();
        }
        @Implementation protected String[] WBEnumFiles(long h) { return files; }
        /**
         * Fills the passed object in place and records "info id", which lets a test count how
         * often the lookup reached the native side.
         */
        @Implementation protected int WBGetFileInfo(long h, String id, WBDocInfoImpl info) {
            calls.add("info " + id);
            info.setFileID(id);
            info.setName("name-" + id);
            info.setCreator(9);
            return 0;
        }
    }

    /** The engine refuses to switch to a board called "bad". */
    @Implements(RtcEngineImpl.class)
    public static class Engine extends ShadowRtcEngineImpl {
        /**
         * A refusal returns before super, so the current board for this handle stays as it was.
         */
        @Implementation
        protected int switchWhiteboard(long handle, String whiteboardId) {
            return "bad".equals(whiteboardId) ? QResult.NoPrivilege.getValue()
                    : super.switchWhiteboard(handle, whiteboardId);
        }
    }

    // Needed because the static state would otherwise carry over from earlier tests.
    @Before
    public void clear() {
        calls.clear();
        Board.files = null;
    }

    // Set as content so the view is attached to the activity's window.
    private RtcWbView view() {
        RtcWbView view = new RtcWbView(activity, null);
        activity.setContentView(view);
        return view;
    }

    // Iterates over a copy of the callbacks, so a callback that registers or removes a callback
    // during the loop cannot break it.
    static void surface(RtcWbView view, boolean create) {
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            if (create) cb.surfaceCreated(holder); else cb.surfaceDestroyed(holder);
        }
    }

    // A single ACTION_DOWN at (10, 10) with time and meta state 0.
    static MotionEvent down() {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    // Open alone and surface creation alone reach no native; the first size change opens and
    // sizes, a later one only resizes, and destruction closes while the view stays attached.
    @Test
    public void defaultBoardOpensFollowsAndClosesWithItsSurface() {
        RtcWhiteboard wb = engine.getWhiteboard();
        RtcWbView view = view();
        assertEquals(QResult.OK, wb.open(view));
        surface(view, true);
        assertEquals(List.of(), calls);
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 360);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 180);
        surface(view, false);
        assertEquals(List.of("open@default", "size 640x360@default", "size 320x180@default",
                "close@default"), calls);
        assertSame(view, wb.getAttachedRtcWbView());
    }

    // Open on a sized surface opens at once; "open@default" while the engine is on "other" shows
    // the native call ran with this board current, and the current id is "other" again afterwards.
    @Test
    public void openOnAReadySurfaceOpensOnItsOwnBoard() {
        RtcWhiteboard board = engine.getWhiteboard();
        RtcWbView view = view();
        surface(view, true);
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 64, 64);
        engine.switchWhiteboard("other");
        assertEquals(QResult.OK, board.open(view));
        assertEquals(List.of("open@default"), calls);
        assertEquals("other", board.getCurrentWhiteboardId());
        // Surface events after open still reach this board, not the current one.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 32, 32);
        surface(view, false);
        assertEquals(List.of("open@default", "size 32x32@default", "close@default"), calls);
        assertEquals("other", board.getCurrentWhiteboardId());
        // The engine stopping this board closes this board, not the current one.
        engine.onWhiteboardStop("default");
        assertEquals("close@default", calls.get(calls.size() - 1));
        assertEquals("other", board.getCurrentWhiteboardId());
    }

    // Each switch id gets one cached board object, and switching back to "default" returns the
    // original object.
    @Test
    public void switchWhiteboardCreatesCachesAndMakesCurrent() {
        RtcWhiteboard first = engine.getWhiteboard();
        assertEquals(QResult.OK, engine.switchWhiteboard("wb2"));
        RtcWhiteboard second = engine.getWhiteboard();
        assertNotSame(first, second);
        assertSame(second, engine.getWhiteboardById("wb2"));
        assertEquals("wb2", second.getCurrentWhiteboardId());
        assertEquals(QResult.OK, engine.switchWhiteboard("default"));
        assertSame(first, engine.getWhiteboard());
        // A refused switch changes nothing on the Java side.
        assertEquals(QResult.NoPrivilege, engine.switchWhiteboard("bad"));
        assertSame(first, engine.getWhiteboard());
        assertNull(engine.getWhiteboardById("bad"));
    }

    // dispatchTouchEvent returning false means the view passes touches on to whatever lies
    // beneath.
    @Test
    public void toolNoneLetsTouchesPassThrough() {
        RtcWhiteboard wb = engine.getWhiteboard();
        RtcWbView view = view();
        wb.open(view);
        wb.setToolType(WBToolType.Path);
        assertEquals(WBToolType.Path, wb.getToolType());
        assertTrue(view.dispatchTouchEvent(down()));
        wb.setToolType(WBToolType.None);
        assertFalse(view.dispatchTouchEvent(down()));
        // Without UI response the board takes no touches whatever the tool.
        wb.setToolType(WBToolType.Path);
        wb.enableUIResponse(false);
        assertFalse(view.dispatchTouchEvent(down()));
    }

    // Before open the page has no background; once the board opens on the page's own view, every
    // colour change reaches the page as a ColorDrawable and the native side as floats.
    @Test
    public void backgroundColourReachesCoursePageParent() {
        RtcWhiteboard wb = engine.getWhiteboard();
        PanoCoursePageView page = new PanoCoursePageView(activity);
        activity.setContentView(page);
        wb.setBackgroundColor(0xFF336699);
        assertNull(page.getBackground());
        wb.open(page.getAttachRtcWbView());
        assertEquals(0xFF336699, ((ColorDrawable) page.getBackground()).getColor());
        wb.setBackgroundColor(0x8000FF00);
        assertEquals(0x8000FF00, ((ColorDrawable) page.getBackground()).getColor());
        assertEquals("bg 0.0,1.0,0.0," + (128 / 255f) + "@default", calls.get(calls.size() - 1));
    }

    // The expectation "doc:/b.pdf:3:true" shows the H5 type crossing as 3 and needThumb as true.
    @Test
    public void documentsAreCreatedEnumeratedAndDescribed() {
        RtcWhiteboard wb = engine.getWhiteboard();
        assertEquals("doc:/a.pptx", wb.createDoc("/a.pptx"));
        WBDocConvertConfig config = new WBDocConvertConfig();
        config.type = WBDocConvertType.H5;
        config.needThumb = true;
        assertEquals("doc:/b.pdf:3:true", wb.createDoc("/b.pdf", config));
        assertEquals(List.of(), wb.enumerateFiles());
        Board.files = new String[]{"d1", "d2"};
        List<String> files = wb.enumerateFiles();
        assertEquals(List.of("d1", "d2"), files);
        // The add succeeding shows the returned list can be modified.
        files.add("mine");
        WBDocInfo info = wb.getFileInfo("d1");
        assertEquals("d1/name-d1/9", info.fileId + "/" + info.name + "/" + info.creator);
        // Asked of the engine once; later lookups come from the cache.
        assertSame(info, wb.getFileInfo("d1"));
        assertEquals(List.of("info d1"), calls);
    }

    @Test
    public void everyEngineEventReachesTheAppMapped() {
        RtcWhiteboard wb = engine.getWhiteboard();
        List<String> got = new ArrayList<>();
        // A dynamic proxy records every callback method as its name plus arguments, "[]" when a
        // method takes none; deepToString prints the byte array as [1, 2].
        wb.setCallback((RtcWhiteboard.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RtcWhiteboard.Callback.class}, (p, m, a) -> {
                    got.add(m.getName() + (a == null ? "[]" : Arrays.deepToString(a)));
                    return null;
                }));
        // Events are fired on the native-side callback object, so each one must pass through the
        // impl's mapping before reaching the app.
        RtcWbCallbackImpl e = Board.sink;
        e.onStatusSynced();
        e.onPageNumberChanged(2, 5);
        e.onImageStateChanged("a.png", 1);
        e.onImageStateChanged("b.png", 9);
        e.onViewScaleChanged(1.5f);
        e.onRoleTypeChanged(2);
        e.onRoleTypeChanged(7);
        e.onContentUpdated();
        e.onSnapshotComplete(0, "s.png");
        e.onMessage(7, new byte[]{1, 2});
        e.onAddBackgroundImages(-8, "f1");
        e.onAddH5File(-999, "h5");
        e.onDocTranscodeStatus(-14, "f2", 50, 10);
        e.onCreateDoc(0, "d1");
        e.onDeleteDoc(0, "d1");
        e.onSwitchDoc(0, "d2");
        e.onSaveDoc(0, "d2", "/out");
        e.onDocThumbnailReady("d2", List.of("t1"));
        e.onVisionShareStarted(3);
        e.onVisionShareStopped(3);
        e.onUserJoined(4, "ann");
        e.onUserLeft(4);
        // The expectations fix the mapping: image state 1 becomes LoadComplete and 9 LoadFail,
        // role 2 Viewer and 7 Attendee, and result codes 0, -8, -999 and -14 become OK, NotFound,
        // Failed and InProgress.
        assertEquals(List.of("onStatusSynced[]", "onPageNumberChanged[2, 5]",
                "onImageStateChanged[a.png, LoadComplete]", "onImageStateChanged[b.png, LoadFail]",
                "onViewScaleChanged[1.5]", "onRoleTypeChanged[Viewer]", "onRoleTypeChanged[Attendee]",
                "onContentUpdated[]", "onSnapshotComplete[OK, s.png]", "onMessage[7, [1, 2]]",
                "onAddBackgroundImages[NotFound, f1]", "onAddH5File[Failed, h5]",
                "onDocTranscodeStatus[InProgress, f2, 50, 10]", "onCreateDoc[OK, d1]",
                "onDeleteDoc[OK, d1]", "onSwitchDoc[OK, d2]", "onSaveDoc[OK, d2, /out]",
                "onDocThumbnailReady[d2, [t1]]", "onVisionShareStarted[3]", "onVisionShareStopped[3]",
                "onUserJoined[4, ann]", "onUserLeft[4]"), got);
    }
}
