/*
 * Robolectric tests of how the app finds and opens its USB serial devices. Devices built on
 * StandInUsbDevice are attached, then KioskUtil.findUsbDevice, Settings and SspUsbConnection act
 * on them. The tests compare each device's controls list with the expected control requests, and
 * Bare's written log with the ports that bulk writes reached.
 */
package net.ixralix.mobkiosk.usb;

import static net.ixralix.mobkiosk.host.usb.StandInUsbDevice.attach;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;
import net.ixralix.mobkiosk.host.usb.StandInUsbDevice;
import net.ixralix.mobkiosk.util.KioskUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SspUsbConnectionTest {
    /** A bare device: it notes the port of each write. */
    static class Bare extends StandInUsbDevice {
        /**
         * One port number per write, with no separator: a write to port 3 and then one to port 5
         * give "35".
         */
        final StringBuilder written = new StringBuilder();

        Bare(int vendorId, int productId, String product) {
            super(vendorId, productId, product);
        }

        @Override
        protected void received(int port, byte[] data) {
            written.append(port);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void findsTheBillValidatorByCp210xProductStringAndTheCoinAcceptorByIds() {
        UsbDevice bv = attach(new Bare(0x10C4, 0xEA60, "BV"));
        UsbDevice ca = attach(new Bare(0x0403, 0x6001, null));
        // The bill validator is chosen by its "BV" product string; the coin acceptor's device has
        // none and is matched by its FTDI ids.
        assertEquals(bv, KioskUtil.findUsbDevice("BV", context));
        assertEquals(ca, KioskUtil.findUsbDevice("CA", context));
    }

    @Test
    public void settingsOpensTheControllersBillAndCoinPortsAndShowsThePaymentTest() {
        Bare controller = new Bare(0x03EB, 0x2426, null);
        attach(controller);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.KioskMode).getVisibility());
        // bills on port 3 (control interface 2) at 9600 8N1, coins on port 5 (4) at 9600 8E1
        assertTrue(controller.controls.contains("21 20 0000 0002 80250000000008"));
        // Same request as for bills but on interface 0004 and with 02, even parity, in place of
        // 00.
        assertTrue(controller.controls.contains("21 20 0000 0004 80250000000208"));
        for (String name : new String[] {"billDriver", "coinDriver"}) {
            // billDriver and coinDriver are private Settings fields read by reflection; one write
            // to each shows which port it opened.
            SspUsbConnection port = ReflectionHelpers.getField(settings, name);
            port.connection.bulkTransfer(port.outEndpoint, new byte[1], 1, 100);
        }
        assertEquals("35", controller.written.toString());
    }

    @Test
    public void settingsOpensWhenTheBillValidatorsPortCannotBeOpened() {
        attach(new Bare(0x191C, 0x4104, null) { // CDC-ACM without its data interface
            @Override
            protected int[] interfaces() {
                return new int[] {2};
            }
        });
        // Only interface 2 exists, so the bill port fails to open; Settings must still come up
        // with KioskMode shown.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.KioskMode).getVisibility());
    }

    @Test
    public void lineSettingsReachEachAdapterAsItsOwnRequests() {
        Bare cp = new Bare(0x10C4, 0xEA60, "CA"), ftdi = new Bare(0x0403, 0x6001, null);
        SspUsbConnection c = open(cp), f = open(ftdi);
        c.setBaudRate(19200);
        c.setParity(2);
        c.setAccepting(true);
        f.setParity(2);
        // The first three requests come from opening, the last three from the calls in order:
        // 19200 is 0x4B00, sent little-endian as 004B0000, and parity 2 turns line control 0800
        // into 0820.
        assertEquals(Arrays.asList("41 00 0001 0000", "41 1E 0000 0000 80250000", "41 03 0800 0000",
                "41 1E 0000 0000 004B0000", "41 03 0820 0000", "41 07 0202 0000"), cp.controls);
        // For the FTDI adapter, parity 2 goes to the high byte of the data request, so 0008
        // becomes 0208.
        assertEquals(Arrays.asList("40 00 0000 0000", "40 03 4138 0000", "40 04 0008 0000", "40 04 0208 0000"),
                ftdi.controls);
    }

    private SspUsbConnection open(StandInUsbDevice device) {
        UsbDevice usb = attach(device);
        return SspUsbConnection.create(usb, context.getSystemService(UsbManager.class).openDevice(usb));
    }
}
