package video.pano.rtc.impl.whiteboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Text entry for the whiteboard's text tool: an edit box in a window placed at a screen point.
 * Every way of closing it (done, back, a touch outside) ends in the dismiss listener, which
 * commits the text.
 */
public class WBTextDialog extends Dialog {
    private final WBTextObject mTextObject;
    private final EditText mEditText;
    private final int mX;
    private final int mY;
    private OnDismissListener mOnDismissListener;

    public WBTextDialog(Context context, int x, int y, WBTextObject obj) {
        super(context);
        mTextObject = obj;
        mX = x;
        mY = y;
        // Must come before setContentView; a window feature requested after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Done on the keyboard closes the dialog and so commits, like any other way out.
        mEditText = createEditor(context, obj, this::dismiss);
        setContentView(mEditText);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        // Transparent and undimmed so only the edit box shows, with (x, y) counted from the
        // screen's top-left as getLocationOnScreen counts them.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setGravity(Gravity.TOP | Gravity.START);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = x;
        lp.y = y;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // Opens the keyboard with the dialog instead of waiting for a tap in the box.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Kept here rather than handed to Dialog, which would post it: dismiss() then commits the text
     * before it returns, while the board that opened the dialog is still attached.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    protected void onStop() {
        // dismiss stops the dialog, so the listener fires on every way of closing, inside the
        // dismiss call.
        super.onStop();
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this);
        }
    }

    /**
     * The typed text at the screen point the dialog was opened at.
     */
    public WBTextObject getTextObject() {
        // Overwrites the object passed in and returns that same object; x and y become the screen
        // point, replacing view pixels.
        mTextObject.text = mEditText.getText().toString();
        mTextObject.x = mX;
        mTextObject.y = mY;
        return mTextObject;
    }

    /**
     * Builds the edit box styled from the text's format and pre-filled with its text (when
     * editing); "done" on the keyboard runs onDone. Shared with WBTextPopup.
     */
    static EditText createEditor(Context context, WBTextObject obj, Runnable onDone) {
        EditText editText = new EditText(context);
        // A one-line text class makes the keyboard offer "done".
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Other actions return false, so the editor's default handling still runs.
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            onDone.run();
            return true;
        });
        // Keeps an empty box about six characters wide, so there is something to type into.
        editText.setMinEms(6);
        WBTextFormat format = obj.format;
        // Raw pixels, so density and the user's font scale do not resize it again.
        if (format.fontSize > 0) editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, format.fontSize);
        if (format.color != 0) editText.setTextColor(format.color);
        editText.setTypeface(Typeface.DEFAULT,
                (format.bold ? Typeface.BOLD : 0) | (format.italic ? Typeface.ITALIC : 0));
        if (obj.text != null) {
            editText.setText(obj.text);
            // Cursor at the end, so typing continues the existing text.
            editText.setSelection(obj.text.length());
        }
        editText.requestFocus();
        return editText;
    }
}
