package net.ixralix.mobkiosk.settings;

import android.app.Activity;

public class SettingsLogs extends Activity {
}
