package video.pano.rtc.impl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns touch events into gestures: taps (click, double click, two-finger tap as right click),
 * one-finger moves and drags, two-finger pans and pinches.
 * <p>
 * Every gesture gets one onBegin at the first finger down and exactly one terminal callback: a
 * click, or onEnd once anything moved, or onCancel. Timing is read from the events' own times
 * rather than from timers, so all callbacks fire synchronously inside handleEvent.
 */
public class GestureHandler {
    private static final String TAG = "[pano]";

    // What the moving part of the current gesture is; NONE while all movement is within the slop.
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_DRAG = 2;
    private static final int MODE_SCROLL = 3;
    private static final int MODE_SCALE = 4;

    private final Callback mCallback;
    private final float mTouchSlop;
    private final float mDoubleTapSlop;
    private final long mDoubleTapTimeout;
    /**
     * Also bounds a tap: a press held this long ends with onEnd rather than a click, even without
     * moving.
     */
    private final long mLongPressTimeout;

    /**
     * True from ACTION_DOWN until UP or CANCEL; other events are refused while it is false.
     */
    private boolean mActive = false;
    private int mMode;
    // Set once anything went beyond the slop: the gesture can then no longer end as a tap.
    private boolean mMoved;
    /**
     * Most fingers down at once in this gesture; two or more turn a tap into a right click and a
     * move into a pan.
     */
    private int mMaxPointers;
    /**
     * Decided at the press: whether this gesture, if it ends as a tap, completes a double tap.
     */
    private boolean mSecondTap;
    private long mDownTime;
    private float mDownX;
    private float mDownY;
    // The last single tap, which a following tap may turn into a double tap.
    private boolean mHasTap = false;
    private long mTapUpTime;
    private float mTapX;
    private float mTapY;
    // Focus and span when the set of fingers last changed (for the slop tests) and at the last event.
    private float mStartX;
    private float mStartY;
    private float mStartSpan;
    private float mLastX;
    private float mLastY;
    private float mLastSpan;
    private long mLastTime;
    // Written by measure().
    private float mFocusX;
    private float mFocusY;
    private float mSpanX;
    private float mSpanY;
    private float mSpan;

    public interface Callback {
        default void onBegin(float x, float y) {
        }

        default void onClicked(float x, float y) {
        }

        default void onRightClicked(float x, float y) {
        }

        void onDoubleClicked(float x, float y);

        void onMove(float x, float y, float dx, float dy, float vx, float vy);

        default void onDrag(float x, float y, float dx, float dy, float vx, float vy) {
        }

        default void onScroll(float x, float y, float dx, float dy, float vx, float vy) {
        }

        void onScale(float factor, float focusX, float focusY, float spanX, float spanY);

        default void onEnd(float x, float y) {
        }

        default void onCancel() {
        }
    }

    public GestureHandler(Context context, Callback callback) {
        mCallback = callback;
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mDoubleTapSlop = vc.getScaledDoubleTapSlop();
        mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    /**
     * Returns true for every event of a gesture that began here, so Android keeps sending the rest
     * of it; false for stray events with no ACTION_DOWN seen.
     */
    public boolean handleEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(event);
            return true;
        }
        if (!mActive) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mMaxPointers = Math.max(mMaxPointers, event.getPointerCount());
                // A one-finger move turns into a pan or pinch, decided afresh with the new finger.
                if (mMode == MODE_MOVE || mMode == MODE_DRAG) {
                    mMode = MODE_NONE;
                }
                // The slop tests restart from the new focus and span, so adding a finger is not
                // itself movement.
                setBaseline(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // New baseline without the lifted finger, so the focus does not jump.
                setBaseline(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                onMoveEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                onUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                // No tap outlives a cancel, so the next press cannot become a double click.
                mActive = false;
                mHasTap = false;
                mCallback.onCancel();
                break;
            default:
                break;
        }
        return true;
    }

    private void onDown(MotionEvent event) {
        if (mActive) {
            // The previous gesture never got its UP or CANCEL; close it so it has its terminal call.
            PLogger.w(TAG, "GestureHandler, new gesture before the last one ended");
            mCallback.onCancel();
        }
        float x = event.getX();
        float y = event.getY();
        long time = event.getEventTime();
        // Measured from the last tap's release to this press. Example: release at 1000 ms, press
        // at 1250 ms, timeout 300 ms, within the slop: a second tap.
        mSecondTap = mHasTap && time - mTapUpTime <= mDoubleTapTimeout
                && Math.hypot(x - mTapX, y - mTapY) <= mDoubleTapSlop;
        // Used up whether or not it matched, so three quick taps give a double click and then a
        // single click.
        mHasTap = false;
        mActive = true;
        mMode = MODE_NONE;
        mMoved = false;
        mMaxPointers = 1;
        mDownTime = time;
        mDownX = x;
        mDownY = y;
        setBaseline(event, -1);
        mCallback.onBegin(x, y);
    }

    private void onMoveEvent(MotionEvent event) {
        measure(event, -1);
        int count = event.getPointerCount();
        if (mMode == MODE_NONE) {
            mMode = decideMode(event, count);
            if (mMode == MODE_NONE) {
                // Still within the slop: nothing is reported and the baseline stays, so slow
                // creeping adds up until it passes the slop.
                return;
            }
            mMoved = true;
        }
        // Deltas run from the last reported position (the press point for the first one), so they
        // add up to the whole movement.
        float dx = mFocusX - mLastX;
        float dy = mFocusY - mLastY;
        long dt = event.getEventTime() - mLastTime;
        // Pixels per second; example: dx 12 over 8 ms gives 1500. Two events with the same time
        // give 0 instead of dividing by zero.
        float vx = dt > 0 ? dx * 1000f / dt : 0f;
        float vy = dt > 0 ? dy * 1000f / dt : 0f;
        switch (mMode) {
            case MODE_MOVE:
                mCallback.onMove(mFocusX, mFocusY, dx, dy, vx, vy);
                break;
            case MODE_DRAG:
                mCallback.onDrag(mFocusX, mFocusY, dx, dy, vx, vy);
                break;
            case MODE_SCROLL:
                if (count >= 2) {
                    mCallback.onScroll(mFocusX, mFocusY, dx, dy, vx, vy);
                }
                break;
            case MODE_SCALE:
                // Both spans non-zero, so the factor is never 0 (RtcView inverts it).
                if (count >= 2 && mLastSpan > 0 && mSpan > 0) {
                    mCallback.onScale(mSpan / mLastSpan, mFocusX, mFocusY, mSpanX, mSpanY);
                }
                break;
            default:
                break;
        }
        // The baseline advances even when nothing was reported, so the next delta leaves out
        // one-finger movement.
        mLastX = mFocusX;
        mLastY = mFocusY;
        mLastSpan = mSpan;
        mLastTime = event.getEventTime();
    }

    /**
     * A pinch once the span changed beyond the slop, a pan once the focus moved beyond it; one
     * finger moves, or drags when it was first held for a long press. A finger left over from a
     * two-finger gesture counts as a pan, which reports nothing with one finger.
     */
    private int decideMode(MotionEvent event, int count) {
        // Pinch is tested first, so two fingers that both move and spread become a pinch.
        if (count >= 2 && Math.abs(mSpan - mStartSpan) > mTouchSlop) {
            return MODE_SCALE;
        }
        if (Math.hypot(mFocusX - mStartX, mFocusY - mStartY) <= mTouchSlop) {
            return MODE_NONE;
        }
        if (mMaxPointers >= 2) {
            return MODE_SCROLL;
        }
        // Example: with a 500 ms long-press timeout, a finger leaving the slop 600 ms after the
        // press drags; at 200 ms it moves.
        return event.getEventTime() - mDownTime >= mLongPressTimeout ? MODE_DRAG : MODE_MOVE;
    }

    private void onUp(MotionEvent event) {
        mActive = false;
        float x = event.getX();
        float y = event.getY();
        // Tested against the last baseline, which is the press point unless fingers were added or
        // lifted.
        boolean tap = !mMoved && event.getEventTime() - mDownTime < mLongPressTimeout
                && Math.hypot(x - mStartX, y - mStartY) <= mTouchSlop;
        if (!tap) {
            mCallback.onEnd(x, y);
        } else if (mMaxPointers >= 2) {
            mCallback.onRightClicked(mDownX, mDownY);
        } else if (mSecondTap) {
            mCallback.onDoubleClicked(mDownX, mDownY);
        } else {
            // Remembered before the callback, which may open a dialog.
            mHasTap = true;
            mTapUpTime = event.getEventTime();
            mTapX = mDownX;
            mTapY = mDownY;
            mCallback.onClicked(mDownX, mDownY);
        }
    }

    private void setBaseline(MotionEvent event, int skipIndex) {
        measure(event, skipIndex);
        mStartX = mLastX = mFocusX;
        mStartY = mLastY = mFocusY;
        mStartSpan = mLastSpan = mSpan;
        mLastTime = event.getEventTime();
    }

    /**
     * Focus (mean position) and span (twice the mean distance from the focus, per axis) of the
     * fingers down, leaving out skipIndex (the finger being lifted), as ScaleGestureDetector does.
     */
    private void measure(MotionEvent event, int skipIndex) {
        int count = event.getPointerCount();
        int n = 0;
        float sumX = 0;
        float sumY = 0;
        for (int i = 0; i < count; i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                n++;
            }
        }
        // Example: fingers at (100, 200) and (300, 200) give focus (200, 200), spanX 200, spanY 0,
        // span 200.
        mFocusX = sumX / n;
        mFocusY = sumY / n;
        float devX = 0;
        float devY = 0;
        for (int i = 0; i < count; i++) {
            if (i != skipIndex) {
                devX += Math.abs(event.getX(i) - mFocusX);
                devY += Math.abs(event.getY(i) - mFocusY);
            }
        }
        mSpanX = 2 * devX / n;
        mSpanY = 2 * devY / n;
        mSpan = (float) Math.hypot(mSpanX, mSpanY);
    }
}
