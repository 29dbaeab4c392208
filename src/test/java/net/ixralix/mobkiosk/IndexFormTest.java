/*
 * Drives the IndexForm hub end to end under Robolectric, from a form's submit through the check,
 * the confirm dialog and the pay to the State stored for that payment. Each test starts from
 * Drive.fresh() and a PIN login as point 25001, then builds its own IndexForm to work on. The "id"
 * preference the app saves after a submit links the hub to its row in the Payments table, and
 * state() and paid() read that row once the answer has reached the screen. Other tests attach USB
 * devices for KioskMode 2 cash intake, wait for the notifications the monitoring call posts, and
 * follow the screens the hub's buttons start.
 */
package net.ixralix.mobkiosk;

import static net.ixralix.mobkiosk.Drive.click;
import static net.ixralix.mobkiosk.Drive.confirmDialog;
import static net.ixralix.mobkiosk.Drive.login;
import static net.ixralix.mobkiosk.Drive.prefs;
import static net.ixralix.mobkiosk.Drive.started;
import static net.ixralix.mobkiosk.Drive.submit;
import static net.ixralix.mobkiosk.Drive.text;
import static net.ixralix.mobkiosk.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixralix.mobkiosk.host.usb.Dg600f;
import net.ixralix.mobkiosk.host.usb.SspBillValidator;
import net.ixralix.mobkiosk.host.usb.StandInUsbDevice;
import net.ixralix.mobkiosk.settings.Encashment;
import net.ixralix.mobkiosk.settings.SettingsLogs;
import net.ixralix.mobkiosk.util.KioskUtil;
import net.ixralix.mobkiosk.util.PaymentDatabase;
import net.ixralix.mobkiosk.util.Reading;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndexFormTest {
    /**
     * The hub the test drives; the monitoring test swaps it for a new one after each payment,
     * because the previous one is left showing its result.
     */
    private IndexForm hub;

    /**
     * fresh() must come first so the device id, a new database helper and the server's reset state
     * are in place before login; login only checks that IndexForm was started, so a separate
     * IndexForm is built here to drive.
     */
    @Before
    public void loggedIn() {
        Drive.fresh();
        login(1, 25001, "", "4321");
        hub = Robolectric.buildActivity(IndexForm.class).setup().get();
    }

    /**
     * Looks up the payment whose id the app last saved under "id"; with none saved the query uses
     * id 0, and taking element [0] assumes exactly one row matched.
     */
    private String state() {
        return PaymentDatabase.getInstance(hub).queryColumn(
                "SELECT State FROM Payments WHERE id=" + prefs().getLong("id", 0))[0];
    }

    /**
     * The response view becoming non-empty marks the pay's answer having reached the screen, so
     * the State is compared only after that point; expected values in these tests are "3" paid,
     * "-3" failed and "90" delayed.
     */
    private void paid(String expectedState) {
        until(() -> hub.findViewById(R.id.response) != null && !text(hub, R.id.response).isEmpty());
        assertEquals(expectedState, state());
    }

    @Test
    public void hubShowsThePointAndItsServices() {
        // The point info must carry the PointId given at login.
        assertTrue(text(hub, R.id.pointInfo).contains("25001"));
        List<String> services = new ArrayList<>();
        // Each child of the services container is a group whose first child is the TextView with
        // the service name; the names are taken in display order, so the order of the five
        // services is checked as well.
        for (int i = 0; i < ((android.view.ViewGroup) hub.findViewById(R.id.services)).getChildCount(); i++)
            services.add(((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) hub.findViewById(R.id.services))
                    .getChildAt(i)).getChildAt(0)).getText().toString());
        assertEquals(List.of("IAM", "Orange", "Inwi", "Fixe", "Internet"), services);
    }

    @Test
    public void payingTwentyShowsTheReceiptAndLowersTheBalance() {
        // Rest holds the balance as a string; it is read before paying so the drop can be
        // measured.
        String before = prefs().getString("Rest", "");
        submit(hub, "IAM", "0661234567", "20");
        Dialog dialog = confirmDialog();
        dialog.findViewById(R.id.Submit).performClick();
        paid("3");
        assertTrue(text(hub, R.id.eTicket).contains("Subscriber: 0661234567"));
        assertNotNull(((BitmapDrawable) ((ImageView) hub.findViewById(R.id.barcode)).getDrawable()).getBitmap());
        // Example: a Rest of "1000" must read as 980 after paying 20, within 0.001.
        assertEquals(Double.parseDouble(before) - 20, Double.parseDouble(prefs().getString("Rest", "")), 0.001);
        // The log screen must contain the line the app wrote for the server's answer, carrying
        // this payment's id and state 3.
        String log = Robolectric.buildActivity(SettingsLogs.class).setup().get().<TextView>findViewById(R.id.logText)
                .getText().toString();
        assertTrue(log, log.contains("answered pay id=" + prefs().getLong("id", 0) + " state=3"));
        // A new Report totals today's rows; the single payment of 20 gives "Total: 20.00DH " with
        // its trailing space.
        assertEquals("Total: 20.00DH ", text(Robolectric.buildActivity(Report.class).setup().get(), R.id.total));

        click(hub, R.id.toMenu);
        started(IndexForm.class);
    }

    @Test
    public void kioskModeTwoTakesTheAmountInNotesAndCoins() {
        // In KioskMode 2 the confirm dialog hides its Submit button and the amount is taken from
        // the attached note and coin devices.
        prefs().edit().putInt("KioskMode", 2).apply();
        SspBillValidator bills = new SspBillValidator();
        Dg600f coins = new Dg600f();
        StandInUsbDevice.attach(bills);
        StandInUsbDevice.attach(coins);
        submit(hub, "Orange", "0671234567", "25");
        Dialog dialog = confirmDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.Submit).getVisibility());
        bills.insertNote(20);
        // Waiting for the note to be counted before inserting the coin keeps the cassette entries
        // in the order 20 then 5 that the later assertion expects.
        until(() -> KioskUtil.getCassetteTotal(prefs()) == 20);
        coins.insertCoin(5);
        // Once 20 + 5 reaches the amount of 25, the pay goes ahead with no Submit press and must
        // end in state 3.
        paid("3");
        List<Double> cassette = new ArrayList<>();
        for (Reading r : KioskUtil.getCassetteEntries(prefs())) cassette.add(r.getWeight());
        assertEquals(List.of(20.0, 5.0), cassette);
        // Encashment must count the two cassette entries and their 25 total, and enable its submit
        // button with that cash present.
        Encashment encash = Robolectric.buildActivity(Encashment.class).setup().get();
        assertTrue(text(encash, R.id.footCassetteInfo).contains("Total Bill/Coins: 2\nTotal Amount: 25.0"));
        assertTrue(encash.findViewById(R.id.submitEncash).isEnabled());
    }

    @Test
    public void aUsbSerialWithoutAProductNameIsPassedOver() {
        prefs().edit().putInt("KioskMode", 2).apply();
        // A device with vendor 0x10C4, product 0xEA60 and a null product name; the form must still
        // open its cash-mode dialog with Submit hidden.
        StandInUsbDevice.attach(new StandInUsbDevice(0x10C4, 0xEA60, null) {}); // a CP210x with no product string
        submit(hub, "Orange", "0671234567", "25");
        assertEquals(View.GONE, confirmDialog().findViewById(R.id.Submit).getVisibility());
    }

    @Test
    public void aRequiredFieldLeftEmptySendsNothing() {
        // With the number empty, only Par1 gets an error and no payment id is saved (the default 0
        // stays), so nothing reached the payment table.
        submit(hub, "IAM", "", "20");
        assertNotNull(hub.<TextView>findViewById(R.id.Par1).getError());
        assertNull(hub.<TextView>findViewById(R.id.Amount).getError());
        assertEquals(0, prefs().getLong("id", 0));
    }

    @Test
    public void anUnknownNumberFailsTheCheck() {
        // The check for "12345" comes back with the unknown-number message in myError, and the
        // stored row stays at State 0.
        submit(hub, "IAM", "12345", "20");
        until(() -> text(hub, R.id.myError).contains("Numéro inconnu"));
        assertEquals("0", state());
    }

    @Test
    public void aBalanceTooSmallFailsThePay() {
        // 3000 exceeds the balance: the pay fails with -3, the response shows the message, no
        // ticket text or barcode is drawn, and toMenu is shown to leave.
        submit(hub, "Fixe", "0522123456", "3000");
        confirmDialog().findViewById(R.id.Submit).performClick();
        paid("-3");
        assertEquals("Solde insuffisant", text(hub, R.id.response));
        assertEquals("", text(hub, R.id.eTicket)); // no receipt, no QR code
        assertNull(((ImageView) hub.findViewById(R.id.barcode)).getDrawable());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.toMenu).getVisibility());
    }

    @Test
    public void aLateOperatorDelaysThePay() {
        submit(hub, "Internet", "0661234567", "50");
        confirmDialog().findViewById(R.id.Submit).performClick();
        paid("90");
    }

    @Test
    public void monitoringMarksTheDelayedPaymentsTheServerFailed() {
        // Two delayed (state 90) payments in a row, each id kept before the hub is rebuilt for the
        // next one.
        List<Long> ids = new ArrayList<>();
        for (String number : new String[]{"0661234567", "0671234567"}) {
            submit(hub, "Internet", number, "50");
            confirmDialog().findViewById(R.id.Submit).performClick();
            paid("90");
            ids.add(prefs().getLong("id", 0));
            hub = Robolectric.buildActivity(IndexForm.class).setup().get(); // back at the hub: ready again
        }
        NotificationManager nm = (NotificationManager) hub.getSystemService(Context.NOTIFICATION_SERVICE);
        // The monitoring call later turns both into -3 and posts one notification each; the wait
        // ends at exactly two.
        until(() -> shadowOf(nm).getAllNotifications().size() == 2);
        assertEquals("[-3, -3]", List.of(PaymentDatabase.getInstance(hub).queryColumn(
                "SELECT State FROM Payments WHERE id=" + ids.get(0))[0], PaymentDatabase.getInstance(hub).queryColumn(
                "SELECT State FROM Payments WHERE id=" + ids.get(1))[0]).toString());
        String details = ""; // each payment's id, number and amount
        // Notification order is not assumed: all texts are joined, then each payment's "Operation:
        // id number amount " part is looked for.
        for (Notification n : shadowOf(nm).getAllNotifications()) details += n.extras.getString(Notification.EXTRA_TEXT) + "\n";
        assertTrue(details, details.contains("Operation: " + ids.get(0) + " 0661234567 50 ")
                && details.contains("Operation: " + ids.get(1) + " 0671234567 50 "));
        // The first notification's content intent must open Report with the FaildDelay extra set
        // to "1".
        Intent report = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Report.class.getName(), report.getComponent().getClassName());
        assertEquals("1", report.getStringExtra("FaildDelay"));
    }

    @Test
    public void eachHubButtonOpensItsScreen() {
        // The two arrays are paired by index; each started() takes that start off the queue, so
        // the next check sees only the next button's start.
        int[] buttons = {R.id.toReport, R.id.toChart, R.id.toDeposit, R.id.toRemindPass, R.id.toSettings};
        Class<?>[] screens = {Report.class, Chart.class, Deposit.class, RemindPass.class, Settings.class};
        for (int i = 0; i < buttons.length; i++) {
            click(hub, buttons[i]);
            started(screens[i]);
        }
    }
}
