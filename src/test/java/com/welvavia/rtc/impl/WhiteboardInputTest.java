/*
 * Tests how touches on an RtcWbView become whiteboard drawing actions, with the native calls of
 * RtcWbDrawer shadowed by Drawer. Drawer records each action together with the board that is
 * current when it arrives. In every expected list the actions land on "default" while the app has
 * switched to "other", and the current board is "other" again afterwards. touch() builds synthetic
 * finger MotionEvents and dispatches them to the view. setUp places the view at a 40,60 margin so
 * the text dialog's screen position can be checked. Tests cover taps, moves, pinches, two-finger
 * taps, double taps, cancels, and the text tool's dialog for drawing and editing text.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.welvavia.rtc.api.Constants.WBToolType;
import com.welvavia.rtc.api.RtcWbView;
import com.welvavia.rtc.api.RtcWhiteboard;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import video.pano.rtc.impl.whiteboard.WBTextDialog;
import video.pano.rtc.impl.whiteboard.WBTextObject;

/** Touches on the board's view reach the drawing actions; the text tool. */
@Config(shadows = WhiteboardInputTest.Drawer.class)
public class WhiteboardInputTest extends EngineTestBase {
    /**
     * Static so that the shadow instances Robolectric creates can append to it; openBoard clears
     * it before each test.
     */
    static final List<String> actions = new ArrayList<>();

    /** Records the drawing actions with the board that is current when they arrive. */
    @Implements(RtcWbDrawer.class)
    public static class Drawer extends ShadowRtcWbDrawer {
        private int rec(long h, String wbId, String what) {
            // Records the board current in the engine at call time, not the id argument, which
            // shows which board the gesture ran on.
            actions.add(what + "@" + ShadowRtcEngineImpl.currentBoard(h));
            return 0;
        }

        /**
         * Truncated to ints to keep expected strings exact; 150.0, 120.0 becomes " 150,120".
         */
        private static String p(float x, float y) { return " " + (int) x + "," + (int) y; }

        @Implementation protected int WBActionBegin(long h, String id, float x, float y) { return rec(h, id, "begin" + p(x, y)); }
        @Implementation protected int WBActionClicked(long h, String id, float x, float y) { return rec(h, id, "click" + p(x, y)); }
        @Implementation protected int WBActionRClicked(long h, String id, float x, float y) { return rec(h, id, "rclick" + p(x, y)); }
        @Implementation protected int WBActionDClicked(long h, String id, float x, float y) { return rec(h, id, "dclick" + p(x, y)); }
        @Implementation protected int WBActionMove(long h, String id, float x, float y, float dx, float dy) { return rec(h, id, "move" + p(x, y) + p(dx, dy)); }
        /**
         * The factor is printed as a float, for example "scale 2.0".
         */
        @Implementation protected int WBActionScale(long h, String id, float f, float x, float y) { return rec(h, id, "scale " + f + p(x, y)); }
        @Implementation protected int WBActionEnd(long h, String id, float x, float y) { return rec(h, id, "end" + p(x, y)); }
        @Implementation protected int WBActionCancel(long h, String id) { return rec(h, id, "cancel"); }

        @Implementation
        protected int WBDrawText(long h, String id, WBTextObject t) {
            rec(h, id, "text " + t.text + p(t.x, t.y));
            // Calls super after recording so the base shadow's handling of the text still runs.
            return super.WBDrawText(h, id, t);
        }

        @Implementation
        protected int WBEditText(long h, String id, WBTextObject t) {
            rec(h, id, "edit " + t.text + p(t.x, t.y));
            return super.WBEditText(h, id, t);
        }
    }

    private RtcWhiteboard board;
    private RtcWbView view;

    @Before
    public void openBoard() {
        actions.clear();
        board = engine.getWhiteboard();
        view = new RtcWbView(activity, null);
        FrameLayout root = new FrameLayout(activity);
        // A 300x300 view at left 40 and top 60, so its screen position is away from the origin.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(300, 300);
        lp.leftMargin = 40;
        lp.topMargin = 60;
        root.addView(view, lp);
        activity.setContentView(root);
        // Runs pending main-thread work before the board opens on the view.
        ShadowLooper.idleMainLooper();
        board.open(view);
        // The Path tool is the one the gesture tests expect.
        board.setToolType(WBToolType.Path);
    }

    /** One event with the given pointers (x, y pairs); its time is all the handler reads. */
    private void touch(long t, int action, float... xy) {
        // Values come in x, y pairs; an odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pair order, so the second pair is pointer 1.
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Down time, meta state, buttons, device and flags are all 0 and the precisions 1. Only
        // the event time t and the pointers vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * DOWN2 and UP2 carry pointer index 1 in the action bits, so they mark the second finger going
     * down or up.
     */
    private static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP,
            MOVE = MotionEvent.ACTION_MOVE, CANCEL = MotionEvent.ACTION_CANCEL,
            DOWN2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            UP2 = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void gesturesReachDrawingActionsOnTheTouchedBoard() {
        // The app switches to "other", yet every action below is recorded on "default".
        engine.switchWhiteboard("other");
        // tap
        touch(0, DOWN, 100, 100);
        touch(50, UP, 100, 100);
        // one-finger move
        touch(1000, DOWN, 100, 100);
        // The move is reported as the previous point minus the current one: 100 - 150 = -50 and
        // 100 - 120 = -20.
        touch(1050, MOVE, 150, 120);
        touch(1100, UP, 150, 120);
        // pinch: the fingers spread from 100 to 200 px apart
        touch(2000, DOWN, 100, 100);
        touch(2010, DOWN2, 100, 100, 200, 100);
        // The fingers go from 100 to 200 px apart, giving scale 2.0 about their midpoint 150,100;
        // the end is reported at the last finger's point, 50,100.
        touch(2050, MOVE, 50, 100, 250, 100);
        touch(2060, UP2, 50, 100, 250, 100);
        touch(2070, UP, 50, 100);
        // two-finger tap
        touch(3000, DOWN, 100, 100);
        touch(3010, DOWN2, 100, 100, 140, 100);
        // A short tap with two fingers is reported as a right click.
        touch(3030, UP2, 100, 100, 140, 100);
        touch(3050, UP, 100, 100);
        // double tap
        touch(4000, DOWN, 200, 200);
        touch(4050, UP, 200, 200);
        // Pressed 100 ms after the last release and 2 px away, so this second tap counts as a
        // double click; the first tap stands alone because 950 ms passed after the gesture before
        // it.
        touch(4150, DOWN, 202, 200);
        touch(4200, UP, 202, 200);
        assertEquals(List.of("begin 100,100@default", "click 100,100@default",
                "begin 100,100@default", "move 150,120 -50,-20@default", "end 150,120@default",
                "begin 100,100@default", "scale 2.0 150,100@default", "end 50,100@default",
                "begin 100,100@default", "rclick 100,100@default",
                "begin 200,200@default", "click 200,200@default",
                "begin 202,200@default", "dclick 202,200@default"), actions);
        assertEquals("other", board.getCurrentWhiteboardId());
    }

    @Test
    public void cancelledGestureRestoresTheCurrentBoard() {
        engine.switchWhiteboard("other");
        touch(0, DOWN, 100, 100);
        // A cancel is passed on as a cancel action, and the current board goes back to "other".
        touch(20, CANCEL, 100, 100);
        assertEquals(List.of("begin 100,100@default", "cancel@default"), actions);
        assertEquals("other", board.getCurrentWhiteboardId());
        // A gesture left open by a new press is cancelled, and the board restored, first.
        touch(1000, DOWN, 100, 100);
        // A new press while the previous gesture is still open first cancels that gesture, then
        // begins a new one.
        touch(1100, DOWN, 120, 120);
        touch(1150, UP, 120, 120);
        assertEquals(List.of("begin 100,100@default", "cancel@default", "begin 100,100@default",
                "cancel@default", "begin 120,120@default", "click 120,120@default"), actions);
        assertEquals("other", board.getCurrentWhiteboardId());
    }

    @Test
    public void textToolDrawsTypedTextAndDoubleTapEditsIt() {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        assertEquals(40, loc[0]); // the view is placed off the screen origin
        board.setToolType(WBToolType.Text);
        touch(0, DOWN, 100, 120);
        touch(50, UP, 100, 120);
        WBTextDialog dialog = (WBTextDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is placed at the touch point plus the view's screen location, 100 + 40 for x.
        assertEquals(100 + loc[0], dialog.getWindow().getAttributes().x);
        assertEquals(120 + loc[1], dialog.getWindow().getAttributes().y);
        editor(dialog).setText("hello");
        // Dismissing the dialog commits the text; idling the looper runs the posted work that
        // draws it at the tap point.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("text hello 100,120@default"), actions);

        board.setToolType(WBToolType.Select);
        // Two taps on the text drawn at 100,120 open an edit dialog holding the existing text.
        touch(1000, DOWN, 110, 125);
        touch(1050, UP, 110, 125);
        touch(1100, DOWN, 110, 125);
        touch(1150, UP, 110, 125);
        WBTextDialog editDialog = (WBTextDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, editDialog);
        assertEquals("hello", editor(editDialog).getText().toString());
        editor(editDialog).setText("world");
        editDialog.dismiss();
        ShadowLooper.idleMainLooper();
        // The edit keeps the text's original position, 100,120, not the point that was tapped.
        assertEquals("edit world 100,120@default", actions.get(actions.size() - 1));

        // Text still being typed when the board closes is drawn, not lost.
        board.setToolType(WBToolType.Text);
        touch(3000, DOWN, 50, 60);
        touch(3050, UP, 50, 60);
        editor((WBTextDialog) ShadowDialog.getLatestDialog()).setText("bye");
        // Closing the board while the dialog is open commits "bye" at 50,60.
        board.close();
        ShadowLooper.idleMainLooper();
        assertEquals("text bye 50,60@default", actions.get(actions.size() - 1));
    }

    private static EditText editor(WBTextDialog dialog) {
        // Relies on the text field being the first child of the dialog's content view.
        return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }
}
