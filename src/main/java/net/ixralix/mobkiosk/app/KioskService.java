/*
 * Runs as a started service whose worker thread wakes every two seconds to keep the kiosk app in
 * front and, on a door-lock setup, to poll a USB unit for the door state. onStartCommand must run
 * first: it sets up the context, preferences, the two-byte command and the alert notification that
 * checkDoor later uses. checkDoor relaunches IndexForm when another package is on top. When the
 * settings ask for door checking, it opens the USB channel once, sends the command through
 * exchange and, on a door-open reply, posts the alert and opens Encashment. onDestroy clears the
 * running flag so the loop ends and the service stops itself.
 */
package net.ixralix.mobkiosk.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.ixralix.mobkiosk.IndexForm;
import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.usb.SspUsbConnection;
import net.ixralix.mobkiosk.settings.Encashment;
import net.ixralix.mobkiosk.util.KioskUtil;

public class KioskService extends Service {
    /**
     * Pause between door checks, 2000 ms.
     */
    private static final long CHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2);

    /**
     * Copies of the KioskMode and DoorLock preferences, reread on every check so a changed setting
     * takes effect within one interval.
     */
    int kioskMode;
    int doorLock;
    /**
     * Built once in onStartCommand; it opens Encashment with the extra OpenDoor set to "1", either
     * directly or from the notification.
     */
    Intent encashmentIntent;
    SharedPreferences prefs;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    UsbManager usbManager;
    UsbDevice usbDevice;
    /**
     * Created for the first matching device and then reused by every later check; null until then.
     */
    SspUsbConnection usbChannel;

    private Thread worker = null;
    private Context context = null;
    /**
     * Set by onStartCommand and cleared by onDestroy; the worker reads it after each sleep to
     * decide whether to stop.
     */
    private boolean running = false;
    /**
     * Becomes true after initUsbChannel, so the port settings are applied only on the first poll.
     */
    boolean initialized = false;

    /**
     * command holds the two bytes sent on each poll and is filled in onStartCommand; response is
     * replaced by each exchange result and may become null.
     */
    byte[] command = new byte[2];
    byte[] response = new byte[17];

    /**
     * Latches true the first time any USB device is listed and is not cleared anywhere in this
     * class.
     */
    boolean deviceAttached = false;
    boolean debugLogging = false;

    /**
     * An interrupt only cuts the pause short and is otherwise ignored.
     */
    public static void sleepMs(int val) {
        try {
            Thread.sleep(val);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Returns a new array with A's bytes followed by B's; inputs of 10 and 7 bytes give 17.
     * Neither input may be null.
     */
    public static byte[] concat(byte[] A, byte[] B) {
        int aLen = A.length;
        int bLen = B.length;
        byte[] C = new byte[aLen + bLen];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    /**
     * Runs once per worker pass. Any positive kiosk mode keeps the app in front, while door
     * polling needs mode 2, DoorLock 1, a zero id and an attached device.
     */
    private void checkDoor() {
        if (usbManager.getDeviceList() != null && !usbManager.getDeviceList().isEmpty()) {
            deviceAttached = true;
        }

        kioskMode = prefs.getInt("KioskMode", 0);
        doorLock = prefs.getInt("DoorLock",0);
        long id = prefs.getLong("id",0);

        if (kioskMode > 0) {
            if (isOtherAppForeground()) {
                restoreApp();
            }

            if (deviceAttached && kioskMode == 2 && doorLock == 1 && id == 0) {
                usbDevice = KioskUtil.findUsbDevice("CA", context);

                // Only a device with product id 9254 is polled.
                if (usbDevice != null && usbDevice.getProductId() == 9254) {
                    if (usbChannel == null) {
                        usbChannel = SspUsbConnection.create(usbDevice, usbManager.openDevice(usbDevice), 1);
                    }

                    if (usbChannel != null) {
                        if (!initialized) {
                            initialized = initUsbChannel();
                        }
                        response = exchange(command);

                        // A reply that echoes both command bytes and has 1 at byte 11 counts as
                        // door open; a shorter reply does not.
                        if (response != null && response.length > 11 && response[0] == 0x53 && response[1] == 0x3F && response[11] == 1) {
                            ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
                            List<RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
                            Log.d("KioskService", "Door open!");

                            // The fixed id 0 makes a repeated alert replace the earlier one
                            // instead of stacking.
                            notificationManager.notify(0, notificationBuilder.build());

                            // Encashment is started only when it is not already the top activity,
                            // so a door left open does not restart it every two seconds.
                            if (!(taskInfo.get(0).topActivity.getClassName().equals("net.ixralix.mobkiosk.settings.Encashment"))) {
                                startActivity(encashmentIntent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the package of the top activity in the most recent task with this app's package;
     * true means another app is showing.
     */
    private boolean isOtherAppForeground() {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> taskInfo = manager.getRunningTasks(1);

        ComponentName componentInfo = taskInfo.get(0).topActivity;
        return !(context.getApplicationContext().getPackageName().equals(componentInfo.getPackageName()));
    }


    /**
     * NEW_TASK is needed because the start comes from a service context.
     */
    private void restoreApp() {
        Log.i("KioskService", "try to restoreApp..'");

        Intent intentMain = new Intent(context, IndexForm.class);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intentMain);
    }

    /**
     * Formats each byte as two hex digits and a space, so {0x0A, 0xFF} becomes "0A FF ", and null
     * gives an empty string. Output is written only when debugLogging is true.
     */
    public void logBytes(String tag, byte[] data) {
        String toLog = "";
        if (data != null) {
            for (byte b : data) {
                toLog += String.format("%02X ", b);
            }
        }
        if (debugLogging) {
            Log.d("usb", "dg6 toLog: " + tag + ": " + toLog);
        }
    }

    /**
     * Sets 115200 baud, parity 0 and one stop bit, and always reports success.
     */
    public boolean initUsbChannel() {
        usbChannel.setBaudRate(115200);
        usbChannel.setParity(0);
        usbChannel.setStopBits(1);
        return true;
    }

    // Sends the data and collects the reply for up to one second.
    public byte[] exchange(byte[] data) {
        // remaining drops by the bytes written, but a retry resends the whole buffer. A 2-byte
        // command written as 1 byte leaves 1, and the 2-byte resend takes it to -1, which ends the
        // loop.
        int remaining = data.length;
        int result = 0;

        logBytes("sendData ", data);

        do {
            try {
                result = usbChannel.connection.bulkTransfer(usbChannel.outEndpoint, data, data.length, 500);
                // A failed write (negative result) ends the writing; a short write sends the whole
                // buffer again from the start after 10 ms.
                if (result < 0) break;
                remaining -= result;

                if (result < data.length) {
                    sleepMs(10);
                }

            } catch (Exception e) {
                Log.d("KioskService", "write failed: " + e.toString());
                break;
            }
        } while (remaining > 0);

        byte[] respData = null;
        byte[] packetBuffer = null;

        // Gives the device 120 ms to prepare its reply before the first read.
        sleepMs(120);

        // The one-second deadline is tested after each attempt, and each read waits up to 250 ms.
        long deadline = System.currentTimeMillis() + 1000;
        do {
            try {
                // A fresh 17-byte buffer is used for each read, and only the bytes received are
                // appended, so reads of 10 and 7 bytes build one 17-byte reply.
                packetBuffer = new byte[17];
                result = usbChannel.connection.bulkTransfer(usbChannel.inEndpoint, packetBuffer, packetBuffer.length, 250);

                if (result > 0) {

                    byte[] newBuffer = new byte[result];
                    System.arraycopy(packetBuffer, 0, newBuffer, 0, result);

                    if (respData == null) respData = newBuffer;
                    else respData = concat(respData, newBuffer);

                    // Reading stops early once at least 17 bytes are held and the first is
                    // non-zero; otherwise it runs to the deadline. Null is returned if nothing
                    // arrives.
                    if (respData.length > 16 && respData[0] != 0) {
                        break;
                    }
                }

                sleepMs(10);
            } catch (Exception e) {
                Log.d("KioskService", " read failed: " + e.toString());
                break;
            }
        } while (System.currentTimeMillis() < deadline);

        logBytes("data ", respData);
        return respData;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; clients only start it.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("KioskService", "Stopping service 'KioskService'");
        // The worker sees this only after its current sleep, then calls stopSelf.
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("KioskService", "Starting service 'KioskService'");
        running = true;
        context = this;
        // The same preferences file that MyApplication and ScreenOffReceiver read.
        prefs = context.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The bytes that checkDoor sends, and expects echoed at the start of the reply.
        command[0] = (byte) 0x53;
        command[1] = (byte) 0x3F;

        encashmentIntent = new Intent(context, Encashment.class);
        encashmentIntent.putExtra("OpenDoor", "1");
        encashmentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        encashmentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets a tap on the notification open Encashment only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, encashmentIntent, PendingIntent.FLAG_ONE_SHOT);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(context.getResources().getString(R.string.DoorLockAlert))
                .setContentText(context.getResources().getString(R.string.DoorOpen))
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());

        // Android reads the pattern as a delay and then alternating on and off: wait 1 s, vibrate
        // 1 s, pause 1 s, vibrate 1 s, pause 1 s. The light is red, 3 s on and 3 s off.
        long[] pattern = {1000, 1000, 1000, 1000, 1000};
        notificationBuilder.setVibrate(pattern);
        notificationBuilder.setLights(Color.RED, 3000, 3000);
        notificationBuilder.setSound(alarmSound);

        // Polling runs off the main thread because exchange blocks on USB transfers and sleeps; an
        // interrupt only ends the current sleep early.
        worker = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    checkDoor();

                    try {
                        Thread.sleep(CHECK_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        Log.i("KioskService", "Thread interrupted: 'KioskService'");
                    }

                    if (!running) {
                        break;
                    }
                }
                stopSelf();
            }
        });

        worker.start();
        // Asks the system to restart the service after it is killed and to pass the last intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }
}
