// Stand-in for the kiosk's USB cash devices (not the app): the base of the devices that
// UsbConnectionShadow plays for the app under Robolectric, and attach(), which plugs one in.
//
// To add a device: subclass it, passing the vendor/product id (and for a CP210x the product string
// "BV" or "CA" that KioskUtil.findUsbDevice reads). Override received(port, data) to take what the
// app writes and answer with send(port, bytes); override control(...) for requests the device acts
// on (every request is also kept in `controls`). Give tests and the start methods such as
// insertNote/insertCoin that call send(...). Plug it in with StandInUsbDevice.attach(device).
// port = the interface the transfer goes through: 0 on a CP210x, FTDI or PL2303; 1 on a CDC-ACM
// 0x191C/0x4104; 1, 3 or 5 on the kiosk controller 0x03EB/0x2426 (interfaces 0, 2, 4 are their
// CDC control interfaces, the wIndex of its class requests).
package net.ixralix.mobkiosk.host.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StandInUsbDevice {
    private static final Map<String, StandInUsbDevice> ATTACHED = Collections.synchronizedMap(new HashMap<>());
    private static int count;
    public final int vendorId, productId;
    public final String product;
    /** The control requests the app sent, in hex: "type request value index[ data]", e.g. "41 03 0820 0000". */
    public final List<String> controls = Collections.synchronizedList(new ArrayList<>());
    /** How long a read with timeout 0 (no limit on a device) waits here, so the app's loops can end. */
    protected int noLimitWaitMs = 1000;
    private final Map<Integer, ArrayDeque<Byte>> in = new HashMap<>();

    protected StandInUsbDevice(int vendorId, int productId, String product) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.product = product;
    }

    /** Takes the bytes the app wrote to port's OUT endpoint. A bare device only accepts them. */
    protected void received(int port, byte[] data) {}

    /** Queues bytes for the app to read from port's IN endpoint. */
    public synchronized void send(int port, byte... data) {
        for (byte b : data) queue(port).add(b);
        notifyAll();
    }

    /**
     * Answers a control request: the byte count, or -1 (stall). The base gives the product string
     * (string index 2) and takes every OUT request.
     */
    protected int control(int type, int request, int value, int index, byte[] buffer, int length) {
        if (type == 0x80 && request == 6 && value == 0x0302 && product != null) {
            byte[] s = product.getBytes(StandardCharsets.UTF_16LE);
            byte[] d = new byte[s.length + 2];
            d[0] = (byte) d.length;
            d[1] = 3;
            System.arraycopy(s, 0, d, 2, s.length);
            int n = Math.min(d.length, length);
            System.arraycopy(d, 0, buffer, 0, n);
            return n;
        }
        return (type & 0x80) == 0 ? length : -1;
    }

    /** Hands the app up to length queued bytes of port, waiting up to timeoutMs; -1 when none came. */
    protected synchronized int read(int port, byte[] buffer, int length, int timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + (timeoutMs > 0 ? timeoutMs : noLimitWaitMs);
        ArrayDeque<Byte> q = queue(port);
        for (long left; q.isEmpty(); wait(left))
            if ((left = end - System.currentTimeMillis()) <= 0) return -1;
        int n = 0;
        while (n < length && !q.isEmpty()) buffer[n++] = q.poll();
        return n;
    }

    /** The interface classes, by index: CDC control (2) get an interrupt IN, the others bulk IN and OUT. */
    protected int[] interfaces() {
        return vendorId == 0x03EB ? new int[] {2, 10, 2, 10, 2, 10} : vendorId == 0x191C ? new int[] {2, 10} : new int[] {255};
    }

    private ArrayDeque<Byte> queue(int port) {
        return in.computeIfAbsent(port, p -> new ArrayDeque<>());
    }

    synchronized int write(int port, byte[] data, int length) {
        received(port, Arrays.copyOf(data, length));
        return length;
    }

    synchronized int request(int type, int request, int value, int index, byte[] buffer, int length) {
        StringBuilder s = new StringBuilder(String.format("%02X %02X %04X %04X", type, request, value, index));
        if ((type & 0x80) == 0 && length > 0) s.append(' ');
        for (int i = 0; (type & 0x80) == 0 && i < length; i++) s.append(String.format("%02X", buffer[i]));
        controls.add(s.toString());
        return control(type, request, value, index, buffer, length);
    }

    /** A device descriptor: 18 bytes, iProduct (byte 15) = 2. */
    byte[] descriptors() {
        return new byte[] {18, 1, 0, 2, 0, 0, 0, 64, (byte) vendorId, (byte) (vendorId >> 8),
                (byte) productId, (byte) (productId >> 8), 0, 1, 1, 2, 0, 1};
    }

    static StandInUsbDevice of(UsbDevice device) {
        return device == null ? null : ATTACHED.get(device.getDeviceName());
    }

    /** Builds the UsbDevice (interface i's endpoints are numbered i + 1) and attaches it with permission. */
    public static UsbDevice attach(StandInUsbDevice d) {
        int[] classes = d.interfaces();
        UsbInterface[] ifs = new UsbInterface[classes.length];
        for (int i = 0; i < ifs.length; i++) {
            int n = i + 1, bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
            ifs[i] = new UsbInterface(i, 0, null, classes[i], 0, 0);
            ifs[i].setEndpoints(classes[i] == UsbConstants.USB_CLASS_COMM
                    ? new UsbEndpoint[] {new UsbEndpoint(0x80 | n, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)}
                    : new UsbEndpoint[] {new UsbEndpoint(0x80 | n, bulk, 64, 0), new UsbEndpoint(n, bulk, 64, 0)});
        }
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(ifs);
        UsbDevice u = Shadow.newInstanceOf(UsbDevice.class);
        String name;
        synchronized (ATTACHED) {
            name = String.format("/dev/bus/usb/001/%03d", ++count);
            ATTACHED.put(name, d);
        }
        ReflectionHelpers.setField(u, "mName", name);
        ReflectionHelpers.setField(u, "mVendorId", d.vendorId);
        ReflectionHelpers.setField(u, "mProductId", d.productId);
        ReflectionHelpers.setField(u, "mConfigurations", new UsbConfiguration[] {config});
        ReflectionHelpers.setField(u, "mInterfaces", ifs);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(u, true);
        return u;
    }
}
