/*
 * Robolectric tests of the kiosk start-up paths. With "KioskMode" 1 the application is expected to
 * start KioskService and pulse one wake lock on screen off, and with 0 to start neither the
 * service nor a ScreenOffReceiver. KioskService is expected to start IndexForm over another
 * package's activity, and BootReceiver to start it on boot.
 */
package net.ixralix.mobkiosk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import net.ixralix.mobkiosk.IndexForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KioskModeTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    private void startApplication(int kioskMode) {
        // apply() updates the in-memory preferences at once, so a read during the onCreate call
        // right after already gets the mode, though the disk write is asynchronous.
        app.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE).edit().putInt("KioskMode", kioskMode).apply();
        // Robolectric already ran onCreate before the test, before the mode was stored, so it is
        // called again by hand.
        app.onCreate();
    }

    @Test
    public void kioskModeStartsTheServiceAndScreenOffPulsesTheWakeLock() {
        startApplication(1);
        // getNextStartedService removes and returns the oldest recorded startService intent.
        assertEquals(KioskService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is queued on the main looper; idling it runs the receiver before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // One acquire and a later release: the lock was taken exactly once and is not left held.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertTrue(!lock.isHeld());
    }

    @Test
    public void mobilePointStartsNoService() {
        startApplication(0);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver() instanceof ScreenOffReceiver));
    }

    @Test
    public void serviceBringsIndexFormBackOverAnotherApp() throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // setTasks decides what getRunningTasks returns, here a single task topped by another
        // package.
        shadowOf(am).setTasks(Collections.singletonList(top));
        app.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE).edit().putInt("KioskMode", 1).apply();

        ServiceController<KioskService> service = Robolectric.buildService(KioskService.class).create().startCommand(0, 1);
        Intent started = null;
        // Polls in real time, up to 50 tries of 100 ms (about 5 s), without idling the looper, and
        // stops at the first recorded activity.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        service.destroy();
        assertEquals(IndexForm.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootStartsIndexForm() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(IndexForm.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
