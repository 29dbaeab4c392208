/*
 * Shows the payment log from the app's files directory, keeping SettingsDevMode's navigation by
 * overriding only show().
 */
package net.ixralix.mobkiosk.settings;

import android.widget.TextView;

import net.ixralix.mobkiosk.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Shows the payment log that KioskUtil.appendLog writes in the app's files, newest last. */
public class SettingsLogs extends SettingsDevMode {
    public static final String LOG_FILE = "payments.log";

    @Override
    protected void show() {
        setContentView(R.layout.settingslogs);
        File log = new File(getFilesDir(), LOG_FILE);
        String text = "";
        try {
            // With no log file yet, the screen stays empty; a read failure shows the exception's
            // text instead.
            if (log.exists()) text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        } catch (IOException e) {
            text = e.toString();
        }
        ((TextView) findViewById(R.id.logText)).setText(text);
    }
}
