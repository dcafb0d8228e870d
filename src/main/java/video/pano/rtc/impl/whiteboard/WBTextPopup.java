package video.pano.rtc.impl.whiteboard;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * Popup form of WBTextDialog: the same edit box, shown where the caller anchors the popup. Every
 * way of closing it ends in the dismiss listener, which commits the text.
 */
public class WBTextPopup extends PopupWindow {
    private final WBTextObject mTextObject;
    private final EditText mEditText;
    private final int mX;
    private final int mY;

    public WBTextPopup(Context context, int x, int y, WBTextObject obj) {
        super(context);
        mTextObject = obj;
        mX = x;
        mY = y;
        // Shares the dialog's editor, so done on the keyboard dismisses the popup and so commits.
        mEditText = WBTextDialog.createEditor(context, obj, this::dismiss);
        setContentView(mEditText);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the keyboard types into it; a touch outside closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        // Shows the keyboard as soon as the popup gains focus.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * The typed text at the screen point the popup was opened for.
     */
    public WBTextObject getTextObject() {
        // x and y come from the constructor, not from where the popup was actually shown.
        mTextObject.text = mEditText.getText().toString();
        mTextObject.x = mX;
        mTextObject.y = mY;
        return mTextObject;
    }
}
