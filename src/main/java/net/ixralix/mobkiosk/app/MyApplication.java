/*
 * Sets up kiosk behavior when the app process starts: if the KioskMode preference is positive, it
 * registers the screen-off receiver and starts KioskService. It also holds the single shared wake
 * lock that ScreenOffReceiver uses to turn the screen back on.
 */
package net.ixralix.mobkiosk.app;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

public class MyApplication extends Application {
    private ScreenOffReceiver screenReceiver;
    private PowerManager.WakeLock wakeLock;
    private SharedPreferences prefs;

    private static MyApplication instance;

    private void registerScreenReceiver() {
        // Screen-off broadcasts reach only receivers registered at run time, so registration is
        // done in code.
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenOffReceiver();
        registerReceiver(screenReceiver, theFilter);
    }

    private void startKioskService() {
        Log.d("KioskService", "try to startKioskService()...");
        startService(new Intent(this, KioskService.class));
    }

    public PowerManager.WakeLock getWakeLock() {
		// Created on first use and reused afterward.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "net.ican.mobkiosk:wakeup");
		}
        return wakeLock;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        prefs = instance.getSharedPreferences("ICANAPP", MODE_PRIVATE);
        int kioskMode = prefs.getInt("KioskMode", 0);

        if (kioskMode > 0) {
            registerScreenReceiver();
            startKioskService();
        }
    }
}
