/*
 * Checks SystemUtils battery, log-directory, debug and root helpers, DeviceUuid and LooperUtils
 * against a Robolectric device, once with what each helper needs and once without. Battery state
 * arrives by sticky broadcast, permissions by editing the package info, and root signs through
 * ShadowBuild. The looper test runs real HandlerThreads to see which posted work survives a quit.
 */
package video.pano.rtc.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import video.pano.rtc.impl.GlobalRef;

/** The system, looper and device-id helpers the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void systemHelpersReadTheDevice() {
        // Both helper tests initialise GlobalRef with the application before calling any helper.
        GlobalRef.init(app);
        // Level 37 of scale 50 gives 37 * 100 / 50 = 74, shown as "74 %".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals("74 %", SystemUtils.battery());

        // With WRITE_EXTERNAL_STORAGE granted, the log directory is "log" under the external files
        // dir.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        assertEquals(app.getExternalFilesDir("log").getAbsolutePath(), SystemUtils.defaultLogDir(app));

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(SystemUtils.isAppDebug(app));

        // Build tags "test-keys" alone are enough for isRooted to return true here.
        ShadowBuild.setTags("test-keys");
        assertTrue(SystemUtils.isRooted());
        assertEquals(DeviceUuid.getDeviceID(app), DeviceUuid.getDeviceID(app));
        // Throws unless the id is a UUID string, failing the test.
        UUID.fromString(DeviceUuid.getDeviceID(app));
    }

    @Test
    public void systemHelpersFallBackWhenTheDeviceLacksSomething() {
        GlobalRef.init(app);
        // With no battery broadcast, and then with one lacking a scale, the battery text falls
        // back to "--".
        assertEquals("--", SystemUtils.battery());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37));
        assertEquals("--", SystemUtils.battery());

        // Without the storage permission the log directory is the private app dir "log".
        assertEquals(app.getDir("log", Context.MODE_PRIVATE).getAbsolutePath(), SystemUtils.defaultLogDir(app));
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(SystemUtils.isAppDebug(app));

        assertFalse(SystemUtils.isRooted());
        // Test keys together with this emulator model give false.
        ShadowBuild.setTags("test-keys");
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        assertFalse(SystemUtils.isRooted());
    }

    @Test
    public void loopersQuitAfterWhatIsQueuedAndDropWhatIsDelayed() throws Exception {
        List<String> ran = new ArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        HandlerThread thread = new HandlerThread("quit");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // The first task blocks until release, so quit is called while "queued" still waits in the
        // queue.
        handler.post(() -> awaitQuietly(release));
        handler.post(() -> ran.add("queued"));
        LooperUtils.quit(handler);
        release.countDown();
        // Waits at most five seconds so a looper that never quits cannot hang the test.
        thread.join(5000);

        HandlerThread safe = new HandlerThread("safe");
        safe.start();
        Handler safeHandler = new Handler(safe.getLooper());
        // Delayed a minute, so it is still pending when quitSafely runs and is expected to be
        // dropped.
        safeHandler.postDelayed(() -> ran.add("delayed"), 60_000);
        LooperUtils.quitSafely(safeHandler);
        HandlerThread safeLooper = new HandlerThread("safeLooper");
        safeLooper.start();
        new Handler(safeLooper.getLooper()).postDelayed(() -> ran.add("delayed"), 60_000);
        LooperUtils.quitSafely(safeLooper.getLooper());
        safe.join(5000);
        safeLooper.join(5000);
        // Expected not to throw on a null handler.
        LooperUtils.quit(null);

        assertFalse(thread.isAlive() || safe.isAlive() || safeLooper.isAlive());
        // Only the already-queued task ran; neither delayed task did.
        assertEquals(Arrays.asList("queued"), ran);
    }

    /**
     * Keeps the thread's interrupt flag set if the wait is interrupted.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
