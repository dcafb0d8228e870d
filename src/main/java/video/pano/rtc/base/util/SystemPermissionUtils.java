package video.pano.rtc.base.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the permissions the SDK needs that the user has to grant and has not granted yet.
 */
public class SystemPermissionUtils {

    /**
     * Returns the missing permissions, empty when all are granted. Write access to external storage
     * is asked for only below Android 10: from then on scoped storage gives the app its own
     * directories without it, and newer releases never grant it.
     */
    public static List<String> checkPermission(Context context) {
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.CAMERA);
        needed.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Built fresh on each call, in the order of needed, so callers may change it or pass it
        // straight to a permission request.
        List<String> missing = new ArrayList<>();
        for (String p : needed) {
            // checkPermission with our own pid/uid works on every API level, unlike
            // checkSelfPermission (API 23).
            if (context.checkPermission(p, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        // Empty, never null, when everything is granted.
        return missing;
    }
}
