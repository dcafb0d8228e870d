/*
 * Tests drive the engine's annotation manager and its video, share and external annotations
 * against an RtcWbView, with Robolectric shadows standing in for the natives of each annotation
 * kind and of the manager. Each recording shadow appends a short text entry to the shared calls
 * list, so a test asserts which natives were reached, in what order and with what arguments. The
 * shadows of the callback setters keep the callback objects they receive, so a test can fire
 * events into them as native code would. App-side callbacks are checked through dynamic proxies
 * that log each method called.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.View;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.WBToolType;
import com.welvavia.rtc.api.PanoAnnotation;
import com.welvavia.rtc.api.PanoAnnotationManager;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcWbView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Annotations from the engine's manager, drawn on an RtcWbView. */
@Config(shadows = {AnnotationTest.Video.class, AnnotationTest.Share.class,
        AnnotationTest.External.class, AnnotationTest.Mgr.class})
public class AnnotationTest extends EngineTestBase {
    // Static because Robolectric, not the test, creates the shadow instances; it is cleared before
    // each test so entries never carry over.
    static final List<String> calls = new ArrayList<>();
    // The last callback handed to AnnoSetCallback, which tests invoke directly to simulate native
    // events.
    static PanoAnnoCallbackImpl annoSink;
    static PanoAnnoMgrCallbackImpl mgrSink;

    // Returns 0 so each recorded native reports success to its caller.
    private static int rec(String what) {
        calls.add(what);
        return 0;
    }

    /** Records what reaches the natives of each kind, keyed as they are. */
    @Implements(PanoVideoAnnotationImpl.class)
    public static class Video {
        /**
         * Video natives are keyed by user id and stream, so opening user 42's stream 1 logs "open
         * 42/1".
         */
        @Implementation protected int AnnoOpen(long h, long u, int s, Surface sf) { return rec("open " + u + "/" + s); }
        @Implementation protected int AnnoUpdateViewSize(long h, long u, int s, int w, int ht) { return rec("size " + w + "x" + ht); }
        @Implementation protected int AnnoClose(long h, long u, int s) { return rec("close " + u + "/" + s); }
        @Implementation protected int AnnoStop(long h, long u, int s) { return rec("stop " + u + "/" + s); }
        /**
         * Colour arrives as four floats; 0x80FF0000 is expected as red 1.0, green 0.0, blue 0.0
         * and alpha 128/255.
         */
        @Implementation protected int AnnoSetColor(long h, long u, int s, float r, float g, float b, float a) {
            return rec("color " + r + "," + g + "," + b + "," + a);
        }
        @Implementation protected int AnnoClearContents(long h, long u, int s) { return rec("clear"); }
        @Implementation protected int AnnoUndo(long h, long u, int s) { return rec("undo"); }
        /**
         * Records nothing and returns NotFound's value, so a test can see that redo's result
         * passes through and that redo never shows in calls.
         */
        @Implementation protected int AnnoRedo(long h, long u, int s) { return QResult.NotFound.getValue(); }
        @Implementation protected int AnnoSnapshot(long h, long u, int s, String dir) { return rec("snapshot " + dir); }
        @Implementation protected int AnnoSetCallback(long h, long u, int s, PanoAnnoCallbackImpl cb) { annoSink = cb; return 0; }
    }

    @Implements(PanoShareAnnotationImpl.class)
    public static class Share {
        /**
         * Share annotations are keyed by a single id, so opening id 7 logs "open share 7".
         */
        @Implementation protected int AnnoOpen(long h, long u, Surface sf) { return rec("open share " + u); }
    }

    @Implements(PanoExternalAnnotationImpl.class)
    public static class External {
        /**
         * External annotations are keyed by a string id instead of numbers.
         */
        @Implementation protected int AnnoOpen(long h, String id, Surface sf) { return rec("open " + id); }
        @Implementation protected int AnnoSetAspectSize(long h, String id, int w, int ht) { return rec("aspect " + w + "x" + ht); }
        @Implementation protected int AnnoSetScalingMode(long h, String id, int mode) { return rec("scaling " + mode); }
        @Implementation protected int AnnoEnableLocalRender(long h, String id, boolean on) { return rec("local " + on); }
    }

    @Implements(PanoAnnotationMgrImpl.class)
    public static class Mgr {
        /**
         * Captures the manager callback for managerEventsReachTheApp.
         */
        @Implementation protected int AnnoMgrSetCallback(long h, PanoAnnoMgrCallbackImpl cb) { mgrSink = cb; return 0; }
    }

    private PanoAnnotationManager mgr;
    private RtcWbView view;

    @Before
    public void setUpView() {
        // The list is static and shared, so it must be emptied before every test.
        calls.clear();
        mgr = engine.getAnnotationMgr();
        view = new RtcWbView(activity, null);
        activity.setContentView(view);
    }

    private void surfaceChanged(int w, int h) {
        // Simulates the view's surface becoming ready at the given size.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
    }

    // Each call on the proxy logs the method name followed by Arrays.toString of its arguments,
    // for example "onAnnoRoleChanged[Admin]".
    private <T> T recorder(Class<T> type, List<String> got) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> got.add(m.getName() + Arrays.toString(a))));
    }

    @Test
    public void videoAnnotationOpensOnItsViewAndStops() {
        PanoAnnotation anno = mgr.getVideoAnnotation(42, 1);
        // The same user and stream return the same annotation object; another stream returns a
        // different one.
        assertSame(anno, mgr.getVideoAnnotation(42, 1));
        assertNotSame(anno, mgr.getVideoAnnotation(42, 2));
        assertEquals(QResult.OK, anno.startAnnotation(view));
        assertTrue(view.isTransparent());
        // Starting on a view whose surface is not ready yet reaches no native.
        assertEquals(List.of(), calls);
        surfaceChanged(640, 360);
        WhiteboardTest.surface(view, false);
        assertEquals(QResult.OK, anno.stopAnnotation());
        surfaceChanged(320, 180);
        // open and size come only once the surface is ready; after the view has been stopped, the
        // later 320x180 change logs nothing.
        assertEquals(List.of("open 42/1", "size 640x360", "close 42/1", "stop 42/1"), calls);
    }

    @Test
    public void drawingSettingsReachTheAnnotation() {
        PanoAnnotation anno = mgr.getVideoAnnotation(42, 1);
        anno.startAnnotation(view);
        anno.setVisible(false);
        assertEquals(View.INVISIBLE, view.getVisibility());
        anno.setVisible(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        anno.setToolType(WBToolType.None);
        // With tool None the view declines touches; with Path it takes them.
        assertFalse(view.dispatchTouchEvent(WhiteboardTest.down()));
        anno.setToolType(WBToolType.Path);
        assertTrue(view.dispatchTouchEvent(WhiteboardTest.down()));
        anno.setColor(0x80FF0000);
        anno.clearContents();
        anno.undo();
        assertEquals(QResult.NotFound, anno.redo());
        // redo is absent because its shadow records nothing.
        assertEquals(List.of("color 1.0,0.0,0.0," + (128 / 255f), "clear", "undo"), calls);
        // Once stopped, the view is no longer the annotation's.
        anno.stopAnnotation();
        anno.setVisible(false);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void snapshotAndRoleReachTheAnnotationCallback() {
        PanoAnnotation anno = mgr.getVideoAnnotation(42, 1);
        List<String> got = new ArrayList<>();
        anno.setCallback(recorder(PanoAnnotation.Callback.class, got));
        anno.snapshot("/out");
        // Result 0 reaches the app as OK and -1 as Failed.
        annoSink.onSnapshotComplete(0, "/out/a.png");
        annoSink.onSnapshotComplete(-1, "/out/b.png");
        // Role 0 reaches the app as Admin and 9 as Attendee.
        annoSink.onAnnoRoleChanged(0);
        annoSink.onAnnoRoleChanged(9);
        assertEquals(List.of("snapshot /out"), calls);
        assertEquals(List.of("onSnapshotComplete[OK, /out/a.png]", "onSnapshotComplete[Failed, /out/b.png]",
                "onAnnoRoleChanged[Admin]", "onAnnoRoleChanged[Attendee]"), got);
    }

    @Test
    public void shareAndExternalAnnotationsOpenOnAReadyView() {
        surfaceChanged(640, 360);
        // "board-1" is refused and yields null, while "pano-annotation-ext-1" yields a cached
        // annotation.
        assertNull(mgr.getExternalAnnotation("board-1"));
        PanoAnnotation ext = mgr.getExternalAnnotation("pano-annotation-ext-1");
        assertSame(ext, mgr.getExternalAnnotation("pano-annotation-ext-1"));
        // The surface is already ready here, so starting opens the annotation at once.
        assertEquals(QResult.OK, ext.startAnnotation(view));
        ext.stopAnnotation();
        mgr.getShareAnnotation(7).startAnnotation(view);
        assertEquals(List.of("open pano-annotation-ext-1", "open share 7"), calls);
    }

    @Test
    public void aspectScalingAndLocalRenderAreForExternalAnnotationsOnly() {
        PanoAnnotation ext = mgr.getExternalAnnotation("pano-annotation-ext-1");
        assertEquals(QResult.OK, ext.setAspectSize(16, 9));
        assertEquals(QResult.OK, ext.setScalingMode(PanoAnnotation.AnnoScalingMode.CropFill));
        assertEquals(QResult.OK, ext.enableLocalRender(true));
        // CropFill reaches the native as mode 2.
        assertEquals(List.of("aspect 16x9", "scaling 2", "local true"), calls);
        // Video and share annotations answer NotSupported to the three external-only settings, and
        // none of them reaches a native.
        for (PanoAnnotation anno : List.of(mgr.getVideoAnnotation(1, 0), mgr.getShareAnnotation(1))) {
            assertEquals(QResult.NotSupported, anno.setAspectSize(16, 9));
            assertEquals(QResult.NotSupported, anno.setScalingMode(PanoAnnotation.AnnoScalingMode.Fit));
            assertEquals(QResult.NotSupported, anno.enableLocalRender(true));
        }
    }

    @Test
    public void managerEventsReachTheApp() {
        List<String> got = new ArrayList<>();
        mgr.setCallback(recorder(PanoAnnotationManager.Callback.class, got));
        // Each manager event reaches the app's callback unchanged and in order.
        mgrSink.onVideoAnnotationStart(42, 1);
        mgrSink.onVideoAnnotationStop(42, 1);
        mgrSink.onShareAnnotationStart(7);
        mgrSink.onShareAnnotationStop(7);
        mgrSink.onExternalAnnotationStart("pano-annotation-ext-1");
        mgrSink.onExternalAnnotationStop("pano-annotation-ext-1");
        assertEquals(List.of("onVideoAnnotationStart[42, 1]", "onVideoAnnotationStop[42, 1]",
                "onShareAnnotationStart[7]", "onShareAnnotationStop[7]",
                "onExternalAnnotationStart[pano-annotation-ext-1]",
                "onExternalAnnotationStop[pano-annotation-ext-1]"), got);
    }

    @Test
    public void annotationsOutlivingTheEngineNoLongerReachIt() {
        PanoAnnotation anno = mgr.getVideoAnnotation(42, 1);
        anno.startAnnotation(view);
        RtcEngine.destroy();
        // After the engine is destroyed, stopping still returns OK but reaches no native.
        assertEquals(QResult.OK, anno.stopAnnotation());
        assertEquals(List.of(), calls);
    }
}
