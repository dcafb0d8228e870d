package video.pano.rtc.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A device id that stays the same for this app: a random UUID made on first use and kept in
 * SharedPreferences. It holds no hardware identifier, so it needs no permission.
 */
public class DeviceUuid {
    private static final String PREFS_NAME = "RtcDeviceUuid";
    private static final String KEY_DEVICE_ID = "DeviceID";

    /**
     * Synchronized so that two first callers cannot store two different ids.
     */
    public static synchronized String getDeviceID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE_ID, null);
        if (StringUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            // apply writes in the background but updates the in-memory preferences at once, so a
            // later call in this process reads the same id.
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
