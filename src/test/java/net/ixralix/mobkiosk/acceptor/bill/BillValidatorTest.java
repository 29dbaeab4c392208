package net.ixralix.mobkiosk.acceptor.bill;

import static net.ixralix.mobkiosk.host.usb.StandInUsbDevice.attach;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;
import net.ixralix.mobkiosk.host.server.Server;
import net.ixralix.mobkiosk.host.usb.KioskController;
import net.ixralix.mobkiosk.host.usb.SspBillValidator;
import net.ixralix.mobkiosk.host.usb.StandInUsbDevice;
import net.ixralix.mobkiosk.usb.SspUsbConnection;
import net.ixralix.mobkiosk.util.KioskUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillValidatorTest {
    /**
     * The application context, used to reach UsbManager and the files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Lets the poll threads run (up to 30 s) until done, running what they post to the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up quietly after 300 × 100 ms = 30 s without failing; the assertion after each
        // call then reports the timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Object screen, int id) {
        // Accepts a Dialog or an Activity, since poll counts appear in a dialog and device details
        // on the screen.
        return ((TextView) (screen instanceof Dialog ? ((Dialog) screen).findViewById(id)
                : ((Activity) screen).findViewById(id))).getText().toString();
    }

    private static String alertTitle() {
        // String.valueOf turns a missing title into "null" instead of throwing, so await can keep
        // comparing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void settingsPaymentTestAddsNotesUntilCancelStopsPolling() throws Exception {
        SspBillValidator bv = new SspBillValidator();
        attach(bv);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.buttonPoll).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        bv.insertNote(20);
        bv.insertNote(50);
        // 20 + 50 = 70.00 DH; the remainder, 49930.00, is 50000 less the 70 inserted.
        await(() -> text(dialog, R.id.inserted).equals("70.00 DH"));
        assertEquals("70.00 DH", text(dialog, R.id.inserted));
        assertEquals("49930.00 DH", text(dialog, R.id.remain));
        dialog.findViewById(R.id.cancelButton).performClick();
        // After Cancel the first second lets the loop stop; an unchanged poll count over the next
        // second shows no poll runs any more.
        Thread.sleep(1000);
        int polls = bv.polls;
        Thread.sleep(1000);
        assertEquals(polls, bv.polls);
        assertFalse(bv.enabled || dialog.isShowing());
    }

    @Test
    public void billValidatorScreenShowsTheDeviceRunsAPickedCommandAndPollCountsNotes() throws Exception {
        SspBillValidator bv = new SspBillValidator();
        attach(bv);
        BillValidator screen = Robolectric.buildActivity(BillValidator.class).setup().get();
        assertTrue(text(screen, R.id.title).endsWith("NV10 04.10\nSerial Number: 12345678 Setup:MAD 20 50 100 200"));
        ((NumberPicker) screen.findViewById(R.id.np)).setValue(11); // 0x0C SERIAL NUMBER
        screen.findViewById(R.id.buttonRun).performClick();
        assertEquals("Reports the serial number (4 bytes).", text(screen, R.id.Descr));
        // The command goes out as a frame of command byte 0C and the validator's reply comes back
        // on the next line marked OK, as the regex requires.
        assertTrue(text(screen, R.id.textView1).matches("(?s)> 7F 80 01 0C .*\n< 7F 80 05 F0 00 BC 61 4E .*OK.*"));

        screen.findViewById(R.id.buttonPoll).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        bv.insertNote(20);
        await(() -> text(dialog, R.id.inserted).equals("20.00 DH"));
        // On this screen the remainder is 5000 less the 20 inserted; Cancel later resets the
        // inserted field to "0.00".
        assertEquals("4980.00 DH", text(dialog, R.id.remain));
        dialog.findViewById(R.id.cancelButton).performClick();
        await(() -> text(dialog, R.id.inserted).equals("0.00"));
        assertFalse(bv.enabled);
    }

    @Test
    public void firmwareListedByTheServerIsDownloadedForTheUpdater() throws Exception {
        Server.ensureStarted();
        attach(new SspBillValidator());
        BillValidator screen = Robolectric.buildActivity(BillValidator.class).setup().get();
        screen.findViewById(R.id.buttonUpdate).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        download.findViewById(R.id.radioServer).performClick();
        ListView files = download.findViewById(R.id.filelist);
        await(() -> files.getCount() > 0);
        shadowOf(files).performItemClick(0);
        download.findViewById(R.id.buttonFlash).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(BillValidatorUpdate.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Flashing first downloads the picked file to BVFirmware in the app's files directory,
        // where BillValidatorUpdate reads it.
        byte[] firmware = Files.readAllBytes(new File(screen.getFilesDir(), "BVFirmware").toPath());
        assertEquals("ITL", new String(firmware, 0, 3));
    }

    /** An ITL image: the header, 300 bytes of RAM image, then code bytes to download. */
    private static byte[] itl(int code) {
        // Size is 128 + 300 + code, so itl(4096) has 4524 bytes; bytes 19 and 20 hold the code
        // length high byte first (4096 gives 0x10, 0x00), and byte 16 is the XOR of the 300
        // RAM-image bytes 128 to 427, filled with (byte)(i * 7).
        byte[] fw = new byte[128 + 300 + code];
        System.arraycopy("ITL".getBytes(), 0, fw, 0, 3);
        fw[6] = 0x55;
        fw[9] = 1;
        fw[10] = 44;
        fw[19] = (byte) (code >> 8);
        fw[20] = (byte) code;
        for (int i = 128; i < fw.length; i++) fw[i] = (byte) (i * 7);
        for (int i = 128; i < 428; i++) fw[16] ^= fw[i];
        return fw;
    }

    /** Flashes fw as a local file from the BillValidator screen, which then starts BillValidatorUpdate. */
    private static BillValidator flashLocalFile(byte[] fw) throws Exception {
        // Written to external storage under nv10.bv1, where the local chooser lists it; the item
        // is then picked by its name, not its position.
        File file = new File(Environment.getExternalStorageDirectory(), "nv10.bv1");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), fw);

        BillValidator screen = Robolectric.buildActivity(BillValidator.class).setup().get();
        screen.findViewById(R.id.buttonUpdate).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        download.findViewById(R.id.radioLocal).performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf("nv10.bv1"));
        download.findViewById(R.id.buttonFlash).performClick();
        // The screen is returned so the caller can take the intent it started for
        // BillValidatorUpdate.
        return screen;
    }

    @Test
    public void aTypedAddressWithNoModeThatFailsStartsNoUpdate() throws Exception {
        attach(new SspBillValidator());
        BillValidator screen = Robolectric.buildActivity(BillValidator.class).setup().get();
        screen.findViewById(R.id.buttonUpdate).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        download.findViewById(R.id.radioInternet).performClick();
        ((TextView) download.findViewById(R.id.Url)).setText("http://downloads.example:81/nv10.bv1"); // nothing listens
        download.findViewById(R.id.buttonFlash).performClick();
        // When the download fails the progress dialog must close, no activity start, and the
        // download dialog stay open.
        await(() -> !screen.progressDialog.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(download.isShowing());
    }

    @Test
    public void firmwareFromALocalFileIsProgrammedIntoTheValidator() throws Exception {
        attach(new SspBillValidator());
        BillValidator screen = flashLocalFile(itl(4096)); // one download block
        // Built from the intent the screen started, so the update runs on the file just flashed.
        Robolectric.buildActivity(BillValidatorUpdate.class, shadowOf(screen).getNextStartedActivity()).setup();
        await(() -> alertTitle().equals("The Firmware was successfully updated!"));
        assertEquals("The Firmware was successfully updated!", alertTitle());
    }

    @Test
    public void aShortLastBlockIsDownloadedInTheValidatorsBlockSizeOffTheMainThreadOnTheKioskController() throws Exception {
        AtomicBoolean onMain = new AtomicBoolean();
        KioskController controller = new KioskController();
        controller.plug(3, new SspBillValidator() {
            @Override
            public synchronized void received(int port, byte[] data) {
                // Records whether any write reaches the validator on the main thread.
                if (Looper.getMainLooper().isCurrentThread()) onMain.set(true);
                super.received(port, data);
            }
        });
        attach(controller);
        byte[] fw = itl(5000); // a 4096-byte block and 904 bytes
        fw[62] = 0x08; // the header's block size, 2048; the validator asks for 4096
        BillValidator screen = flashLocalFile(fw);
        // Cleared after the screen's own setup, so only writes made during the update count.
        onMain.set(false);
        Robolectric.buildActivity(BillValidatorUpdate.class, shadowOf(screen).getNextStartedActivity()).setup();
        await(() -> alertTitle().equals("The Firmware was successfully updated!"));
        assertEquals("The Firmware was successfully updated!", alertTitle());
        assertFalse(onMain.get());
    }

    @Test
    public void withNoValidatorTheUpdateScreenEndsItsProgress() throws Exception {
        // A header-sized file of zeros with no validator attached; the update must still close its
        // progress dialog.
        Files.write(new File(context.getFilesDir(), "BVFirmware").toPath(), new byte[128]);
        BillValidatorUpdate update = Robolectric.buildActivity(BillValidatorUpdate.class).setup().get();
        await(() -> !update.progressDialog.isShowing());
        assertFalse(update.progressDialog.isShowing());
    }

    @Test
    public void withNoDeviceBillValidatorShowsItsAlert() {
        Robolectric.buildActivity(BillValidator.class).setup();
        // Nothing is attached, so BillValidator can find no device.
        assertEquals("Alert! No Device found", alertTitle());
    }

    /** A device that keeps what the app writes; the test queues its answers. */
    static class Wire extends StandInUsbDevice {
        /**
         * Every byte the poller writes, in order; received never answers, so replies come only
         * from send.
         */
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        Wire() {
            super(0x10C4, 0xEA60, "BV");
        }

        @Override
        protected void received(int port, byte[] data) {
            written.writeBytes(data);
        }
    }

    private BillPoller poller(Wire wire) {
        // attach returns the UsbDevice; it is opened through UsbManager and wrapped by
        // SspUsbConnection.create for the poller.
        UsbDevice u = attach(wire);
        return new BillPoller(context, SspUsbConnection.create(u, context.getSystemService(UsbManager.class).openDevice(u)));
    }

    @Test
    public void framesCarryTheCrcAndTheSequenceBitAndDoubleEvery7F() {
        Wire wire = new Wire();
        BillPoller poller = poller(wire);
        // reset first, so the sequence bit starts from a known value: the first frame carries 80,
        // the second 00.
        BillPoller.reset();
        poller.sendCommand(0x11, new byte[] {0x11});
        poller.sendCommand(0x02, new byte[] {0x02, 0x7F, 0x00});
        // The length byte counts unstuffed data (03 for 02 7F 00), while the 7F inside the data is
        // sent twice, as 7F 7F.
        assertEquals("7F 80 01 11 65 82 7F 00 03 02 7F 7F 00 2D 9A ", KioskUtil.toSpacedHex(wire.written.toByteArray()));
    }

    @Test
    public void aReplyIsUnstuffedAndOneWithABadCrcIsRefused() {
        Wire wire = new Wire();
        BillPoller poller = poller(wire);
        // The stuffed 7F 7F in the reply becomes a single 7F, giving F0 7F; the copy below changes
        // only the last CRC byte.
        wire.send(0, new byte[] {0x7F, (byte) 0x80, 2, (byte) 0xF0, 0x7F, 0x7F, 0x3E, 0x21});
        assertArrayEquals(new byte[] {(byte) 0xF0, 0x7F}, poller.getReply(0x07));
        wire.send(0, new byte[] {0x7F, (byte) 0x80, 2, (byte) 0xF0, 0x7F, 0x7F, 0x3E, 0x22});
        assertNull(poller.getReply(0x07));
        assertTrue(poller.log.endsWith("CRC error"));
    }

    @Test
    public void aPollWithSeveralEventsTellsTheObserversOfEach() {
        // No connection is needed, since handlePoll only decodes the bytes it is given.
        BillPoller poller = new BillPoller(context, null);
        List<String> seen = new ArrayList<>();
        poller.addObserver((accepted, text, counter, status, channel) ->
                seen.add(accepted + " " + text + " " + counter + " " + Integer.toHexString(status) + " " + channel));
        BillPoller.reset();
        // After F0 each event byte is read in turn, the two channel events taking the next byte as
        // channel 2; observers get one call per event with a counter from 1 after reset, and only
        // EE, the credit, has accepted true.
        poller.handlePoll(new byte[] {(byte) 0xF0, (byte) 0xEF, 2, (byte) 0xEE, 2, (byte) 0xCC, (byte) 0xEB, (byte) 0xE8});
        assertEquals(Arrays.asList("false Read note, channel 2 1 ef 2", "true Credit note, channel 2 2 ee 2",
                "false Stacking 3 cc 0", "false Stacked 4 eb 0", "false Disabled 5 e8 0"), seen);
    }
}
