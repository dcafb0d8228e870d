/*
 * Tests that the engine's media calls through PanoCoursePageFactory drive a PanoMediaPlayerView on
 * a course page. Setup opens a whiteboard inside a PanoCoursePageView and registers media info, so
 * ShadowMediaPlayer prepares 100 ms after prepareAsync, and keeps the most recently created
 * player. Factory calls keyed by shape id take effect only after the main looper runs. The tests
 * cover: remote play status that waits for preparation, hide, region, stop and close, local start
 * and pause reported through the shadowed onSyncPlayerStatus into syncs, and seeking on remote
 * status.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;

import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.PanoMediaPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The engine's media calls on the PanoMediaPlayerView of a course page. */
@Config(shadows = CourseMediaTest.MediaView.class)
public class CourseMediaTest extends EngineTestBase {
    /**
     * The shadow media info registered for this URL gives a 60000 ms duration and a 100 ms
     * preparation delay.
     */
    private static final String URL = "https://course.test/clip.mp4";
    /**
     * Each entry is "handle shapeId playing ts repeat"; the list is static, so setup clears it for
     * each test.
     */
    static final List<String> syncs = new ArrayList<>();

    /** Records the play state a media view reports to the engine. */
    @Implements(PanoMediaPlayerView.class)
    public static class MediaView extends ShadowViewGroup {
        /**
         * Replaces the static native report, so the test can read what the view tells the engine.
         */
        @Implementation
        protected static void onSyncPlayerStatus(long handle, String shapeId, boolean isPlaying,
                                                 float ts, boolean isRepeat) {
            syncs.add(handle + " " + shapeId + " " + isPlaying + " " + ts + " " + isRepeat);
        }
    }

    private PanoCoursePageView page;
    private ShadowMediaPlayer player;
    /**
     * Both the shadow and the real player come from the create listener and refer to the last
     * player created.
     */
    private MediaPlayer mediaPlayer;

    @Before
    public void openBoardInPage() {
        syncs.clear();
        // The board must be switched and opened on the page's board view before the factory can
        // find the page.
        engine.switchWhiteboard("wb");
        page = new PanoCoursePageView(activity);
        activity.setContentView(page);
        engine.getWhiteboard().open(page.getAttachRtcWbView());
        // Prepared 100 ms after prepareAsync; calls in the wrong state throw, as on a device.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(60000, 100));
        // ASSERT makes a call in the wrong player state throw, so such a call fails the test.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
            player = shadow;
            mediaPlayer = p;
        });
    }

    /**
     * The open is posted to the main looper, and the new view is the page's last child.
     */
    private PanoMediaPlayerView openMedia() {
        PanoCoursePageFactory.openMedia("wb-m1", URL, 0);
        ShadowLooper.idleMainLooper();
        return (PanoMediaPlayerView) page.getChildAt(page.getChildCount() - 1);
    }

    private static void prepare() {
        // Advances exactly the 100 ms preparation delay registered for the URL.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void remotePlayStatusPlaysOncePreparedAndShowKeepsIt() {
        PanoMediaPlayerView media = openMedia();
        assertEquals("wb-m1", media.getShapeId());
        assertEquals(DataSource.toDataSource(URL), player.getDataSource());
        // A play status that arrives before preparation does not start the player; it starts once
        // preparation completes.
        PanoCoursePageFactory.updatePlayerStatus("wb-m1", true, 0, false);
        ShadowLooper.idleMainLooper();
        assertFalse(media.isPlaying());
        prepare();
        assertTrue(media.isPlaying());
        // Showing a media that is already playing keeps it playing, leaves it as the top child and
        // makes it visible.
        PanoCoursePageFactory.showMedia("wb-m1");
        ShadowLooper.idleMainLooper();
        assertTrue(media.isPlaying());
        assertSame(media, page.getChildAt(page.getChildCount() - 1));
        assertEquals(View.VISIBLE, media.getVisibility());
    }

    @Test
    public void hideRegionStopAndClose() {
        PanoMediaPlayerView media = openMedia();
        prepare();
        PanoCoursePageFactory.hideMedia("wb-m1");
        // The region's left and top are cut to ints and the width is the cut difference: 10.7 to
        // 110.2 gives left 10 and width 99, and 20 to 220 gives top 20 and height 200.
        PanoCoursePageFactory.updateRgn("wb-m1", 10.7f, 20f, 110.2f, 220f);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, media.getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) media.getLayoutParams();
        assertEquals("10,20 99x200", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);

        // Stopping after a local start puts the player back in IDLE.
        media.start();
        PanoCoursePageFactory.stopMedia("wb-m1");
        ShadowLooper.idleMainLooper();
        assertEquals(State.IDLE, player.getState());
        // A stopped player is idle: a later remote status seeks nothing.
        PanoCoursePageFactory.updatePlayerStatus("wb-m1", false, 5, false);
        ShadowLooper.idleMainLooper();
        assertEquals(State.IDLE, player.getState());
        // Closing releases the player into END and removes the view from the page.
        PanoCoursePageFactory.closeMedia("wb-m1");
        ShadowLooper.idleMainLooper();
        assertEquals(State.END, player.getState());
        assertEquals(-1, page.indexOfChild(media));
    }

    @Test
    public void localStartAndPauseAreReportedToTheEngine() {
        PanoMediaPlayerView media = openMedia();
        prepare();
        // Starting reports playing at 0.0; with the position at 1500 ms, pausing reports 1.5, so
        // positions go to the engine in seconds.
        media.start();
        player.setCurrentPosition(1500);
        media.pause();
        long h = engine.getNativeHandle();
        assertEquals(List.of(h + " wb-m1 true 0.0 false", h + " wb-m1 false 1.5 false"), syncs);
    }

    @Test
    public void remoteStatusSeeksOnlyBeyondTheDriftWhilePlaying() {
        PanoMediaPlayerView media = openMedia();
        prepare();
        // A playing status at 10 s with repeat seeks to 10000 ms and turns looping on.
        PanoCoursePageFactory.updatePlayerStatus("wb-m1", true, 10, true);
        ShadowLooper.idleMainLooper();
        assertEquals(10000, media.getCurrentPosition());
        assertTrue(mediaPlayer.isLooping());
        // At 12000 ms the player is 2 s from the remote 10 s, and while playing that gap causes no
        // seek.
        player.setCurrentPosition(12000);
        PanoCoursePageFactory.updatePlayerStatus("wb-m1", true, 10, true);
        ShadowLooper.idleMainLooper();
        assertEquals(12000, media.getCurrentPosition());
        // Paused, the remote position is always taken.
        PanoCoursePageFactory.updatePlayerStatus("wb-m1", false, 10, false);
        ShadowLooper.idleMainLooper();
        assertFalse(media.isPlaying());
        assertEquals(10000, media.getCurrentPosition());
    }
}
