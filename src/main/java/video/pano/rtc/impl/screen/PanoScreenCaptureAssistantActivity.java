/*
 * An activity that asks the user for screen-capture consent. onCreate launches the system consent
 * intent. onActivityResult stores the granted Intent in ScreenCapturer.screenCaptureIntent,
 * reports the outcome to the static callback, and closes. The callback must be set before this
 * activity starts, or the outcome is not reported.
 */
package video.pano.rtc.impl.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import video.pano.rtc.impl.PLogger;

public class PanoScreenCaptureAssistantActivity extends Activity {

    private static final String TAG = "ScreenCapture";

    private static final int REQUEST_CODE = 100;

    /**
     * Static and set by the caller. When it is null, a granted intent is still stored but nobody
     * is told.
     */
    public static ScreenPermissionCallback mScreenPermissionCallback;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "Start screen capture activity error : " + e.getMessage());
            PLogger.e(TAG, "Start screen capture activity error : " + e.getMessage());
            // No result will come, so the request is reported as refused.
            if (mScreenPermissionCallback != null) {
                mScreenPermissionCallback.onScreenPermissionRequest(false);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean requestSuccess = false;
        // A cancel or an unexpected request code counts as refusal, and the returned data is then
        // not stored.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            ScreenCapturer.screenCaptureIntent = data;
            requestSuccess = true;
        }
        if (mScreenPermissionCallback != null) {
            mScreenPermissionCallback.onScreenPermissionRequest(requestSuccess);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes the activity close without a transition.
        overridePendingTransition(0, 0);
    }

}
