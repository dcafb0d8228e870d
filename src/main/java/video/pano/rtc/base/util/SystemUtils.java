/*
 * Static Android helpers that read app flags from the manifest, choose a log directory, guess
 * whether the device is rooted or an emulator, report the battery level, and log the
 * power-whitelist and permission status through PLogger. Most methods take a Context directly.
 * battery() instead reads GlobalRef.applicationContext, so GlobalRef.init must have run first. No
 * mutable state is kept between calls.
 */
package video.pano.rtc.base.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

import video.pano.rtc.impl.GlobalRef;
import video.pano.rtc.impl.PLogger;

public class SystemUtils {

    public static boolean isAppDebug(Context context) {
        Checker.checkNotNull(context);
        // The flags field is a bitmask, so the result is nonzero only when the debuggable bit is
        // set.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static boolean isLargeHeap(Context context) {
        Checker.checkNotNull(context);
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    /**
     * get default log dir
     */
    public static String defaultLogDir(Context context) {
        File extPath = context.getExternalFilesDir("log");
        // The external "log" directory is used only when it exists and write permission is
        // granted. Otherwise the app-private internal directory is used. PLogger.initLogger makes
        // the same choice.
        if (extPath == null || PackageManager.PERMISSION_DENIED ==
                context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        context.getPackageName())) {
            extPath = context.getDir("log", Context.MODE_PRIVATE);
        }
        return extPath.getAbsolutePath();
    }

    public static boolean isRooted() {
        boolean runningOnEmulator = runningOnEmulator();

        String buildTags = Build.TAGS;
        // The test-keys tag is ignored on emulators, but a Superuser.apk in /system/app counts as
        // root on any device.
        if (!runningOnEmulator && buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        File file = new File("/system/app/Superuser.apk");
        if (file.exists()) {
            return true;
        }

        file = new File("/system/xbin/su");
        if (!runningOnEmulator && file.exists()) {
            return true;
        }

        return false;
    }

    /**
     * This is a string heuristic on build properties. Any one substring match, such as a model
     * containing "sdk", is enough.
     */
    private static boolean runningOnEmulator() {
        if (StringUtils.isNotEmpty(Build.MODEL) && Build.MODEL.toLowerCase().contains("sdk")) {
            return true;
        }

        if (StringUtils.isNotEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toLowerCase().contains("unknown")) {
            return true;
        }

        if (StringUtils.isNotEmpty(Build.DEVICE) && Build.DEVICE.toLowerCase().contains("generic")) {
            return true;
        }

        return false;
    }

    public static String battery() {
        String ret = "--";
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky broadcast only returns the last battery
        // intent; nothing stays registered.
        Intent batteryIntent = GlobalRef.applicationContext.registerReceiver(null, ifilter);
        if (batteryIntent != null) {
            int rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // A missing scale leaves "--". For example, level 37 on scale 50 gives 37*100/50 = 74,
            // formatted as "74 %".
            if (scale != -1) {
                int batteryLevel = rawLevel * 100 / scale;
                ret = String.format(Locale.US, "%d %%", batteryLevel);
            }
        }
        return ret;
    }

    public static void checkIsInPowerWhiteList(Context context) {
        Checker.checkNotNull(context);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean ignoringBatteryOptimizations = false;
        // isIgnoringBatteryOptimizations exists from API 23. Below that, or without a
        // PowerManager, nothing is logged.
        if (Compatibility.runningOnMarshmallowOrHigher() && powerManager != null) {
            ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            if (!ignoringBatteryOptimizations) {
                PLogger.w("PanoRtc", "app is not on the device's power whitelist, please refer to https://goo.gl/FE5SeB");
            } else {
                PLogger.i("PanoRtc", "app is on the device's power whitelist");
            }
        }
    }

    public static void checkSelfPermission(Context context) {
        List<String> permissionMiss = SystemPermissionUtils.checkPermission(context);
        // An empty list logs one info line. Otherwise each non-empty missing permission name is
        // logged at error level.
        if (permissionMiss.isEmpty()) {
            PLogger.i("PanoRtc", "Permission is OK");
        } else {
            for (String p : permissionMiss) {
                if (!StringUtils.isEmpty(p)) {
                    PLogger.e("PanoRtc", "Permission miss : " + p);
                }
            }
        }
    }

}
