/*
 * Java front end to a native logger. The i/w/e/d methods pass a level to printLog, and ni/nw/ne/nd
 * pass the same levels to printLog2. initLogger picks a log directory, remembers it, and hands it
 * to the native initLogger. flush forwards to flushLog. The only Java-side state is the remembered
 * path.
 */
package video.pano.rtc.impl;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class PLogger {
    /**
     * Log level
     */
    private static final int kLogLevelDebug = 0;
    /**
     * These integers are what the native print calls receive; severity rises from debug 0 to fatal
     * 4.
     */
    private static final int kLogLevelInfo = 1;
    private static final int kLogLevelWarn = 2;
    private static final int kLogLevelError = 3;
    private static final int kLogLevelFatal= 4;

    /**
     * Log interface
     */
    public static void i(String tag, String message) {
        printLog(kLogLevelInfo, tag, message);
    }

    public static void w(String tag, String message) {
        printLog(kLogLevelWarn, tag, message);
    }

    public static void e(String tag, String message) {
        printLog(kLogLevelError, tag, message);
    }

    public static void d(String tag, String message) {
        printLog(kLogLevelDebug, tag, message);
    }

    public static void ni(String tag, String message) {
        printLog2(kLogLevelInfo, tag, message);
    }

    public static void nw(String tag, String message) {
        printLog2(kLogLevelWarn, tag, message);
    }

    public static void ne(String tag, String message) {
        printLog2(kLogLevelError, tag, message);
    }

    public static void nd(String tag, String message) {
        printLog2(kLogLevelDebug, tag, message);
    }

    /**
     * Holds the directory last passed to native init; it stays null until initLogger(Context)
     * runs.
     */
    private static String sLogPath;

    public static void initLogger(Context context){
        File extPath = context.getExternalFilesDir("log");
        if (extPath == null || PackageManager.PERMISSION_DENIED ==
                context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        context.getPackageName())) {
            extPath = context.getDir("log", Context.MODE_PRIVATE);
        }
        String logPath = extPath.getAbsolutePath();
        // Native init is repeated only when the chosen directory changes. For example, a grant of
        // storage permission after a first call moves logging from the internal directory to the
        // external one, while repeat calls with the same result do nothing.
        if (sLogPath == null || !sLogPath.equals(logPath)) {
            sLogPath = logPath;
            initLogger(logPath);
        }
    }

    public static String getLogPath() {
        return sLogPath;
    }

    public static void flush() {
        flushLog();
    }

    private static native void initLogger(String logPath);
    private static native void printLog(int level, String tag, String message);
    private static native void printLog2(int level, String tag, String message);
    private static native void flushLog();
}
