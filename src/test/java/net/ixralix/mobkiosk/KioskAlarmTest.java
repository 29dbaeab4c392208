/*
 * Tests the sample ticket from Settings, the door alarm KioskService raises over a KioskController
 * USB device, and the update download IndexForm starts. poll() seeds KioskMode 2, DoorLock and a
 * payment id, attaches the controller, makes IndexForm the top task, runs the service and waits up
 * to waitMs for both a notification and a started activity. The alarm tests differ only in those
 * three inputs or in the controller's first frame, and a notification must always come paired with
 * an Encashment start.
 */
package net.ixralix.mobkiosk;

import static net.ixralix.mobkiosk.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import net.ixralix.mobkiosk.app.KioskService;
import net.ixralix.mobkiosk.host.usb.KioskController;
import net.ixralix.mobkiosk.host.usb.StandInUsbDevice;
import net.ixralix.mobkiosk.settings.Encashment;
import net.ixralix.mobkiosk.util.KioskUtil;
import net.ixralix.mobkiosk.util.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Issue 8's sample ticket (job 3), door alarm (job 5) and update check (job 8). */
@RunWith(RobolectricTestRunner.class)
public class KioskAlarmTest {
    /**
     * controller and waitMs are per test and may be replaced before poll() is called.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private KioskController controller = new KioskController();
    /**
     * Bound in milliseconds on waiting for one poll; tests expecting no alarm spend the whole
     * wait.
     */
    private long waitMs = 2500;

    @Test
    public void job3_sampleTicketShowsTheReceiptAndItsQrCode() {
        // One IAM service saved as JSON under myServices, which the sample ticket names.
        prefs().edit().putString("myServices",
                new Gson().toJson(List.of(new ServiceInfo(100, "IAM", "", "", 5.0, 1200.0, "")))).apply();
        // Pressing sampleTicket shows a dialog with the fixed ticket text for that service and a
        // QR bitmap.
        click(open(Settings.class), R.id.sampleTicket);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(R.id.eTicket)).getText().toString()
                .contains("Paiement des services IAM\n*2 Heures Jawal\nSubscriber: 0611223344\n"));
        assertNotNull(((BitmapDrawable) ((ImageView) d.findViewById(R.id.barcode)).getDrawable()).getBitmap());
    }

    /** Runs KioskService over the controller stand-in (IndexForm on top) for one poll; its DoorOpen
     *  notification or null. An alarm also opens Encashment, checked here with its caution dialog. */
    private Notification poll(int doorLock, boolean doorOpen, long paymentId) {
        // A payment id of 0 means no payment in progress; any other id holds the alarm back.
        prefs().edit().putInt("KioskMode", 2).putInt("DoorLock", doorLock).putLong("id", paymentId).apply();
        controller.doorOpen = doorOpen;
        StandInUsbDevice.attach(controller);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, IndexForm.class);
        // IndexForm is set as the top activity of the only running task during the poll.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service polls on its own thread, so the loop below waits in real time with sleeps
        // rather than idling the main looper.
        ServiceController<KioskService> service = Robolectric.buildService(KioskService.class).create().startCommand(0, 1);
        try {
            long end = System.currentTimeMillis() + waitMs;
            // Stops early once both a notification and a started activity exist, otherwise when
            // waitMs runs out.
            while ((shadowOf(nm).size() == 0 || shadowOf(app).peekNextStartedActivity() == null)
                    && System.currentTimeMillis() < end) Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            // Destroying in finally stops the service's polling even if the wait is interrupted,
            // so it does not run into the next test.
            service.destroy();
        }
        Notification n = shadowOf(nm).getNotification(0);
        Intent started = shadowOf(app).getNextStartedActivity();
        // A notification without an Encashment start, or the reverse, fails here.
        assertEquals(n == null, started == null);
        if (n != null) {
            // The intent carries OpenDoor "1"; building Encashment from it must show the caution
            // dialog.
            assertEquals("1", started.getStringExtra("OpenDoor"));
            Robolectric.buildActivity(Encashment.class, started).setup();
            Dialog caution = ShadowDialog.getLatestDialog();
            assertTrue(caution.isShowing() && caution.findViewById(R.id.caution) != null);
        }
        return n;
    }

    @Test
    public void job5_openDoorPostsTheAlarmAndOpensEncashment() {
        // Lock on, door open and no payment: the notification text must be the DoorOpen string.
        assertEquals(app.getString(R.string.DoorOpen), poll(1, true, 0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aShortStatusFrameLeavesTheAlarmPolling() {
        // The first frame received is answered by sending a five-byte frame on port 1 instead of
        // being handled; every later frame goes to the normal handler, so the first poll sees a
        // short frame and the second a full one.
        controller = new KioskController() { // its first status frame comes cut short
            boolean cut;
            @Override
            protected void received(int port, byte[] c) {
                if (cut) super.received(port, c);
                else send(1, (byte) 'S', (byte) '?', (byte) 0, (byte) 0, (byte) 0);
                cut = true;
            }
        };
        // 4500 ms leaves room for the second poll that carries the alarm.
        waitMs = 4500; // the alarm comes with the second poll
        assertNotNull(poll(1, true, 0));
    }

    @Test
    public void closedDoorGivesNoAlarm() {
        // Each of this and the next two tests turns off one of the three conditions and expects no
        // alarm.
        assertNull(poll(1, false, 0));
    }

    @Test
    public void doorLockOffGivesNoAlarm() {
        assertNull(poll(0, true, 0));
    }

    @Test
    public void paymentInProgressGivesNoAlarm() {
        assertNull(poll(1, true, 7));
    }

    @Test
    public void job8_updateCheckDownloadsTheNewerApk() {
        // fresh() is called here to start the server that serves the update.
        fresh();
        File apk = new File(Environment.getExternalStorageDirectory(), "download/update.apk");
        prefs().edit().putInt("PointId", 25000).apply();
        open(IndexForm.class); // ready: the monitoring call and the update check
        // The expected checksum is that of target/resources.ap_, which the server offers as the
        // newer version; the test waits until download/update.apk has the same MD5.
        String served = KioskUtil.fileMd5("target/resources.ap_"); // the stand-in's version 2
        until(() -> served.equals(KioskUtil.fileMd5(apk.getPath())));
        // The install intent needs the app's and the apk's signatures, which the host has not.
    }
}
