/*
 * Checks MainActivity's first screen: with a network its visible texts include both Point and
 * Wallet, and with the active network info cleared its status text is the noConnection string.
 */
package net.ixralix.mobkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import net.ixralix.mobkiosk.host.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void withNetworkTheFirstScreenOffersPointOrWallet() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Screens.visibleTexts gathers the texts shown under the decor view; the list goes into
        // the failure message.
        List<String> texts = Screens.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Point"));
        assertTrue(texts.toString(), texts.contains("Wallet"));
    }

    @Test
    public void withoutNetworkItSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info before the activity is built makes it start as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.txtResponseId);
        assertEquals(activity.getString(R.string.noConnection), status.getText().toString());
    }
}
