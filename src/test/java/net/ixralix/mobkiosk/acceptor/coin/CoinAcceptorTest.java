package net.ixralix.mobkiosk.acceptor.coin;

import static net.ixralix.mobkiosk.host.usb.StandInUsbDevice.attach;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.ixralix.mobkiosk.IndexForm;
import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;
import net.ixralix.mobkiosk.host.server.Server;
import net.ixralix.mobkiosk.host.usb.Dg600f;
import net.ixralix.mobkiosk.host.usb.Emp800;
import net.ixralix.mobkiosk.host.usb.KioskController;
import net.ixralix.mobkiosk.host.usb.StandInUsbDevice;
import net.ixralix.mobkiosk.settings.AcmDG600F;
import net.ixralix.mobkiosk.usb.SspUsbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoinAcceptorTest {
    /**
     * The application context, used to reach UsbManager and to build the acceptors.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Waits up to 10 s for done, idling the main looper between looks. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked before each wait, and the test fails with "timed out" once 400
        // × 25 ms = 10 s have passed; callers also pass emp.insertCoin, retried until the acceptor
        // has enabled that coin.
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 400);
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Object screen, int id) {
        TextView v = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        return v.getText().toString();
    }

    private SspUsbConnection open(StandInUsbDevice device, int port) {
        UsbDevice usb = attach(device);
        return SspUsbConnection.create(usb, context.getSystemService(UsbManager.class).openDevice(usb), port);
    }

    private static <T extends Activity> T openFromSettings(Class<T> screen) {
        // Settings decides which acceptor screen imgCA starts; the screen is built from that very
        // intent so it gets what Settings put in it.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.imgCA).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Settings' payment test: what insert drops in shows as the amount inserted. */
    private static void pay(Callable<?> insert, String shown) throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.buttonPoll).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // insert runs after the dialog has opened, so the coins arrive while it is polling; Cancel
        // then closes it.
        insert.call();
        waitFor(() -> text(dialog, R.id.inserted).equals(shown));
        dialog.findViewById(R.id.cancelButton).performClick();
    }

    @Test
    public void settingsPaymentTestCountsDg600fCoinsByValue() throws Exception {
        Dg600f dg = new Dg600f();
        attach(dg);
        pay(() -> {
            dg.insertCoin(5);
            dg.insertCoin(10);
            return null;
        }, "15.00 DH");
    }

    @Test
    public void settingsPaymentTestCountsEmp800CoinsByPosition() throws Exception {
        Emp800 emp = new Emp800();
        attach(emp);
        pay(() -> { // positions 6 and 8: 5 and 10 DH
            // Position 6 is retried until accepted, as the test may only enable coins after the
            // dialog opens; position 8's result is simply returned.
            waitFor(() -> emp.insertCoin(6));
            return emp.insertCoin(8);
        }, "15.00 DH");
    }

    /** The payment test's acceptor on the controller (Settings also starts the bills on its port 3). */
    @Test
    public void dg600fOnTheControllerIsEnabledOnPort1AndCreditsCoinsFromPort5() {
        KioskController controller = new KioskController();
        // Coin codes are read one frame at a time: each readCoinData is passed to handleStatus,
        // which calls the listener, and getCoinValue turns codes 5 and 10 into 5.0 and 10.0.
        AbstractCoinAcceptor a = AbstractCoinAcceptor.create("dg600f", context, open(controller, 5));
        List<Double> coins = new ArrayList<>();
        a.addListener((credit, text, n, coin) -> coins.add(a.getCoinValue(coin)));
        assertTrue(a.enable(true));
        controller.insertCoin(5);
        controller.insertCoin(10);
        a.handleStatus(a.readCoinData());
        a.handleStatus(a.readCoinData());
        assertEquals(Arrays.asList(5.0, 10.0), coins);
    }

    /** Each acceptor's own polling loop (run) reads the coins and reports them. */
    @Test
    public void thePollingLoopsOfBothAcceptorsReportCoins() throws Exception {
        Emp800 emp = new Emp800();
        KioskController controller = new KioskController();
        CcTalkCoinAcceptor cc = new CcTalkCoinAcceptor(context, open(emp, 0));
        AbstractCoinAcceptor dg = AbstractCoinAcceptor.create("dg600f", context, open(controller, 5));
        List<AbstractCoinAcceptor> both = Arrays.asList(cc, dg);
        // Both threads add to it, so a copy-on-write list is used.
        List<Integer> coins = new CopyOnWriteArrayList<>();
        List<Thread> loops = new ArrayList<>();
        for (AbstractCoinAcceptor a : both) {
            a.addListener((credit, text, n, coin) -> { if (credit) coins.add(coin); });
            loops.add(new Thread(a));
        }
        cc.needsReset = true; // its loop enables it first
        loops.forEach(Thread::start);
        waitFor(() -> emp.insertCoin(6));
        controller.insertCoin(5);
        waitFor(() -> coins.size() == 2);
        // The loops stop only when their private running field turns false, set by reflection;
        // join keeps them from outliving the test.
        for (AbstractCoinAcceptor a : both) ReflectionHelpers.setField(a, "running", false);
        for (Thread loop : loops) loop.join();
        // containsAll, since the two threads may report in either order.
        assertTrue(coins.containsAll(Arrays.asList(6, 5)));
    }

    @Test
    public void coinAcceptorScreenShowsTheEmp800RunsCommandsAndPolls() throws Exception {
        Emp800 emp = new Emp800();
        attach(emp);
        CoinAcceptor screen = openFromSettings(CoinAcceptor.class);
        // The title shows the serial number, revision and firmware date read from the Emp800.
        assertTrue(text(screen, R.id.title).endsWith("Serial Number: 12345 Revision:EMP-V4.29b\nFirmware Date: 14.03.2017 429"));
        NumberPicker picker = screen.findViewById(R.id.np);
        for (int i = 7; i < 9; i++) { // 231 inhibit status enable, then disable
            // Picker values 7 and 8 both run command 231, once to enable and once to disable, and
            // the InhibitStatus colour follows: green, then gray.
            picker.setValue(i);
            screen.findViewById(R.id.buttonRun).performClick();
            assertEquals(CcTalkCoinAcceptor.commandDescriptions.get(231), text(screen, R.id.Descr));
            assertTrue(text(screen, R.id.textView1).contains("filtered[1 0 2 0 253 ]"));
            assertEquals(i == 7 ? Color.GREEN : Color.GRAY,
                    ((ColorDrawable) screen.findViewById(R.id.InhibitStatus).getBackground()).getColor());
        }
        screen.findViewById(R.id.buttonPoll).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> emp.insertCoin(6));
        emp.insertCoin(2);
        // The two coins show as 6.00 DH inserted, leaving 4.00 DH of the amount this screen asks
        // for.
        waitFor(() -> text(dialog, R.id.inserted).equals("6.00 DH"));
        assertEquals("4.00 DH", text(dialog, R.id.remain));
        // Setting polling false ends the poll loop, which closes the dialog.
        screen.polling = false;
        waitFor(() -> !dialog.isShowing());
    }

    /** Writes text to a file in external storage, picks it in the update dialog as a local file and
     *  flashes it; the update dialog. */
    private static Dialog flashLocalFile(CoinAcceptor screen, String name, String text) throws Exception {
        // Written to external storage so the local chooser lists it; the item is found by name,
        // and a missing name gives index -1.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        screen.findViewById(R.id.buttonUpdate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioLocal).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf(name));
        dialog.findViewById(R.id.buttonFlash).performClick();
        return dialog;
    }

    @Test
    public void coinAcceptorRefusesAnInvalidLocalFirmwareFile() throws Exception {
        attach(new Emp800());
        CoinAcceptor screen = Robolectric.buildActivity(CoinAcceptor.class).setup().get();
        // A file with only a [Firmware] section is refused with "Invalid Firmware!".
        Dialog dialog = flashLocalFile(screen, "emp800.txt", "[Firmware]\n");
        assertTrue(text(dialog, R.id.myError).startsWith("Invalid Firmware!"));
    }

    /** A valid file, local and then the server's, is flashed block by block and its dialog closes. */
    @Test
    public void coinAcceptorFlashesAValidFirmwareLocallyAndFromTheServersList() throws Exception {
        Server.ensureStarted();
        Emp800 emp = new Emp800();
        attach(emp);
        CoinAcceptor screen = Robolectric.buildActivity(CoinAcceptor.class).setup().get();
        // Blocks=2 matches the two block sections, and in each block Checksum equals the sum of
        // its Data bytes here: 1 + 2 = 3 and 3.
        Dialog dialog = flashLocalFile(screen, "emp800.hex", "[Source]\nBlocks=2\n[CompBlock]\nLength=2\nData=7,9\n"
                + "[Block0000]\nAddress=0\nLength=2\nChecksum=3\nData=1,2\n[Block0001]\nAddress=2\nLength=1\nChecksum=3\nData=3\n");
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(2, emp.flashed);

        emp.flashed = 0;
        dialog.findViewById(R.id.radioServer).performClick();
        waitFor(() -> ((ListView) dialog.findViewById(R.id.filelist)).getCount() == 1);
        ((ListView) dialog.findViewById(R.id.filelist)).performItemClick(null, 0, 0);
        dialog.findViewById(R.id.buttonFlash).performClick();
        // The server flash opens a progress dialog of its own, so the wait is for a newer latest
        // dialog that has closed.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, emp.flashed); // the server's file has two blocks too
        assertEquals("", text(dialog, R.id.myError));
    }

    /** The flash runs on a worker thread; an exception there would end the app on a device. */
    @Test
    public void coinAcceptorReportsAFirmwareBlockTheDeviceRejects() throws Exception {
        attach(new Emp800());
        CoinAcceptor screen = Robolectric.buildActivity(CoinAcceptor.class).setup().get();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from the flash thread are collected here and the default handler is
        // restored in finally, so other tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            Dialog dialog = flashLocalFile(screen, "emp800.hex", "[Source]\nBlocks=1\n[CompBlock]\nLength=2\nData=7,9\n"
                    + "[Block0000]\nAddress=0\nLength=1\nChecksum=1\nData=1\n[Block0001]\nAddress=1\nLength=1\nChecksum=2\nData=2\n");
            waitFor(() -> text(dialog, R.id.myError).startsWith("Flashing Error!")); // the second block is one too many
            // A little time for the worker to throw after the error message shows; crashes must
            // stay empty.
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void coinAcceptorFetchesATypedUrlWithoutModeAsFirmware() throws Exception {
        Server.ensureStarted();
        attach(new Emp800());
        CoinAcceptor screen = Robolectric.buildActivity(CoinAcceptor.class).setup().get();
        screen.findViewById(R.id.buttonUpdate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioInternet).performClick();
        ((EditText) dialog.findViewById(R.id.Url)).setText("http://update.example/download/EMP800/emp800.hex");
        dialog.findViewById(R.id.buttonFlash).performClick();
        waitFor(() -> text(dialog, R.id.myError).startsWith("Invalid Firmware!")); // the server has no such file
    }

    @Test
    public void coinAcceptorScreenShowsAnAcceptorWithoutTheFactorySetUpCommand() {
        attach(new Emp800() { // answers header 255 with NAK
            @Override
            protected void received(int port, byte[] f) {
                // Frames whose header byte is 255 get the echo plus a NAK reply; all others get
                // the Emp800's usual answers.
                if ((f[3] & 255) != 255) super.received(port, f);
                else send(port, CcTalkCoinAcceptor.concat(f, new byte[] {1, 0, 2, 5, (byte) 248})); // echo, NAK
            }
        });
        CoinAcceptor screen = Robolectric.buildActivity(CoinAcceptor.class).setup().get();
        // Even without the factory set-up answer, the title still ends with the serial, the
        // revision and an empty firmware date.
        assertTrue(text(screen, R.id.title).endsWith("Serial Number: 12345 Revision:EMP-V4.29b\nFirmware Date: "));
    }

    @Test
    public void acmDg600fProbesTheControllersCoinPortAndReturnsToIndexForm() throws Exception {
        KioskController controller = new KioskController();
        attach(controller);
        AcmDG600F probe = openFromSettings(AcmDG600F.class); // the screen shows before a coin comes
        controller.insertCoin(5); // the probe reads until a coin comes
        // The probe logs each frame it reads under tag "usb", so the coin frame appearing there
        // shows it read the controller's coin port.
        waitFor(() -> ShadowLog.getLogsForTag("usb").stream().anyMatch(l -> l.msg.equals("dg6 toLog: rxCoinData : AA 05 AF ")));
        assertTrue(controller.controls.contains("21 22 0001 0004")); // DTR on the coin port
        probe.findViewById(R.id.toMenu).performClick();
        assertEquals(IndexForm.class.getName(), shadowOf(probe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ccTalkChecksumIsBuiltAndCheckedAndAWrongLengthOrSourceIsRefused() {
        // The ccTalk checksum makes all bytes sum to 0 modulo 256: 2 + 0 + 1 + 1 + 252 = 256.
        assertArrayEquals(new byte[] {2, 0, 1, 1, (byte) 252}, new CcTalkCoinAcceptor(context, null).buildFrame(1, 0, null));
        // 1 + 1 + 2 + 0 + 7 + 245 = 256, so the frame checks out and parseResponse returns its
        // header and data, 0 and 7.
        assertArrayEquals(new byte[] {0, 7}, CcTalkCoinAcceptor.parseResponse(new byte[] {1, 1, 2, 0, 7, (byte) 245}, 0));
        CcTalkCoinAcceptor.parseResponse(new byte[] {1, 1, 2, 0, 7, (byte) 246}, 0); // logged, not refused
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("usb");
        assertEquals("cctalk error calcrc8 != crc 6", log.get(log.size() - 1).msg);
        // Both frames sum to 256, so they fail on their fields: the first gives length 2 with one
        // data byte, the second comes from source 3 where 2 is expected.
        assertNull(CcTalkCoinAcceptor.parseResponse(new byte[] {1, 2, 2, 0, 7, (byte) 244}, 0));
        assertNull(CcTalkCoinAcceptor.parseResponse(new byte[] {1, 1, 3, 0, 7, (byte) 244}, 0));
    }

    @Test
    public void theEchoOfTheCommandIsStrippedFromTheReply() {
        CcTalkCoinAcceptor cc = new CcTalkCoinAcceptor(context, open(new Emp800(), 0));
        assertTrue(cc.sendCommand(242, null));
        assertArrayEquals(new byte[] {0, 0x39, 0x30, 0}, cc.readResponse(242));
        // raw starts with the echo of the command, 2 0 1 242 11, which filtered drops; the reply
        // left is header 0 and data 57 48 0, with checksum 145 making the whole frame sum to 1024.
        assertTrue(cc.debugLog.startsWith("raw[2 0 1 242 11 1 3 2 0 57 48 0 145 ] filtered[1 3 2 0 57 48 0 145 ]"));
    }

    @Test
    public void aCcTalkReplyThatFailsToParseSpoilsNoLaterOne() {
        Emp800 emp = new Emp800();
        CcTalkCoinAcceptor cc = new CcTalkCoinAcceptor(context, open(emp, 0));
        // The 0xFF arrives before the reply, so the first read fails; the second reply must parse,
        // showing no leftover bytes spoil it.
        emp.send(0, (byte) 0xFF); // a noisy byte before the reply
        assertTrue(cc.sendCommand(242, null));
        assertNull(cc.readResponse(242));
        assertTrue(cc.sendCommand(242, null));
        assertArrayEquals(new byte[] {0, 0x39, 0x30, 0}, cc.readResponse(242));
    }

    @Test
    public void aCcTalkReadWithNoReplyGivesUp() throws Exception {
        CcTalkCoinAcceptor cc = new CcTalkCoinAcceptor(context, open(new Emp800(), 0));
        // Runs on its own thread with a 5 s limit, so a read that never returns fails with
        // TimeoutException instead of hanging the test.
        FutureTask<byte[]> read = new FutureTask<>(() -> cc.readResponse(254));
        new Thread(read).start();
        assertNull(read.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void ccTalkInhibitsAllCoinsWhenDisabledAndOnAFaultOrFraudEvent() {
        Emp800 emp = new Emp800();
        CcTalkCoinAcceptor cc = new CcTalkCoinAcceptor(context, open(emp, 0));
        assertTrue(cc.enable(true));
        assertFalse(cc.isInhibited());
        assertTrue(cc.enable(false));
        assertTrue(cc.isInhibited());
        // While inhibited the Emp800 refuses coin 6.
        assertFalse(emp.insertCoin(6));
        assertTrue(cc.enable(true));
        cc.handleStatus(new byte[] {0, 1, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0}); // credit sensor blocked
        assertFalse(emp.insertCoin(6));
        // After a fault, coins stay refused until setAccepting(true) turns acceptance back on, so
        // the second fault is tested from an accepting state.
        assertTrue(cc.setAccepting(true));
        cc.handleStatus(new byte[] {0, 2, 0, 20, 0, 14, 0, 0, 0, 0, 0, 0}); // coin on a string
        assertFalse(emp.insertCoin(6));
    }

    @Test
    public void theEventCounterWrapsFrom255To1() {
        // 254 is the last counter seen; the counter skips 0 when it wraps, so 255 is followed by
        // 1.
        SequenceTracker t = new SequenceTracker(new byte[] {2, 6, 1, 8, 1, 2, 1, 0, 0, 0, 0}, 254);
        assertEquals(2, t.matchIndex); // events 255, 1 and 2 are new
        // The counters newest first, as the event buffer lists them.
        assertArrayEquals(new int[] {2, 1, 255, 254, 0}, t.sequences);
    }

    @Test
    public void aDg600fFrameWithABadXorGivesNoCoin() {
        Dg600f dg = new Dg600f();
        AbstractCoinAcceptor a = AbstractCoinAcceptor.create("dg600f", context, open(dg, 0));
        // The XOR byte of a DG600F frame is 0xAA ^ code: 0xAA ^ 0x0A = 0xA0 fits, but 0xAA ^ 0x05
        // = 0xAF, not the 0xAE sent.
        dg.send(0, (byte) 0xAA, (byte) 5, (byte) 0xAE, (byte) 0xAA, (byte) 10, (byte) 0xA0);
        assertArrayEquals(new byte[] {(byte) 0xAA, 10}, a.readCoinData()); // the CP210x skips it

        KioskController controller = new KioskController();
        AbstractCoinAcceptor c = AbstractCoinAcceptor.create("dg600f", context, open(controller, 5));
        controller.send(5, (byte) 0xAA, (byte) 5, (byte) 0xAE);
        assertThrows(RuntimeException.class, c::readCoinData); // the controller's read refuses it
    }

    @Test
    public void aDisabledDg600fStopsAccepting() {
        Dg600f dg = new Dg600f();
        assertTrue(AbstractCoinAcceptor.create("dg600f", context, open(dg, 0)).enable(false));
        assertEquals("41 07 0200 0000", dg.controls.get(dg.controls.size() - 1)); // RTS, the accept line, off
    }

    /** A noisy byte before coin 5: the CP210x's second read gets one byte, the controller's a bad frame. */
    @Test
    public void aNoisyByteBeforeADg600fCoinCostsNoCoin() {
        Dg600f dg = new Dg600f();
        AbstractCoinAcceptor a = AbstractCoinAcceptor.create("dg600f", context, open(dg, 0));
        dg.send(0, (byte) 0x55, (byte) 0xAA, (byte) 5, (byte) 0xAF);
        // The CP210x read still returns coin 5 despite the leading 0x55.
        assertArrayEquals(new byte[] {(byte) 0xAA, 5}, a.readCoinData());

        KioskController controller = new KioskController();
        AbstractCoinAcceptor c = AbstractCoinAcceptor.create("dg600f", context, open(controller, 5));
        controller.send(5, (byte) 0x55, (byte) 0xAA, (byte) 5, (byte) 0xAF);
        // On the controller the noise costs one failed read, and the next read returns coin 5, so
        // the coin is not lost.
        assertThrows(RuntimeException.class, c::readCoinData);
        assertArrayEquals(new byte[] {(byte) 0xAA, 5}, c.readCoinData());
    }
}
