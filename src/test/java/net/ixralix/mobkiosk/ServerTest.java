package net.ixralix.mobkiosk;

import static net.ixralix.mobkiosk.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import net.ixralix.mobkiosk.host.server.Server;
import net.ixralix.mobkiosk.settings.*;
import net.ixralix.mobkiosk.util.KioskUtil;
import net.ixralix.mobkiosk.util.PaymentDatabase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 1-10 of issue 4, each through the app's screens against the server stand-in, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Before
    public void fresh() {
        // Runs before every test, so each job starts from the state Drive.fresh sets up and none
        // relies on the order in which JUnit runs them.
        Drive.fresh();
    }

    static MainActivity choose(int pointOrWallet) {
        // The null intent opens MainActivity afresh; the click then takes the point path (agent
        // confirmation or PIN login) or the wallet path (phone registration).
        MainActivity a = launch(null);
        click(a, pointOrWallet);
        return a;
    }

    /** As a user turns the picker (setValue alone tells no listener). */
    static void turn(NumberPicker picker, int value) {
        // Reflection reaches the hidden setValueInternal with notifyChange true, which makes the
        // picker call its value-change listener; job1 relies on this to refill the city
        // suggestions and job2 to swap the legal-type sections.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    static String cell(TableLayout t, int row, int col) {
        // Reads column col of TableRow row as text; the callers read from row 1 on, and a cell
        // that is not a TextView throws ClassCastException.
        return ((TextView) ((TableRow) t.getChildAt(row)).getChildAt(col)).getText().toString();
    }

    /** Agent id, the SMS code from the stand-in's log, and the regpoint form opens. */
    static void confirmAgent(MainActivity a, String agent, String phone) {
        type(a, R.id.UserId, agent);
        click(a, R.id.getUserId);
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.Code) != null);
        Dialog wait = ShadowDialog.getLatestDialog();
        ((EditText) wait.findViewById(R.id.Code)).setText(sms(phone));
        wait.findViewById(R.id.Submit).performClick();
        // The point form's submit button appearing is what shows the code was taken; a refused
        // code leaves the dialog open instead, as wrongSmsCodesAreRefused checks.
        until(() -> a.findViewById(R.id.submitPoint) != null);
    }

    static void fillPoint(MainActivity a, String city, String phone) {
        // Street, house and contact are fixed and valid, so only city and phone decide whether the
        // form passes; job1 sends an empty city and "06-bad" to get both field errors at once.
        type(a, R.id.city, city);
        type(a, R.id.street, "Avenue Hassan II");
        type(a, R.id.house, "5");
        type(a, R.id.phone, phone);
        type(a, R.id.contact, "Karim");
    }

    @Test
    public void job1_pointRegistration() {
        MainActivity a = choose(R.id.Point);
        confirmAgent(a, "11", "0661000011");
        turn(a.findViewById(R.id.region), 3);
        // Region 3 must put Fès first in the city field's adapter, which only the picker's
        // listener fills.
        assertEquals("Fès", ((AutoCompleteTextView) a.findViewById(R.id.city)).getAdapter().getItem(0));
        fillPoint(a, "", "06-bad");
        // Kept so that, after the invalid submit, the same dialog still being the latest shows the
        // form was stopped before any progress dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        click(a, R.id.submitPoint);
        assertNotNull(((EditText) a.findViewById(R.id.city)).getError());
        assertNotNull(((EditText) a.findViewById(R.id.phone)).getError());
        assertSame(before, ShadowDialog.getLatestDialog()); // no request, so no progress dialog
        fillPoint(a, "Fès", "0661000099");
        click(a, R.id.submitPoint);
        until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Félicitation"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity b = launch(started(MainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the dialog's timer, after OK
        // After the timer no further activity is queued, so the relaunched MainActivity is where
        // the new point stays, asking for its PIN on the auth panel.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals(View.VISIBLE, b.findViewById(R.id.auth).getVisibility());
        assertEquals(b.getString(R.string.enterPIN), text(b, R.id.titleBox));
        pin(b, sms("0661000099")); // the PIN the stand-in sent the new point
        started(IndexForm.class);
        assertEquals(25002, prefs().getInt("PointId", 0));
    }

    @Test
    public void job2_agentRegistration() {
        MainActivity a = choose(R.id.Point);
        click(a, R.id.regagent);
        // Legal type 1 shows the company fields and hides the individual ones; RegCom must then
        // pass a check that "12ab" fails and "123456" passes.
        turn(a.findViewById(R.id.legalType), 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.soc).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.indiv).getVisibility());
        type(a, R.id.FullName, "Atlas Services");
        type(a, R.id.contactPhone, "0522334455");
        type(a, R.id.RegCom, "12ab");
        click(a, R.id.submitAgent);
        assertNotNull(((EditText) a.findViewById(R.id.RegCom)).getError());
        type(a, R.id.RegCom, "123456");
        click(a, R.id.submitAgent);
        until(() -> a.findViewById(R.id.submitPoint) != null);
        assertEquals(12, prefs().getInt("AgentId", 0));
    }

    @Test
    public void job3_pointLogin() {
        MainActivity a = choose(R.id.Point);
        type(a, R.id.PointId4check, "25001");
        // Point login asks first for the SMS code sent to the point's phone, then for its PIN; a
        // wrong PIN keeps the PIN step and shows the status message.
        click(a, R.id.ButLog);
        assertEquals("SMS Code:", text(a, R.id.titleBox));
        pin(a, sms("0661000012"));
        until(() -> text(a, R.id.titleBox).equals(a.getString(R.string.enterPIN)));
        pin(a, "1111");
        until(() -> text(a, R.id.statusMessage).equals("Code PIN incorrect"));
        click(a, R.id.forgot);
        until(() -> text(a, R.id.statusMessage).equals("Un nouveau code PIN a été envoyé au 0661000012."));
        pin(a, sms("0661000012"));
        started(IndexForm.class);
        assertEquals(5, KioskUtil.getMyServices(prefs()).size());
        assertEquals(11, prefs().getInt("AgentId", 0));
        assertTrue(text(open(IndexForm.class), R.id.pointInfo).contains("Hassan Alami"));
    }

    @Test
    public void job4_wallet() {
        MainActivity a = choose(R.id.Wallet);
        type(a, R.id.UserId, "0655443322");
        // A wallet registers with its phone number alone as user id and goes straight to
        // IndexForm.
        click(a, R.id.getUserId);
        started(IndexForm.class);
        assertEquals("0655443322", prefs().getString("WalletId", ""));
        String pin = sms("0655443322");
        MainActivity b = launch(null); // later: Connexion, then phone and PIN (the first time twice)
        type(b, R.id.PointId4check, "0655443322");
        click(b, R.id.ButLog);
        type(b, R.id.WalletId, "0655443322");
        pin(b, pin);
        // An emptied first PIN box marks the first entry as taken and a second one as asked for.
        until(() -> text(b, R.id.pinBox0).isEmpty());
        type(b, R.id.WalletId, "0655443322");
        pin(b, pin);
        started(IndexForm.class);
        assertEquals(KioskUtil.md5Hex(pin), prefs().getString("Hash", ""));
        assertEquals(70002, prefs().getInt("PointId", 0));
    }

    @Test
    public void job5_demo() {
        MainActivity a = choose(R.id.Point);
        // Demo is found by its text, not an id; it leaves PointId 25000 and at least one payment
        // in the database.
        clickText(a.getWindow().getDecorView(), "Demo");
        launch(started(MainActivity.class));
        started(IndexForm.class);
        assertEquals(25000, prefs().getInt("PointId", 0));
        assertTrue(PaymentDatabase.getInstance(RuntimeEnvironment.getApplication()).countPayments("id>0") > 0);
        submit(open(IndexForm.class), "IAM", "0661234567", "20");
        confirmDialog(); // the payment passes the server's check of the PIN
    }

    @Test
    public void job6_remindPass() {
        RemindPass r = open(RemindPass.class);
        click(r, R.id.reminder);
        assertEquals(r.getString(R.string.error_field_required), ((EditText) r.findViewById(R.id.phone)).getError());
        type(r, R.id.phone, "0661000012");
        r.findViewById(R.id.reminder).performClick();
        assertEquals("", text(r, R.id.txtResponseId)); // the click returns before the answer
        until(() -> text(r, R.id.txtResponseId).equals("Un nouveau code PIN a été envoyé au 0661000012." + r.getString(R.string.receiveSMS)));
        started(MainActivity.class);
        login(1, 25001, "", sms("0661000012"));
    }

    @Test
    public void job7_deposit() {
        login(1, 25001, "", "4321");
        Deposit d = open(Deposit.class);
        TableLayout t = d.findViewById(R.id.displayLinear);
        until(() -> t.getChildCount() == 4);
        assertEquals("2060.00 757.50", cell(t, 1, 1) + " " + cell(t, 2, 1));
        assertEquals("Total 2817.5", cell(t, 3, 0) + " " + cell(t, 3, 1));
    }

    @Test
    public void job8_pinChange() {
        login(1, 25001, "", "4321");
        click(open(Settings.class), R.id.updatePIN);
        started(SettingsUpdPIN.class);
        SettingsUpdPIN u = open(SettingsUpdPIN.class);
        // The twelve digits are old PIN, new PIN and confirmation: 4321, 5678, 5679; the last two
        // differ, so WrongPIN shows at once and is cleared later.
        pin(u, "432156785679");
        assertEquals(u.getString(R.string.WrongPIN), text(u, R.id.statusMessage));
        until(() -> text(u, R.id.statusMessage).isEmpty());
        // Read before the change, so the test can show that changing the PIN leaves Rest as it
        // was.
        String rest = prefs().getString("Rest", "");
        pin(u, "5678");
        until(() -> text(u, R.id.myError).equals("Code PIN modifié"));
        assertEquals(KioskUtil.md5Hex("5678"), prefs().getString("Hash", ""));
        assertEquals(rest, prefs().getString("Rest", ""));
        MainActivity m = launch(null);
        // A relaunched MainActivity checks against the new Hash: 4321 is now refused and 5678 logs
        // in.
        pin(m, "4321");
        until(() -> text(m, R.id.statusMessage).equals("Code PIN incorrect"));
        pin(m, "5678");
        started(IndexForm.class);
    }

    @Test
    public void job8_aPinChangeTheServerRefusesShowsWhy() {
        prefs().edit().putInt("PointId", 25001).putString("Hash", KioskUtil.md5Hex("1111")).apply(); // a PIN since changed
        SettingsUpdPIN u = open(SettingsUpdPIN.class);
        pin(u, "111156785678");
        until(() -> text(u, R.id.myError).equals("Code PIN incorrect"));
    }

    @Test
    public void job9_profiles() {
        login(1, 25001, "", "4321");
        SettingsUpdProfile p = open(SettingsUpdProfile.class);
        assertFalse(ShadowToast.showedToast(prefs().getString("Hash", "")));
        until(() -> text(p, R.id.city).equals("Settat"));
        assertEquals(1, ((NumberPicker) p.findViewById(R.id.region)).getValue());
        type(p, R.id.street, "Rue Moulay Youssef");
        shadowOf(p).setCurrentFocus(p.findViewById(R.id.street)); // the field the user typed in
        click(p, R.id.submitPoint);
        until(() -> text(p, R.id.txtResponseId).equals(p.getString(R.string.updated)));
        SettingsUpdProfile again = open(SettingsUpdProfile.class);
        until(() -> text(again, R.id.street).equals("Rue Moulay Youssef"));
        assertEquals(1, ((NumberPicker) again.findViewById(R.id.region)).getValue());

        // The wallet's profile is checked the same way after logging in with 0, 70001 and a phone:
        // an empty first name is refused on the screen, and a new address survives reopening.
        login(0, 70001, "0661000020", "4321");
        SettingsUpdProfileW w = open(SettingsUpdProfileW.class);
        until(() -> text(w, R.id.FName).equals("Samira"));
        type(w, R.id.FName, "");
        click(w, R.id.submitPoint);
        assertNotNull(((EditText) w.findViewById(R.id.FName)).getError()); // and no request
        type(w, R.id.FName, "Samira");
        type(w, R.id.Address, "Fès");
        click(w, R.id.submitPoint);
        until(() -> text(w, R.id.txtResponseId).equals(w.getString(R.string.updated)));
        SettingsUpdProfileW wAgain = open(SettingsUpdProfileW.class);
        until(() -> text(wAgain, R.id.Address).equals("Fès"));
    }

    @Test
    public void job10_encashment() {
        login(1, 25001, "", "4321");
        // Four entries, 20 + 100 + 20 + 5 = 145, go into the cassette; the 20 row shows 2 notes
        // worth 2 × 20.00 = 40.00.
        for (double note : new double[] {20, 100, 20, 5}) KioskUtil.saveCassetteEntry(prefs(), 0, note, 0);
        Encashment e = open(Encashment.class);
        TableLayout t = e.findViewById(R.id.displayLinear);
        assertEquals("20.00 2 40.00", cell(t, 1, 0) + " " + cell(t, 1, 2) + " " + cell(t, 1, 3));
        assertTrue(text(e, R.id.footCassetteInfo).contains("Total Amount: 145.0"));
        // Submitting returns to Settings and removes the Cassette preference; the history then
        // lists the encashment with its 4 notes and total 145.0.
        click(e, R.id.submitEncash);
        started(Settings.class);
        assertNull(prefs().getString("Cassette", null));
        TableLayout history = open(Encashment.class).findViewById(R.id.encashHistory);
        assertEquals("1 4 145.0", cell(history, 1, 0) + " " + cell(history, 1, 2) + " " + cell(history, 1, 3));
    }

    @Test
    public void job10_coinsWorthLessThanOneAreSentByTheirValue() throws Exception {
        login(1, 25001, "", "4321");
        // Ten entries of 0.1 and one of 0.5, so two values below one must each keep their own key
        // in the request.
        for (int i = 0; i < 11; i++) KioskUtil.saveCassetteEntry(prefs(), 0, i < 10 ? 0.1 : 0.5, 0);
        click(open(Encashment.class), R.id.submitEncash);
        started(Settings.class);
        // Searching from the last encash.w2b in Server.LOG checks only this test's request,
        // whatever earlier lines the log holds.
        String log = new String(Files.readAllBytes(Server.LOG.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.substring(log.lastIndexOf("encash.w2b")).contains("&Bills[0.1][qty]=10&Bills[0.5][qty]=1&"));
    }

    // ---- the server rules the jobs rest on, as the app meets them

    static String wrong(String code) {
        // A different four-digit code: one more, wrapping at 10000 and zero-padded, so "0042"
        // gives "0043" and "9999" gives "0000".
        return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
    }

    @Test
    public void wrongSmsCodesAreRefused() {
        MainActivity a = choose(R.id.Point);
        type(a, R.id.UserId, "11");
        click(a, R.id.getUserId);
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.Code) != null);
        Dialog wait = ShadowDialog.getLatestDialog();
        ((EditText) wait.findViewById(R.id.Code)).setText(wrong(sms("0661000011")));
        wait.findViewById(R.id.Submit).performClick();
        until(() -> text(a, R.id.txtResponseId).equals("Code de confirmation incorrect"));
        // A refused agent code keeps the code dialog showing, with the message in txtResponseId; a
        // refused point SMS code below keeps the SMS step.
        assertTrue(wait.isShowing());

        MainActivity b = choose(R.id.Point);
        type(b, R.id.PointId4check, "25001");
        click(b, R.id.ButLog);
        pin(b, wrong(sms("0661000012")));
        until(() -> text(b, R.id.statusMessage).equals("Code SMS incorrect"));
        assertEquals("SMS Code:", text(b, R.id.titleBox));
    }

    @Test
    public void aPointSignedWithAKeyTheAgentDoesNotHoldIsRefused() {
        // With a Hash for PIN 9999 stored, the point's request is signed with a key agent 11 does
        // not hold, so it must be refused and no PointId saved.
        prefs().edit().putString("Hash", KioskUtil.md5Hex("9999")).apply(); // left by another point
        MainActivity a = choose(R.id.Point);
        confirmAgent(a, "11", "0661000011");
        fillPoint(a, "Fès", "0661000099");
        click(a, R.id.submitPoint);
        TextView status = ReflectionHelpers.getField(a, "statusText"); // regPoint's answer goes there
        until(() -> status.getText().toString().equals("Signature incorrecte"));
        assertEquals(0, prefs().getInt("PointId", 0));
    }

    @Test
    public void anUnknownPointIsRefused() {
        MainActivity a = choose(R.id.Point);
        type(a, R.id.PointId4check, "99999");
        click(a, R.id.ButLog);
        pin(a, "1234");
        until(() -> text(a, R.id.statusMessage).equals("Point inconnu"));
        assertEquals("SMS Code:", text(a, R.id.titleBox));
    }
}
