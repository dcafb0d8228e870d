/*
 * Turns touch gestures on a whiteboard view into native whiteboard actions, and runs text entry
 * and text editing in a popup or dialog. start installs a GestureHandler whose onBegin resets
 * mSkipAction and calls the host's onActionBegin, while clicks, end and cancel call onActionEnd.
 * When the Text tool is active, or a double click hits existing text, mSkipAction keeps the rest
 * of that gesture away from native calls. The text dialog's dismissal later writes the text to
 * native. stop sets mCancelText, dismisses any open text UI and detaches the view.
 */
package com.welvavia.rtc.impl;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcWbView;

import video.pano.rtc.impl.GestureHandler;
import video.pano.rtc.impl.GlobalRef;
import video.pano.rtc.impl.whiteboard.WBTextDialog;
import video.pano.rtc.impl.whiteboard.WBTextFormat;
import video.pano.rtc.impl.whiteboard.WBTextObject;
import video.pano.rtc.impl.whiteboard.WBTextPopup;

class RtcWbDrawer {
    private static final String TAG = "[pano]";
    /**
     * Passed to every native call, together with mWbId to select the whiteboard.
     */
    private final long mNativeHandle;
    private final String mWbId;
    private final Callback mCallback;
    /**
     * True once the current gesture has been diverted to text UI, so moves, drags, scrolls,
     * scales, clicks, end and cancel are not forwarded to native.
     */
    private boolean mSkipAction = false;

    /**
     * Starts true so no text UI can open before start, which clears it; stop sets it again.
     */
    private boolean mCancelText = true;
    /**
     * At most one popup and one dialog are tracked; each field goes back to null once its
     * dismissal has been handled.
     */
    private WBTextPopup mTextPopup;
    private WBTextDialog mTextDialog;
    /**
     * Set in start and cleared in stop; every text method returns at once while it is null.
     */
    private RtcWbView mWbView;

    /**
     * Host hooks that bracket whiteboard actions, including the deferred write of text after a
     * dialog closes.
     */
    public interface Callback {
        void onActionBegin();
        void onActionEnd();
    }

    RtcWbDrawer(long nativeHandle, String wbId, Callback cb) {
        mNativeHandle = nativeHandle;
        mWbId = wbId;
        mCallback = cb;
    }

    /**
     * Builds the gesture handler on the application context and routes every touch event of the
     * view to it, then records the view and enables text UI.
     */
    void start(Context context, RtcWbView view) {
        Log.i(TAG, "RtcWbDrawer start");
        GestureHandler gesHandler= new GestureHandler(
                GlobalRef.applicationContext,
                new GestureHandler.Callback() {
                    @Override
                    public void onBegin(float x, float y) {
                        // Reset on each begin so that an earlier text gesture cannot suppress this
                        // one.
                        mSkipAction = false;
                        mCallback.onActionBegin();
                        // Asks native for the current tool; with the Text tool, the touch point
                        // opens a text dialog instead of starting a drawing action.
                        if (WBGetToolboxType(mNativeHandle, mWbId) == Constants.WBToolType.Text.getValue()) {
                            mSkipAction = true;
                            doTextInputInDialog((int) x, (int) y);
                        } else {
                            WBActionBegin(getNativeHandle(), mWbId, x, y);
                        }
                    }

                    @Override
                    public void onClicked(float x, float y) {
                        if (!mSkipAction) {
                            WBActionClicked(getNativeHandle(), mWbId, x, y);
                        }
                        // Runs even for a skipped gesture, so the host still gets an end for this
                        // gesture's begin.
                        mCallback.onActionEnd();
                    }

                    @Override
                    public void onRightClicked(float x, float y) {
                        if (!mSkipAction) {
                            WBActionRClicked(getNativeHandle(), mWbId, x, y);
                        }
                        mCallback.onActionEnd();
                    }

                    @Override
                    public void onDoubleClicked(float x, float y) {
                        if (!mSkipAction) {
                            WBTextObject textObj = new WBTextObject();
                            // A hit fills textObj from native and opens it for editing; the early
                            // return leaves onActionEnd to the edit dialog's dismissal.
                            if (WBDetectSelectText(mNativeHandle, mWbId, x, y, textObj) == Constants.QResult.OK.getValue()) {
                                mSkipAction = true;
                                doTextEditInDialog(textObj);
                                return;
                            } else {
                                WBActionDClicked(getNativeHandle(), mWbId, x, y);
                            }
                        }
                        mCallback.onActionEnd();
                    }

                    @Override
                    public void onMove(float x, float y, float dx, float dy, float vx, float vy) {
                        // Move deltas are negated before they reach native, while drag and scroll
                        // deltas pass unchanged, so a dx of 5 arrives as -5 here.
                        if (!mSkipAction) WBActionMove(getNativeHandle(), mWbId, x, y, -dx, -dy);
                    }

                    @Override
                    public void onDrag(float x, float y, float dx, float dy, float vx, float vy) {
                        if (!mSkipAction) WBActionDrag(getNativeHandle(), mWbId, x, y, dx, dy);
                    }

                    @Override
                    public void onScroll(float x, float y, float dx, float dy, float vx, float vy) {
                        if (!mSkipAction) WBActionScroll(getNativeHandle(), mWbId, x, y, dx, dy);
                    }

                    @Override
                    public void onScale(float factor, float focusX, float focusY, float spanX, float spanY) {
                        // Only the factor and focus point are forwarded; the span values are
                        // dropped.
                        if (!mSkipAction) WBActionScale(getNativeHandle(), mWbId, factor, focusX, focusY);
                    }

                    @Override
                    public void onEnd(float x, float y) {
                        if (!mSkipAction) WBActionEnd(getNativeHandle(), mWbId, x, y);
                        mCallback.onActionEnd();
                    }

                    @Override
                    public void onCancel() {
                        if (!mSkipAction) WBActionCancel(getNativeHandle(), mWbId);
                        mCallback.onActionEnd();
                    }
                });
        view.setRtcTouchListener((v, event) -> gesHandler.handleEvent(event));
        mWbView = view;
        mCancelText = false;
    }

    /**
     * While the popup is showing, a call only dismisses it, which triggers its write-back.
     * Otherwise it opens a popup at x, y, prefilled with the current native text format.
     */
    private void doTextInputInPopup(int x, int y) {
        if (mWbView == null) return;
        if (mCancelText) return;
        if (mTextPopup != null && mTextPopup.isShowing()) {
            mTextPopup.dismiss();
            return;
        }

        WBTextObject textObject = new WBTextObject();
        WBGetTextFormat(mNativeHandle, mWbId, textObject.format);
        mTextPopup = new WBTextPopup(GlobalRef.applicationContext, x, y, textObject);
        mTextPopup.setOnDismissListener(() -> {
            if (mTextPopup != null && mWbView != null) {
                int[] loc = new int[2];
                mWbView.getLocationOnScreen(loc);
                WBTextObject obj = mTextPopup.getTextObject();
                // Subtracts the view's current screen position from the text object's coordinates
                // before handing them to native.
                obj.x -= loc[0];
                obj.y -= loc[1];
                mCallback.onActionBegin();
                WBDrawText(mNativeHandle, mWbId, obj);
                mCallback.onActionEnd();
                mTextPopup = null;
            }
        });
        mTextPopup.update();
        mTextPopup.showAsDropDown(mWbView, x, y, Gravity.TOP | Gravity.START);
    }

    /**
     * Edits an existing text object in a popup placed at the object's own coordinates. On
     * dismissal the object goes to WBEditText, followed by onActionEnd only.
     */
    void doTextEditInPopup(WBTextObject textObject) {
        if (mWbView == null) return;
        if (mCancelText) return;
        if (mTextPopup != null && mTextPopup.isShowing()) {
            mTextPopup.dismiss();
            return;
        }

        int x = (int) textObject.x;
        int y = (int) textObject.y;
        mTextPopup = new WBTextPopup(GlobalRef.applicationContext, x, y, textObject);
        mTextPopup.setOnDismissListener(() -> {
            if (mTextPopup != null && mWbView != null) {
                int[] loc = new int[2];
                mWbView.getLocationOnScreen(loc);
                WBTextObject obj = mTextPopup.getTextObject();
                obj.x -= loc[0];
                obj.y -= loc[1];
                WBEditText(mNativeHandle, mWbId, obj);
                mCallback.onActionEnd();
                mTextPopup = null;
            }
        });
        mTextPopup.update();
        mTextPopup.showAsDropDown(mWbView, x, y, Gravity.TOP | Gravity.START);
    }

    /**
     * Converts the touch point from view to screen coordinates by adding the view's screen offset,
     * clamped at 0. For example, a touch at 20,-50 on a view at 0,30 gives screen 20,0.
     */
    private void doTextInputInDialog(int x, int y) {
        if (mWbView == null) return;
        if (mCancelText) return;
        // A second text gesture while the dialog is open only dismisses it, and the dialog's
        // listener then commits the text.
        if (mTextDialog != null && mTextDialog.isShowing()) {
            mTextDialog.dismiss();
            return;
        }

        WBTextObject textObject = new WBTextObject();
        // Prefills the format with the active native text format, so new text uses the current
        // style.
        WBGetTextFormat(mNativeHandle, mWbId, textObject.format);
        int screenX, screenY;
        int[] location = new int[2];
        mWbView.getLocationOnScreen(location);
        screenY = y + location[1];
        if (screenY < 0) screenY = 0;
        screenX = x + location[0];
        if (screenX < 0) screenX = 0;
        mTextDialog = new WBTextDialog(mWbView.getContext(), screenX, screenY, textObject);
        // Converts the object's position back to view coordinates by subtracting the current
        // screen offset. It then draws the text as a separate action bracketed by onActionBegin
        // and onActionEnd.
        mTextDialog.setOnDismissListener(dialog -> {
            // Skips the write-back entirely once the view has been detached.
            if (mTextDialog != null && mWbView != null) {
                int[] loc = new int[2];
                mWbView.getLocationOnScreen(loc);
                WBTextObject obj = mTextDialog.getTextObject();
                obj.x -= loc[0];
                obj.y -= loc[1];
                mCallback.onActionBegin();
                WBDrawText(mNativeHandle, mWbId, obj);
                mCallback.onActionEnd();
                // Clearing the field lets the next text gesture open a new dialog instead of only
                // dismissing this one.
                mTextDialog = null;
            }
        });
        mTextDialog.show();
    }

    /**
     * Places the dialog the same way as new-text input, but starting from the detected object's
     * own coordinates. On dismissal the edited object goes to WBEditText, and onActionEnd closes
     * the action left open by the double-click gesture.
     */
    private void doTextEditInDialog(WBTextObject textObject) {
        if (mWbView == null) return;
        if (mCancelText) return;
        if (mTextDialog != null && mTextDialog.isShowing()) {
            mTextDialog.dismiss();
            return;
        }

        int x = (int) textObject.x;
        int y = (int) textObject.y;
        int screenX, screenY;
        int[] location = new int[2];
        mWbView.getLocationOnScreen(location);
        screenY = y + location[1];
        if (screenY < 0) screenY = 0;
        screenX = x + location[0];
        if (screenX < 0) screenX = 0;
        mTextDialog = new WBTextDialog(mWbView.getContext(), screenX, screenY, textObject);
        mTextDialog.setOnDismissListener(dialog -> {
            if (mTextDialog != null && mWbView != null) {
                int[] loc = new int[2];
                mWbView.getLocationOnScreen(loc);
                WBTextObject obj = mTextDialog.getTextObject();
                obj.x -= loc[0];
                obj.y -= loc[1];
                WBEditText(mNativeHandle, mWbId, obj);
                mCallback.onActionEnd();
                mTextDialog = null;
            }
        });
        mTextDialog.show();
    }

    /**
     * Sets mCancelText first so that no new text UI opens during teardown. Each dismissal and the
     * listener removal sit in their own try, so one failure does not skip the rest.
     */
    void stop() {
        Log.i(TAG, "RtcWbDrawer stop");
        mCancelText = true;
        try {
            if (mTextPopup != null && mTextPopup.isShowing()) mTextPopup.dismiss();
        } catch (Exception ignored) {}
        try {
            if (mTextDialog != null && mTextDialog.isShowing()) mTextDialog.dismiss();
        } catch (Exception ignored) {}
        try {
            if (mWbView != null) {
                mWbView.setRtcTouchListener(null);
                mWbView = null;
            }
        } catch (Exception ignored) {}
    }

    private long getNativeHandle() {
        return mNativeHandle;
    }

    /**
     * Native whiteboard entry points keyed by handle and whiteboard id. Callers here ignore the
     * int result except from WBGetToolboxType and WBDetectSelectText.
     */
    private native int WBActionBegin(long nativeHandle, String wbId, float x, float y);
    private native int WBActionClicked(long nativeHandle, String wbId, float x, float y);
    private native int WBActionRClicked(long nativeHandle, String wbId, float x, float y);
    private native int WBActionDClicked(long nativeHandle, String wbId, float x, float y);
    private native int WBActionMove(long nativeHandle, String wbId, float x, float y, float dx, float dy);
    private native int WBActionDrag(long nativeHandle, String wbId, float x, float y, float dx, float dy);
    private native int WBActionScroll(long nativeHandle, String wbId, float x, float y, float dx, float dy);
    private native int WBActionScale(long nativeHandle, String wbId, float factor, float focusX, float focusY);
    private native int WBActionEnd(long nativeHandle, String wbId, float x, float y);
    private native int WBActionCancel(long nativeHandle, String wbId);
    private native int WBGetToolboxType(long nativeHandle, String wbId);
    /**
     * Called only to fill the passed format object before text UI opens; its result is not
     * checked.
     */
    private native int WBGetTextFormat(long nativeHandle, String wbId, WBTextFormat textFormat);
    private native int WBDrawText(long nativeHandle, String wbId, WBTextObject textObject);
    private native int WBEditText(long nativeHandle, String wbId, WBTextObject textObject);
    /**
     * Compared with QResult.OK to decide whether x, y hit existing text, which is then expected in
     * textObject.
     */
    private native int WBDetectSelectText(long nativeHandle, String wbId, float x, float y, WBTextObject textObject);
}
