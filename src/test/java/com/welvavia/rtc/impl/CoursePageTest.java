/*
 * Tests that the engine's course-page calls through PanoCoursePageFactory manage PanoWebView pages
 * inside a PanoCoursePageView that holds a whiteboard view. Setup opens board "wb" on the page's
 * board view. Factory calls keyed by page id open a page beneath the board view, then hide, show,
 * script, resize, scale, move, snapshot and close it, mostly after the main looper runs. The pages
 * report back through onUrlChange and onSnapshotComplete, which the Factory shadow writes into
 * reports. Further tests cover the board's opaque flag, matching a page id to its board by the
 * text before the last dash, and a board view whose parent is not a course page.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.PanoWebView;
import com.welvavia.rtc.api.RtcWbView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The engine's course-page calls on the PanoWebView pages of a PanoCoursePageView. */
@Config(shadows = CoursePageTest.Factory.class)
public class CoursePageTest extends EngineTestBase {
    /**
     * Each entry starts with "url" or "snapshot" and holds the native handle and page details; the
     * list is static, so setup clears it.
     */
    static final List<String> reports = new ArrayList<>();

    /** Records what the pages report to the engine. */
    @Implements(PanoCoursePageFactory.class)
    public static class Factory {
        /**
         * Replaces the static native callbacks, so the pages' reports are recorded instead of sent
         * to the engine.
         */
        @Implementation
        protected static void onUrlChange(long handle, String url, String wbId) {
            reports.add("url " + handle + " " + url + " " + wbId);
        }

        @Implementation
        protected static void onSnapshotComplete(long handle, String wbId, String filename) {
            reports.add("snapshot " + handle + " " + wbId + " " + filename);
        }
    }

    /**
     * The snapshot is written into this folder, which JUnit creates and removes for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PanoCoursePageView page;

    @Before
    public void openBoardInPage() {
        reports.clear();
        engine.switchWhiteboard("wb");
        page = new PanoCoursePageView(activity);
        activity.setContentView(page);
        engine.getWhiteboard().open(page.getAttachRtcWbView());
    }

    /**
     * The open is posted to the main looper; the new page sits at index 0, below the board view.
     */
    private PanoWebView openPage(String pageId, String url) {
        PanoCoursePageFactory.open(pageId, url, 0);
        ShadowLooper.idleMainLooper();
        return (PanoWebView) page.getChildAt(0);
    }

    @Test
    public void engineOpensAndDrivesAWebPage() {
        PanoWebView web = openPage("wb-1", "https://course.test/p1.html");
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://course.test/p1.html", shadow.getLastLoadedUrl());
        assertEquals("wb-1", web.getPageId());
        // The board view must stay above the page so that drawing remains on top.
        assertSame(page.getAttachRtcWbView(), page.getChildAt(1));
        // A page loaded from a file may not read other local files through script.
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());

        // Hiding is posted and takes effect only once the looper runs.
        PanoCoursePageFactory.hide("wb-1");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, web.getVisibility());
        PanoCoursePageFactory.show("wb-1");
        PanoCoursePageFactory.evaluateJavaScript("wb-1", "next()");
        // Resize sets the course page's own layout size, not the web view's.
        PanoCoursePageFactory.resize("wb-1", 200, 100);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertSame(web, page.getChildAt(0));
        assertEquals("next()", shadow.getLastEvaluatedJavascript());
        assertEquals(200, page.getLayoutParams().width);
        assertEquals(100, page.getLayoutParams().height);

        // Scaling by 2 at y 20 shifts the page up by 20, so the point under the gesture stays in
        // place.
        PanoCoursePageFactory.scaleAtPoint("wb-1", 2f, 10, 20);
        assertEquals(2f, web.getScaleX(), 0);
        assertEquals(-20f, web.getTranslationY(), 0);
        // Move replaces the translation: Y becomes -6, not -6 added to the earlier -20.
        PanoCoursePageFactory.move("wb-1", 5, 6);
        assertEquals(-5f, web.getTranslationX(), 0);
        assertEquals(-6f, web.getTranslationY(), 0);

        // Robolectric's WebView provider keeps no frame; give it the size layout would.
        web.setRight(200);
        web.setBottom(100);
        String dir = folder.getRoot().getPath();
        // The snapshot file is named after the page id in the given directory, and the engine is
        // told its full path along with the handle.
        PanoCoursePageFactory.snapshot("wb-1", dir, false, 16, 9);
        File file = new File(dir, "whiteboard_snapshot_wb-1.jpg");
        assertTrue(file.length() > 0);
        long handle = engine.getNativeHandle();
        assertEquals(List.of("snapshot " + handle + " wb-1 " + file.getPath()), reports);

        // Closing destroys the web view and removes it, leaving only the board view.
        PanoCoursePageFactory.close("wb-1");
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.wasDestroyCalled());
        assertEquals(1, page.getChildCount());
    }

    @Test
    public void pageReportsTheUrlsItRequestsDecoded() {
        PanoWebView web = openPage("wb-1", "https://course.test/p1.html");
        // Requests are reported with percent escapes decoded, so %20 becomes a space, together
        // with the page id.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://course.test/a%20b.png");
        assertEquals(List.of("url " + engine.getNativeHandle() + " https://course.test/a b.png wb-1"),
                reports);
    }

    @Test
    public void opaqueFollowsTheBoardView() {
        // A board with a view reports opaque until it is set otherwise.
        assertTrue(PanoCoursePageFactory.getOpaque("wb"));
        PanoCoursePageFactory.setOpaque("wb", false);
        ShadowLooper.idleMainLooper();
        RtcWbView view = page.getAttachRtcWbView();
        // Not opaque makes the board view transparent, while it stays visible.
        assertTrue(view.isTransparent());
        assertEquals(View.VISIBLE, view.getVisibility());
        PanoCoursePageFactory.setOpaque("wb", true);
        ShadowLooper.idleMainLooper();
        assertTrue(PanoCoursePageFactory.getOpaque("wb"));
        // No board, or a board without a view, is reported as not opaque.
        assertFalse(PanoCoursePageFactory.getOpaque("none"));
        // Once the board is closed it has no view, so it reports not opaque.
        engine.getWhiteboard().close();
        assertFalse(PanoCoursePageFactory.getOpaque("wb"));
    }

    @Test
    public void pageIdNamesItsBoardUpToTheLastDash() {
        engine.switchWhiteboard("wb-a");
        PanoCoursePageView other = new PanoCoursePageView(activity);
        page.addView(other);
        engine.getWhiteboard().open(other.getAttachRtcWbView());
        // "wb-a-3" belongs to board "wb-a", the text before its last dash; "none-1" names no open
        // board and is not added to the other page.
        PanoCoursePageFactory.open("wb-a-3", "https://course.test/a3.html", 0);
        PanoCoursePageFactory.open("none-1", "https://course.test/x.html", 0);
        ShadowLooper.idleMainLooper();
        assertEquals("wb-a-3", ((PanoWebView) other.getChildAt(0)).getPageId());
        // The other page holds its board view plus the one matched page.
        assertEquals(2, other.getChildCount());
    }

    @Test
    public void boardViewWithAnotherParentTakesNoPages() {
        // The board view's parent is a plain FrameLayout, not a course page, so opening a page and
        // changing opacity have no effect on it.
        engine.switchWhiteboard("plain");
        FrameLayout parent = new FrameLayout(activity);
        RtcWbView view = new RtcWbView(activity, null);
        parent.addView(view);
        page.addView(parent);
        engine.getWhiteboard().open(view);
        PanoCoursePageFactory.open("plain-1", "https://course.test/p.html", 0);
        PanoCoursePageFactory.setOpaque("plain", false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, parent.getChildCount());
        assertFalse(view.isTransparent());
    }
}
