/*
 * Robolectric tests that the developer and security screens, opened from Settings buttons, store
 * their radio choices in the "ICANAPP" preferences: kioskModes sets KioskMode and doorLock sets
 * DoorLock. A Settings built after the choice is expected to show its KioskMode view at mode 2 and
 * hide it at mode 0.
 */
package net.ixralix.mobkiosk.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsModesTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);

    /** Clicks a Settings button and opens the screen it starts. */
    private Activity open(int buttonId, Class<? extends Activity> expected) {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(buttonId).performClick();
        // Builds the next screen from the intent the click recorded, so it gets the same extras a
        // real start would.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * index counts the group's children in layout order; the cast throws if that child is not a
     * RadioButton.
     */
    private static void choose(Activity screen, int groupId, int index) {
        ((RadioButton) ((RadioGroup) screen.findViewById(groupId)).getChildAt(index)).performClick();
    }

    @Test
    public void devModeSetsKioskModeAndSettingsShowsThePaymentTestAtTwo() {
        prefs.edit().putInt("ServiceMode", 1).apply();
        Activity devMode = open(R.id.updateDevMode, SettingsDevMode.class);
        choose(devMode, R.id.kioskModes, 2);
        // The default 0 differs from the expected 2, so a missing write fails.
        assertEquals(2, prefs.getInt("KioskMode", 0));

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.KioskMode).getVisibility());

        // Built directly, without the Settings click, to switch back to mode 0.
        choose(Robolectric.buildActivity(SettingsDevMode.class).setup().get(), R.id.kioskModes, 0);
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.KioskMode).getVisibility());
    }

    @Test
    public void secModeSetsDoorLock() {
        Activity secMode = open(R.id.updateSecMode, SettingsSecMode.class);
        choose(secMode, R.id.doorLock, 1);
        // Each default is the opposite of the expected value, 0 then 1, so each check fails if
        // nothing was stored.
        assertEquals(1, prefs.getInt("DoorLock", 0));
        choose(secMode, R.id.doorLock, 0);
        assertEquals(0, prefs.getInt("DoorLock", 1));
    }
}
