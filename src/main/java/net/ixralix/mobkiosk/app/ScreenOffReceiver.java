/*
 * Turns the screen straight back on each time it goes off while the KioskMode preference is
 * positive, by briefly taking the application's shared wake lock.
 */
package net.ixralix.mobkiosk.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

public class ScreenOffReceiver extends BroadcastReceiver {

    SharedPreferences prefs;

    private void pulseWakeLock(MyApplication myApp) {
        final PowerManager.WakeLock wakeLock = myApp.getWakeLock();
		// A lock still held is released first, so the acquire and release below leave it not held.
		// ACQUIRE_CAUSES_WAKEUP makes the acquire wake the screen.
		if (wakeLock.isHeld()) {
            Log.d("KioskService", "try to wakeLock.release()...");
			wakeLock.release();
		}
        wakeLock.acquire();
        wakeLock.release();
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

            MyApplication myApp = ((MyApplication) context.getApplicationContext());
            prefs = myApp.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
            int kioskMode = prefs.getInt("KioskMode", 0);

            if (kioskMode > 0) {
                pulseWakeLock(myApp);
            }
        }
    }
}
