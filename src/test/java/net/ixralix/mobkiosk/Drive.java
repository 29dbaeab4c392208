package net.ixralix.mobkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.ixralix.mobkiosk.host.server.Server;
import net.ixralix.mobkiosk.util.PaymentDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Drives the app's screens as a user would against the server stand-in, and reads the SMS it logs. */
final class Drive {
    private static int logRead;

    private Drive() {}

    /** Each test: a fresh device (its id set, no database helper left from the last test), the
     *  stand-in running and back at its seed; only SMS logged from now on are read. */
    static void fresh() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ReflectionHelpers.setStaticField(PaymentDatabase.class, "instance", null);
        Server.ensureStarted();
        Server.reset();
        logRead = log().length();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ICANAPP", 0);
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void clickText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            v.performClick();
            idle();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickText(((ViewGroup) v).getChildAt(i), text);
        }
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses the PIN pad's digit buttons. */
    static void pin(Activity a, String digits) {
        for (char c : digits.toCharArray()) click(a, a.getResources().getIdentifier("button" + c, "id", a.getPackageName()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background requests run and their results reach the screen until done holds (at most 20 s). */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The next activity the app starts, which must be of class c. */
    static Intent started(Class<?> c) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The code at the end of the next SMS the stand-in sends to phone. */
    static String sms(String phone) {
        Matcher m = Pattern.compile("^SMS to " + phone + ": .*?([0-9]{4})$", Pattern.MULTILINE).matcher("");
        until(() -> {
            String log = log();
            return m.reset(log).region(logRead, log.length()).find();
        });
        logRead = m.end();
        return m.group(1);
    }

    /** Opens a service's form from the hub, fills it and submits it. */
    static void submit(IndexForm hub, String service, String number, String amount) {
        clickText(hub.findViewById(R.id.services), service);
        type(hub, R.id.Par1, number);
        type(hub, R.id.Amount, amount);
        click(hub, R.id.Submit);
    }

    /** The ConfirmDialog a checked payment opens. */
    static Dialog confirmDialog() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A device set up for a point (serviceMode 1) or a wallet (0): the app asks only the PIN, then IndexForm. */
    static void login(int serviceMode, int pointId, String walletId, String pin) {
        prefs().edit().putInt("ServiceMode", serviceMode).putInt("PointId", pointId).putString("WalletId", walletId).apply();
        pin(launch(null), pin);
        started(IndexForm.class);
    }

    private static String log() {
        try {
            return new String(Files.readAllBytes(Server.LOG.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
