/*
 * Launches IndexForm as a new task for any broadcast this receiver gets, without checking the
 * action. The NEW_TASK flag is required when starting an activity from a receiver context.
 */
package net.ixralix.mobkiosk.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.ixralix.mobkiosk.IndexForm;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("KioskService", "try to boot...");
		Intent intentMain = new Intent(context, IndexForm.class);
		intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentMain);
	}	
}
